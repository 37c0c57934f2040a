/*
 * Drives a chat screen whose messages are location records from the local location database.
 * ChatViewController renders them and calls back into this class, through the ChatView interface,
 * to send, resend, delete, copy and open attachments. On view creation the database listener is
 * registered and the first page of messages is loaded. DbLocationListener then pushes new or
 * updated records into the chat, and older pages are put in front on demand. Each send method goes
 * through ServerReporter with a freshly built connection config and a ChatSendCallback, and text
 * sends or attachment actions that cannot start yet are parked in pending fields and replayed from
 * onRequestPermissionsResult.
 */
package com.jalberix.wiatag.ui.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.gammagps.gammatag.R
import com.jalberix.chat.ChatView
import com.jalberix.chat.ChatViewController
import com.jalberix.chat.attachment.Attachment
import com.jalberix.chat.attachment.AttachmentType
import com.jalberix.chat.copyItemsToClipboard
import com.jalberix.chat.message.Message
import com.jalberix.chat.openImage
import com.jalberix.chat.openMapChooser
import com.jalberix.wiatag.ResourceIds
import com.jalberix.wiatag.core.connection.ReportCallback
import com.jalberix.wiatag.core.connection.ServerReporter
import com.jalberix.wiatag.core.model.LocationEntity
import com.jalberix.wiatag.core.storage.LocationDatabase
import com.jalberix.wiatag.core.storage.LocationListener
import com.jalberix.wiatag.receivers.ChatMessagesReceiver
import com.jalberix.wiatag.ui.dashboard.BaseActionActivity
import com.jalberix.wiatag.ui.dashboard.BaseActionActivity.ActionType
import com.jalberix.wiatag.ui.dashboard.SendHelper
import com.jalberix.wiatag.util.AnalyticsHelper
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore
import java.io.File

