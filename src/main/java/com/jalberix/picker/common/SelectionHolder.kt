/*
 * Contract for tracking which items are selected and how many there are.
 */
package com.jalberix.picker.common

interface SelectionHolder<in T> {
    val selectedCount: Int

    fun isSelected(item: T) : Boolean
    fun setSelected(item: T, selected : Boolean)
}
