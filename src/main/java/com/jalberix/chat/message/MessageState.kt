/*
 * Delivery and read state of a message; FAILED makes a tap retry.
 */
package com.jalberix.chat.message

enum class MessageState {
    NORMAL, SENDING, FAILED, UNREAD
}
