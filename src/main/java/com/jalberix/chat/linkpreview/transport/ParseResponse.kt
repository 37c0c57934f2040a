/*
 * Serializable result of one parse, holding an optional preview and a code from which success is
 * decided.
 */
package com.jalberix.chat.linkpreview.transport

import com.jalberix.chat.linkpreview.WebPage
import java.io.Serializable

class ParseResponse(private val preview: WebPage? = null, private val responseCode: Int = 0 // default code response code related to success.
) : Serializable {
    /**
     * Computed once at construction and true only for code 0, the default. A response built with
     * just a preview therefore counts as success, and any other code as failure.
     */
    private val success: Boolean = responseCode == 0

    fun getPreview(): WebPage? {
        return preview
    }

    fun isSuccess(): Boolean {
        return success
    }

    companion object {
        private var successCode = -1
        private var failCode = -2
        private var unknownCode = -3
        private var skippedCode = -4

        fun getSuccessCode(): Int {
            return successCode
        }

        fun getFailCode(): Int {
            return failCode
        }

        fun getUnknownCode(): Int {
            return unknownCode
        }

        fun getSkippedCode(): Int {
            return skippedCode
        }
    }
}
