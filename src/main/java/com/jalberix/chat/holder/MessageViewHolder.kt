/*
 * Binds one chat message row. bind stores the message, resets any old link preview, then fills in
 * the text with detected links, the local time and the attachment. The first detected link is sent
 * to the shared link preview manager. The manager's onParsed and onParseError callbacks reach
 * every registered holder, so each holder checks the link against the one it currently shows
 * before it touches the preview. Every click and long-click path first tries notifyIfAllowed,
 * which sends onMessageClick when a permission allows it. Only when that does not happen does the
 * path fall back to the listener's own action for that click.
 */
package com.jalberix.chat.holder

import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalberix.chat.R
import com.jalberix.chat.ChatActionListener
import com.jalberix.chat.LinkDetector
import com.jalberix.chat.TextLink
import com.jalberix.chat.attachment.Attachment
import com.jalberix.chat.attachment.AttachmentType
import com.jalberix.chat.attachment.DefaultIconConverter
import com.jalberix.chat.ifNotNull
import com.jalberix.chat.images.PreviewProvider
import com.jalberix.chat.linkpreview.transport.LinkParseListener
import com.jalberix.chat.linkpreview.transport.LinkPreviewManager
import com.jalberix.chat.message.Consumer
import com.jalberix.chat.message.Message
import com.jalberix.chat.message.MessageState
import com.jalberix.chat.setVisible
import com.jalberix.chat.views.BaseMessageView
import com.jalberix.chat.views.LinkPreview
import com.jalberix.utils.imageloader.ImageLoaderProvider
import java.util.Date

