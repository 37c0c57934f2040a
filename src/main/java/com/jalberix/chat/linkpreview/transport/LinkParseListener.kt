/*
 * Callback pair through which the outcome of each link parse reaches listeners.
 */
package com.jalberix.chat.linkpreview.transport

interface LinkParseListener {
    fun onParsed(link: String)
    fun onParseError(link: String)
}
