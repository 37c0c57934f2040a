/*
 * Turns stored location entries into chat messages for the chat screen. The database returns
 * entries through LocationsCallback, and toChatMessage maps each one. toChatMessage takes the
 * message's direction and delivery state from the entry's flags, and asks buildAttachment for an
 * optional attachment. The finished list is stored on the MessagesResult, and the result is then
 * run on the UI thread. loadMessages is loadMessagesBefore called with the current time, so
 * loading older pages means passing an earlier time.
 */
package com.jalberix.wiatag.ui.chat

import android.app.Activity
import android.content.Context
import com.gammagps.gammatag.R
import com.jalberix.chat.attachment.Attachment
import com.jalberix.chat.attachment.AttachmentType
import com.jalberix.chat.message.Message
import com.jalberix.chat.message.MessageState
import com.jalberix.chat.message.MessageType
import com.jalberix.wiatag.core.model.LocationEntity
import com.jalberix.wiatag.core.storage.LocationDatabase

object ChatMessageMapper {

fun loadMessages(activity: Activity, result: MessagesResult) {
    loadMessagesBefore(activity, System.currentTimeMillis(), result)
}

fun loadMessagesBefore(activity: Activity, time: Long, result: MessagesResult) {
    // Requests at most 30 entries before time. Mapping runs on the callback's thread, and only
    // the finished result is posted to the UI thread.
    LocationDatabase.getInstance(activity).getLocationsBefore(time, 30, object : LocationDatabase.LocationsCallback {
        override fun onLocations(locations: ArrayList<LocationEntity>) {
            // messages is assigned before the result is posted, so run() sees the filled list,
            // kept in the order the database returned it.
            result.messages = locations.map {toChatMessage(activity, it)}.toMutableList()
            activity.runOnUiThread(result)
        }
    })
}

fun toChatMessage(context: Context, locationEntity: LocationEntity): Message<*> {
    val attachment = buildAttachment(context, locationEntity)

    // The text is left empty when the attachment already carries the content (location, QR or
    // NFC); SOS, image and plain entries keep the "text" parameter. State checks flag 512 before
    // flag 1, so an entry with both shows SENDING and an entry with neither shows FAILED.
    return ChatMessage(
            locationEntity.id,
            if (attachment?.type == AttachmentType.LOCATION || attachment?.type == AttachmentType.QR || attachment?.type == AttachmentType.NFC) "" else locationEntity.getTextParameter("text"),
            locationEntity.deviceTime,
            if (locationEntity.hasFlag(256)) MessageType.INCOMING else MessageType.OUTGOING,
            if (locationEntity.hasFlag(512)) MessageState.SENDING else if(locationEntity.hasFlag(1)) MessageState.NORMAL else MessageState.FAILED,
            buildAttachment(context, locationEntity)
    )
}

/**
 * Flags are tested in a fixed order and the first match wins, so an entry carrying both 4 and 128
 * becomes an SOS attachment, not a location. An image is used only when no flag matched and the
 * file still exists on disk; otherwise null means a plain text message.
 */
fun buildAttachment(context: Context, le: LocationEntity): Attachment? {
    if (le.hasFlag(4)) {
        return Attachment(context.getString(R.string.sos_message), AttachmentType.SOS)
    } else if (le.hasFlag(128)) {
        val location = le.location
        // Text is "lat; lon" in Double's default format, e.g. "55.75; 37.61".
        return Attachment("${location.latitude}; ${location.longitude}", AttachmentType.LOCATION)
    } else if (le.hasFlag(64)) {
        // A null or empty "qr" parameter falls back to the localized placeholder string.
        return Attachment(le.getTextParameter("qr").takeUnless {it.isNullOrEmpty()} ?: context.getString(R.string.qr_code), AttachmentType.QR)
    } else if (le.hasFlag(32)) {
        // ServerReporter.sendNfcTag stores the tag under "nfc".
        return Attachment(le.getTextParameter("nfc").takeUnless {it.isNullOrEmpty()} ?: context.getString(R.string.nfc_tag), AttachmentType.NFC)
    } else if (le.image != null && le.image.exists()) {
        return Attachment(le.image.absolutePath, AttachmentType.IMAGE)
    } else {
        return null
    }
}

}