open class MessageViewHolder(private val view: BaseMessageView) :
        RecyclerView.ViewHolder(view), Consumer<Message<*>>, LinkParseListener {

    /**
     * Set by bind. It is lateinit, so any click handler that reads it before the first bind
     * throws.
     */
    lateinit var message: Message<*>
    /**
     * Optional receiver of all row actions. When it is null, taps do nothing and long clicks
     * report that they were not handled.
     */
    var listener: ChatActionListener? = null

    /**
     * Gate checked by notifyIfAllowed. While it is null, the generic onMessageClick path is never
     * taken.
     */
    private var permission: ActionPermission? = null
    private var bound: Boolean = false

    /**
     * The link currently offered for preview, or null when the text has no link. Parse callbacks
     * are matched against it so results for other links are ignored.
     */
    private var linkPreviewItem: TextLink? = null
    private val linkPreview: LinkPreview = view.findViewById(R.id.linkPreview)

    /**
     * The application context must implement ImageLoaderProvider, and PreviewProvider below, or
     * these casts throw when the holder is constructed.
     */
    private val imagesLoader =
        (view.context.applicationContext as ImageLoaderProvider).imageLoader

    private val linkPreviewManager =
        (view.context.applicationContext as PreviewProvider).previewData

    init {
        view.setOnClickListener(ViewClickListener())
        linkPreview.setOnClickListener(LinkClickListener())

        // One shared instance, so a long press on the row, the picture, the key-value view or the
        // preview all behave the same.
        val longClickListener: View.OnLongClickListener = LongClickListener()

        view.pictureImageView.setOnLongClickListener(longClickListener)
        view.keyValueTextView.setOnLongClickListener(longClickListener)
        view.setOnLongClickListener(longClickListener)
        linkPreview.setOnLongClickListener(longClickListener)

        // Registers for results from the shared manager. Results for any link arrive here, which
        // is why onParsed and onParseError check the link.
        linkPreviewManager.addListener(this)
    }

    override fun accept(msg: Message<*>) {
        bind(msg)
    }

    open fun bind(msg: Message<*>) {
        if (bound && msg == message && msg.type != message.type) return

        // Holders are reused, so the previous message's preview is cleared before bindText may
        // start a new parse for the new text.
        linkPreviewItem = null
        linkPreview.clear()
        setVisible(false, linkPreview)

        message = msg
        bound = true

        bindText()
        // Time only, using the device's 12- or 24-hour setting; for example, 14:05 shows as either
        // 2:05 PM or 14:05.
        val timeFormat = DateFormat.getTimeFormat(itemView.context)
        val timeText: String = timeFormat.format(Date(message.time))
        view.setDateText(timeText)

        bindAttachment(message.attachment)

        onBound()
    }

    fun setPermission(permission: ActionPermission?) {
        this.permission = permission
    }

    fun setHighlighted(highlighted: Boolean) {
        view.setHighlighted(highlighted)
    }

    protected fun onBound() {
        // Do nothing
    }

    open fun setGroupEdges(first: Boolean, last: Boolean) {
        // No-op by default; subclasses update their own views
    }

    private fun bindText() {
        // Empty text hides the view, but the text is still set below.
        setVisible(message.text.length > 0, view.messageTextView)
        val links: List<TextLink> = LinkDetector.findLinks(message.text)
        val linkifiedText: CharSequence?

        if (!links.isEmpty()) {
            // Only the first detected link gets a preview: with two links, only links[0] is sent
            // to the manager.
            linkifiedText = LinkDetector.linkify(message.text, links)
            // linkify's result is cast to Spannable, so it must return one or the cast throws.
            view.setMessageText(linkifiedText as Spannable)

            linkPreviewItem = links[0]
            linkPreviewManager.parseLink(linkPreviewItem!!.linkText)
        } else {
            linkifiedText = message.text
            view.setMessageText(linkifiedText)
        }
    }

    private fun bindAttachment(attachment: Attachment?) {
        // No attachment, so both attachment views are hidden.
        if (attachment == null) {
            setVisible(false, view.keyValueTextView, view.pictureImageView)
        } else {
            // Listeners are attached on each bind that has an attachment, and they read message
            // only when tapped.
            val attachmentClick = AttachmentClickListener()
            view.pictureImageView.setOnClickListener(attachmentClick)
            view.keyValueTextView.setOnClickListener(attachmentClick)
            // Only an IMAGE with a non-empty value is loaded as a picture. An IMAGE with an empty
            // value falls through to the key-value branch.
            if (AttachmentType.IMAGE == attachment.type && attachment.value.isNotEmpty()) {
                imagesLoader.display(attachment.value, view.pictureImageView)
                setVisible(false, view.keyValueTextView)
                setVisible(true, view.pictureImageView)
            } else {
                setVisible(false, view.pictureImageView)
                setVisible(true, view.keyValueTextView)

                view.keyValueTextView.setValueVisibility(View.GONE)
                val iconConverter = DefaultIconConverter()
                // If the converter has no icon for this type, bind stops here. The key-value view
                // stays visible but gets no new icon or key.
                val icon = iconConverter.convert(attachment.type) ?: return

                view.keyValueTextView.setIcon(icon)
                view.keyValueTextView.setKey(attachment.value)
            }
        }
    }

    /**
     * Returns true only when a permission and a listener are both set and the permission allows
     * the action. In that case the generic onMessageClick consumes the click, and callers skip
     * their own action.
     */
    private fun notifyIfAllowed(): Boolean {
        if (permission != null && listener != null) {
            if (permission!!.isAllowed()) {
                listener!!.onMessageClick(message, adapterPosition)
                return true
            }
        }
        return false
    }

    private fun setTextOrHide(view: TextView, text: String?) {
        // Blank text such as spaces hides the view the same way null does.
        val hasText = !text.isNullOrBlank()
        setVisible(hasText, view)
        if (hasText) {
            view.text = text
        }
    }

    private fun setImageOrHide(view: ImageView, url: String?) {
        val hasUrl = !url.isNullOrBlank()
        setVisible(hasUrl, view)
        if (hasUrl) {
            imagesLoader.display(url!!, view)
        }
    }

    override fun onParsed(link: String) {
        // Reads the result from the manager's shared memory cache, keyed by link. A miss, or a
        // result without a preview, leaves the view unchanged.
        val parsedLink = LinkPreviewManager.memoryCache[link]

        if (parsedLink != null && parsedLink.getPreview() != null) {
            // Only show the preview if it belongs to the currently bound link
            if (linkPreviewItem?.linkText == link) {
                setVisible(true, linkPreview)
                val preview = parsedLink.getPreview()!!
                setTextOrHide(linkPreview.hostTextView, preview.host)
                setTextOrHide(linkPreview.titleTextView, preview.title)
                setTextOrHide(linkPreview.descriptionTextView, preview.description)
                setImageOrHide(linkPreview.faviconImageView, preview.faviconUrl)
                setImageOrHide(linkPreview.contentImageView, preview.contentImageUrl)
            }
        }
    }

    /**
     * Hide the preview only when the failed link is the one this holder currently shows.
     */
    override fun onParseError(link: String) {
        if (linkPreviewItem?.linkText == link) {
            val tag = "PARSE_ERROR"
            Log.e(tag, link)
            setVisible(false, linkPreview)
        }
    }

    private inner class ViewClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (!notifyIfAllowed()) {
                listener.ifNotNull { listener ->
                    if (message.state == MessageState.FAILED) {
                        listener.onMessageRetry(message, adapterPosition)
                    } else {
                        listener.onMessageMenu(message, adapterPosition)
                    }
                }
            }
        }
    }

    private inner class LinkClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Taps reach here only from the preview, which bind hides and onParsed shows only for
            // a matching, non-null linkPreviewItem.
            if (!notifyIfAllowed()) {
                listener.ifNotNull { listener ->
                    listener.onLinkClick(linkPreviewItem!!, adapterPosition)
                }
            }
        }
    }

    /**
     * Protected so that subclasses can give their own views the same attachment tap handling.
     */
    protected inner class AttachmentClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (!notifyIfAllowed()) {
                listener.ifNotNull { listener ->
                        listener.onAttachmentClick(message, message.attachment)
                }
            }
        }
    }

    private inner class LongClickListener : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            // Returns true when either path handled the press, which tells Android the long click
            // was consumed.
            var clicked: Boolean = notifyIfAllowed()

            if (!clicked) {
                listener.ifNotNull { listener ->
                    listener.onMessageLongClick(message, adapterPosition)
                    clicked = true
                }
            }

            return clicked
        }
    }

}
