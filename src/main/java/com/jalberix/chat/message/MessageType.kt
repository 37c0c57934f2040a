/*
 * Direction of a message, used to tell outgoing rows from incoming ones.
 */
package com.jalberix.chat.message

enum class MessageType {
    OUTGOING, INCOMING
}
