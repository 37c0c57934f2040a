package com.jalberix.chat

import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod

/**
 * Lets the links of a message text be clicked; one instance, made on first use.
 */
class ClickableMovementMethod : LinkMovementMethod() {

    companion object {
        private val instance by lazy { ClickableMovementMethod() }

        fun getInstanceLazy(): MovementMethod = instance
    }
}
