package com.jalberix.chat.linkpreview

/**
 * Holds an optional type string, and its data-class equality feeds WebPage.equals.
 */
data class AdditionInfo(private var type: String? = null)
