/*
 * Single-method sink that holders implement to receive the item they bind.
 */
package com.jalberix.chat.message

interface Consumer<in T> {
    fun accept(message: T)
}
