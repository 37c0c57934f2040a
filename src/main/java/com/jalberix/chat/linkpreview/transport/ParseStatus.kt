/*
 * Two outcomes whose ordinals travel as ResultReceiver result codes: SUCCESS 0, FAIL 1.
 */
package com.jalberix.chat.linkpreview.transport

internal enum class ParseStatus {
    SUCCESS, FAIL
}
