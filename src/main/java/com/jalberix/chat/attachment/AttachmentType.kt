/*
 * Names the six attachment kinds; each default converter maps every one to a resource.
 */
package com.jalberix.chat.attachment

enum class AttachmentType {
    CAMERA, IMAGE, QR, SOS, LOCATION, NFC
}
