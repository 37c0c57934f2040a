/*
 * Runnable that carries a loaded message list; the list is filled before the runnable is run.
 */
package com.jalberix.wiatag.ui.chat

import com.jalberix.chat.message.Message

abstract class MessagesResult : Runnable {
    var messages: List<Message<*>> = arrayListOf()
}
