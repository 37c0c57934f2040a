/*
 * List item wrapper that is equal only with the same itemType and equal items. hashCode combines
 * both; for example, a null item with itemType 2 hashes to 31 * 0 + 2 = 2.
 */
package com.jalberix.chat.message

abstract class TypedItem<out T> protected constructor(
        val item: T?,
        val itemType: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TypedItem<*>) return false

        return if (itemType == other.itemType) {
            item == other.item
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // A null item hashes to 0; itemType is folded in with factor 31.
        var result = item?.hashCode() ?: 0
        result = 31 * result + itemType
        return result
    }

}
