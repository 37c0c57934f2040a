/*
 * Gives every attachment type its label string; like the icon mapping, the when covers the whole
 * enum, so the result is never null.
 */
package com.jalberix.chat.attachment

import com.jalberix.chat.R

class DefaultLabelConverter : LabelConverter {

    override fun convert(type: AttachmentType): Int? = when (type) {
        AttachmentType.CAMERA -> R.string.attachment_camera
        AttachmentType.IMAGE -> R.string.attachment_image
        AttachmentType.QR -> R.string.attachment_qr
        AttachmentType.SOS -> R.string.attachment_sos
        AttachmentType.LOCATION -> R.string.attachment_location
        AttachmentType.NFC -> R.string.attachment_nfc
    }
}
