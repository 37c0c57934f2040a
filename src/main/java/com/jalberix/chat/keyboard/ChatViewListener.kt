package com.jalberix.chat.keyboard

/**
 * The chat screen's side of the keyboard and of its host's lifecycle.
 */
interface ChatViewListener {
    /**
     * The keyboard has opened (shown) or closed; height is the keyboard height in pixels.
     */
    fun onKeyboardStateChanged(shown: Boolean, height: Int)

    fun onStart()

    fun onStop()

    fun onDestroy()

    fun onViewDetached()

    /**
     * Returns true when an open attachment panel was closed.
     */
    fun closeAttachmentsIfOpen(): Boolean
}
