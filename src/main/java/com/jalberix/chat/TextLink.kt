package com.jalberix.chat

/**
 * A link found in a message: its text as written and where it stands in the message.
 */
class TextLink(val linkText: String, val start: Int, val end: Int)
