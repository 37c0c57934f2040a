/*
 * Gives every attachment type its drawable; the when covers the whole enum, so null is never
 * returned, and a new type will not compile until it is added here.
 */
package com.jalberix.chat.attachment

import com.jalberix.chat.R

class DefaultIconConverter : IconConverter {

    override fun convert(type: AttachmentType): Int? = when (type) {
        AttachmentType.CAMERA -> R.drawable.ic_attachment_camera
        AttachmentType.IMAGE -> R.drawable.ic_attachment_image
        AttachmentType.QR -> R.drawable.ic_attachment_qr
        AttachmentType.SOS -> R.drawable.ic_attachment_sos
        AttachmentType.LOCATION -> R.drawable.ic_attachment_location
        AttachmentType.NFC -> R.drawable.ic_attachment_nfc
    }
}
