package com.jalberix.chat.images

/**
 * Implemented by the Application: what the chat screen needs from it (the link preview manager).
 */
interface ChatComponents : PreviewProvider
