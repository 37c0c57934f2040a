/*
 * Contract for pushing data that is already loaded into the visible screen.
 */
package com.jalberix.picker.common

interface Loadable {
    fun load()
}
