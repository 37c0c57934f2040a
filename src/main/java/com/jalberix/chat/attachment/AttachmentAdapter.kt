package com.jalberix.chat.attachment

/**
 * Holds the callback of the attachment panel.
 */
class AttachmentAdapter private constructor() {

    interface OnAttachmentClickListener {
        fun onAttachmentTypeSelected(attachmentType: AttachmentType)
    }
}