class ChatController : BaseActionActivity(), ChatView {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_chat, container, false)
        // The database must be assigned before any listener callback or attachment lookup, since
        // openAttachment, resendMessage and deleteMessages all read it.
        dbManager = LocationDatabase.getInstance(applicationContext)
        // The inner listener is wrapped together with the activity, and this wrapper is the object
        // added below and removed in onDestroyView, so both calls must use the same field.
        dbListener = UiLocationListener(activity!!, DbLocationListener())
        chatManager = ChatViewController(view.findViewById(ResourceIds.Id.chatView), this).apply {
            // Only these five types are offered, and onAttachmentSelected maps each of them to an
            // action.
            setAttachmentTypes(AttachmentType.CAMERA, AttachmentType.IMAGE, AttachmentType.QR, AttachmentType.SOS, AttachmentType.LOCATION)
            onViewDetached()
        }

        // Registered before the initial load so records arriving while the screen is open reach
        // the chat through DbLocationListener.
        dbManager.addListener(dbListener)
        ChatMessageMapper.loadMessages(activity!!, object : MessagesResult() {
            override fun run() {
                // Replaces the chat contents with the first page; older pages are added later by
                // loadMoreMessages.
                chatManager.setMessages(messages)
            }
        })

        // When either setting is true, a schedule-check broadcast is sent with timeout -1 on
        // creation, and onDestroyView sends the same broadcast with -2.
        if (SettingsStore.getSetting(activity, "enable_remote_control").toBoolean() ||
                SettingsStore.getSetting(activity, "KEY_CHAT_IS_ENABLED").toBoolean()) {
            activity?.sendBroadcast(Intent("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK").apply {
                putExtra("schedule_timeout_extra", -1L)
            })
        }
        return view
    }

    override fun onDestroyView(view: View) {
        // Undoes the registration from onCreateView so the destroyed view no longer receives
        // location events.
        dbManager.removeListener(dbListener)
        chatManager.onDestroy()

        if (SettingsStore.getSetting(activity, "enable_remote_control").toBoolean() ||
                SettingsStore.getSetting(activity, "KEY_CHAT_IS_ENABLED").toBoolean()) {
            activity?.sendBroadcast(Intent("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK").apply {
                putExtra("schedule_timeout_extra", -2L)
            })
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Backs the companion isVisible check, which is true only between onAttach and onDetach.
        chatVisible = true
        // Opening the chat resets the unread counter kept by ChatMessagesReceiver.
        ChatMessagesReceiver.clearUnreadChatCount(activity)
        view.findViewById<View>(ResourceIds.Id.header).findViewById<TextView>(ResourceIds.Id.header_title).setText(R.string.chat_title)
        chatManager.onStart()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        chatVisible = false
        chatManager.onStop()
    }

    override fun handleBack(): Boolean {
        // A back press first closes an open attachments panel and is consumed; only when nothing
        // was closed does the base class handle it.
        return chatManager.closeAttachmentsIfOpen() || super.handleBack()
    }

    override fun openAttachment(message: Message<*>, attachment: Attachment?) {
        if (attachment == null) return
        when (attachment.type) {
            AttachmentType.LOCATION -> {
                // For location attachments the message payload is the database id of the location
                // record; if the record or its location is missing, or the activity is gone,
                // nothing opens.
                val locationId = message.payload as Long
                val locationEntity = dbManager.findLocationById(locationId)
                if (locationEntity?.location != null && activity != null) {
                    openMapChooser(activity!!, locationEntity.location.latitude, locationEntity.location.longitude, 15)
                }
            }
            // Image attachments carry the image reference in attachment.value; every other type is
            // ignored.
            AttachmentType.IMAGE -> openImage(activity!!, attachment.value)
            else -> {}
        }
    }

    override fun loadMoreMessages(message: Message<*>?) {
        // With no reference message the cutoff is the current time, so the newest page is fetched;
        // otherwise messages older than that message's time are loaded, put in front of the
        // current list, and the refreshing indicator is stopped.
        ChatMessageMapper.loadMessagesBefore(activity!!, message?.time ?: System.currentTimeMillis(), object : MessagesResult() {
            override fun run() {
                chatManager.prependMessages(messages)
                chatManager.setRefreshing(false)
            }
        })
    }

    override fun sendMessage(text: String, attachments: List<Attachment>, time: Long) {
        // Empty or whitespace-only text is dropped without any feedback.
        if (!text.isEmpty() && !text.isBlank()) {
            // On Android 6.0 and later, a missing activity or a missing fine location grant parks
            // the text in pendingText and asks for the permission, and the text is sent only if
            // the grant arrives; below 6.0 it is sent at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (activity == null || activity?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                pendingText = text
                chatManager.closeAttachmentsPanel()
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
            } else {
                sendTextMessage(text)
                chatManager.scrollToLastMessage()
            }
        }
    }

    override fun onMessageLongClick(message: Message<*>, position: Int) {

    }

    override fun resendMessage(msg: Message<*>, position: Int) {
        // The chat message payload is the location record id; a record that no longer exists is
        // skipped silently, otherwise the result is reported through ChatSendCallback.
        val locationEntity = dbManager.findLocationById(msg.asChatMessage().payload!!)

        if (locationEntity != null) {
            ServerReporter.sendLocation(locationEntity, activity, AppUtils.buildConnectionConfig(activity), AppUtils.buildConnectionParameters(activity),
                    ChatSendCallback())
        }
    }

    override fun showMessageMenu(message: Message<*>, position: Int) {

    }

    override fun onAttachmentSelected(type: AttachmentType) {
        // An unmapped type returns here, before the scroll at the end.
        val actionType = when (type) {
            AttachmentType.QR -> ActionType.QR
            AttachmentType.IMAGE -> ActionType.IMAGE
            AttachmentType.CAMERA -> ActionType.CAMERA
            AttachmentType.SOS -> ActionType.SOS
            AttachmentType.LOCATION -> ActionType.POSITION
            else -> return
        }
        // The action is remembered and retried once the permission request is answered
        if (!startAction(actionType, true)) {
            pendingAttachmentType = actionType
            // The replay in onRequestPermissionsResult passes this flag, matching the true given
            // to startAction above.
            pendingGalleryOnly = true
        }
        chatManager.scrollToLastMessage()
    }

    override fun startActionMode(callback: ActionMode.Callback): ActionMode {
        // The host activity must be an AppCompatActivity and must return an action mode; otherwise
        // the !! throws a NullPointerException.
        return (activity as? AppCompatActivity)?.startSupportActionMode(callback)!!
    }

    override fun deleteMessages(selectedMessages: List<Message<*>>) {
        // Count and first message are captured before deletion. If the selection size equals the
        // loaded count, the chat would end up empty, so the page before the old first message is
        // loaded: with 3 loaded and 3 selected, messages older than the first one's time are
        // fetched.
        val startPosition = chatManager.getAdapter().items.getMessageCount()
        val startMessage = chatManager.getAdapter().items.findFirstMessage()
        for (message in selectedMessages) {
            // Each message is removed both from the location database, by its payload id, and from
            // the chat adapter.
            dbManager.deleteLocation(message.asChatMessage().payload!!)
            chatManager.removeMessage(message)
        }
        if (startPosition == selectedMessages.size) {
            loadMoreMessages(startMessage)
        }
        // The whole adapter is refreshed once after the batch of removals.
        chatManager.getAdapter().notifyDataSetChanged()
    }

    override fun resendMessages(selectedMessages: List<Message<*>>) {
        for (message in selectedMessages) {
            // resendMessage does not read the position, so 0 is passed for each message.
            resendMessage(message, 0)
        }
    }

    override fun copyMessages(selectedMessages: List<Message<*>>) {
        copyItemsToClipboard(activity!!, selectedMessages)
        Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. A parked text is sent when the code matches this
        // screen's location request; otherwise a parked action is restarted on any grant, whatever
        // the request code. Each pending value is cleared only after its replay, so a denial keeps
        // it until a later result.
        if (pendingText != null && requestCode == this.requestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendTextMessage(pendingText!!)
            pendingText = null
        } else if (pendingAttachmentType != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAction(pendingAttachmentType!!, pendingGalleryOnly)
            pendingAttachmentType = null
        }
    }

    private fun sendTextMessage(text: String) {
        ServerReporter.sendTextEvent(activity, AppUtils.buildConnectionConfig(activity), AppUtils.buildConnectionParameters(activity),
                text, ChatSendCallback())
        AnalyticsHelper.logCustomEvent("Send text message from chat")
    }

    override fun sendPosition() {
        ServerReporter.sendLocationText(true, activity, AppUtils.buildConnectionConfig(activity), AppUtils.buildConnectionParameters(activity),
                ChatSendCallback())
        AnalyticsHelper.logCustomEvent("Send position from chat")
    }

    override fun sendSos() {
        ServerReporter.sendCurrentLocation(activity, AppUtils.buildConnectionConfig(activity), AppUtils.buildConnectionParameters(activity),
                ChatSendCallback())
        AnalyticsHelper.logCustomEvent("Send sos from chat")
    }

    override fun sendPhoto(photo: File) {
        ServerReporter.sendPhoto(true, activity, photo, AppUtils.buildConnectionConfig(activity),
                AppUtils.buildConnectionParameters(activity), ChatSendCallback())
        AnalyticsHelper.logCustomEvent("Send photo from chat")
    }

    /**
     * Unlike sendPhoto, no analytics event is logged for a batch.
     */
    override fun sendPhotos(images: List<File>) {
        ServerReporter.sendPhotos(true, activity, images, AppUtils.buildConnectionConfig(activity),
                AppUtils.buildConnectionParameters(activity), ChatSendCallback())
    }

    override fun sendQrCode(qrCode: String) {
        ServerReporter.sendQrCode(activity, AppUtils.buildConnectionConfig(activity), AppUtils.buildConnectionParameters(activity),
                qrCode, ChatSendCallback())
        AnalyticsHelper.logCustomEvent("Send QR code from chat")
    }
    /**
     * Text waiting for the location permission, set by sendMessage and sent and cleared on a
     * granted result.
     */
    private var pendingText: String? = null
    /**
     * Action whose start failed, replayed from onRequestPermissionsResult together with
     * pendingGalleryOnly.
     */
    private var pendingAttachmentType: ActionType? = null
    private var pendingGalleryOnly = false
    /**
     * Request code 40 identifies this screen's location permission request in
     * onRequestPermissionsResult.
     */
    private val requestCode = REQUEST_CODE_LOCATION

    private lateinit var chatManager: ChatViewController
    private lateinit var dbManager: LocationDatabase
    private lateinit var dbListener: LocationListener

    /**
     * Translates database events into chat updates; it is registered through the wrapper created
     * in onCreateView.
     */
    inner class DbLocationListener : LocationListener() {
        override fun onLocation(locationEntity: LocationEntity) {
            // Only locations carrying these flags are shown in the chat
            if (locationEntity.hasFlag(1268)) {
                // At the bottom, the new message is added and followed. Further up, it is added
                // without moving the view unless flag 512 is also set, and otherwise the unread
                // marker is shown.
                if (chatManager.isAtBottom()) {
                    chatManager.updateMessages(mutableListOf(ChatMessageMapper.toChatMessage(activity!!, locationEntity)))
                    chatManager.scrollToLastMessage()
                } else {
                    chatManager.updateMessages(mutableListOf(ChatMessageMapper.toChatMessage(activity!!, locationEntity)))
                    if (locationEntity.hasFlag(512)) {
                        chatManager.scrollToLastMessage()
                    } else {
                        chatManager.setUnreadMessagesVisible(true)
                    }
                }
            }
        }

        override fun onLocationUpdated(locationEntity: LocationEntity) {
            if (locationEntity.hasFlag(1268)) {
                // Updated records are passed to updateMessages with no scrolling and no unread
                // marker.
                chatManager.updateMessages(mutableListOf(ChatMessageMapper.toChatMessage(activity!!, locationEntity)))
            }
        }
    }

    /**
     * Shared result handler for every send on this screen; both callbacks move to the UI thread
     * before logging or touching views.
     */
    inner class ChatSendCallback : ReportCallback() {
        override fun onComplete() {
            super.onComplete()
            activity?.runOnUiThread { Log.i("tagPhoto", "success") }
        }

        override fun onError(errorCode: Byte) {
            super.onError(errorCode)
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    Log.i("tagPhoto", "error")
                    // The view may already be gone, so the lookup goes through view?. and can hand
                    // showSnackbar a null target; the text is the message id mapped from the byte
                    // error code.
                    UiMessages.showSnackbar(view?.findViewById<View>(R.id.coordinatorLayout), SendHelper.SendResultCallback.getErrorMessageId(errorCode))
                }
            })
        }
    }


    companion object {
        /**
         * Lets other components ask whether the chat is on screen; the flag lives in the
         * companion, so all instances share it.
         */
        fun isVisible(): Boolean {
            return chatVisible
        }
        private const val REQUEST_CODE_LOCATION = 40
        private var chatVisible = false
    }

}
