/*
 * Contract for the component that finishes a selection and delivers it.
 */
package com.jalberix.picker.common

interface Confirmable {
    fun confirm()
}
