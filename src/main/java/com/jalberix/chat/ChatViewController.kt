/*
 * Binds a chat screen's views to a message list, a text input with send and attach buttons, and an
 * attachments panel that takes the soft keyboard's place. The constructor finds the views, sets up
 * the RecyclerView with ChatAdapter and a sticky header decoration, wires the listeners, and sets
 * the window to ADJUST_NOTHING. KeyboardHeightProvider reports keyboard changes to
 * onKeyboardStateChanged only between onStart and onStop. That callback, the attach button and the
 * edit text's hide listener share keyboardShown and pendingKeyboardState to pick the attach icon
 * and the panel's visibility. Message clicks drive selection and an ActionMode; other actions are
 * forwarded to chatActions.
 */
package com.jalberix.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import com.jalberix.chat.attachment.AttachmentAdapter
import com.jalberix.chat.attachment.AttachmentType
import com.jalberix.chat.attachment.Attachment
import com.jalberix.chat.keyboard.ChatViewListener
import com.jalberix.chat.keyboard.KeyboardHeightProvider
import com.jalberix.chat.decoration.StickyHeaderDecoration
import com.jalberix.chat.images.ChatComponents
import com.jalberix.chat.message.Message
import com.jalberix.chat.message.MessageState
import com.jalberix.chat.views.AttachmentsPanelView
import com.jalberix.chat.views.HideKeyboardEditText
import com.jalberix.utils.dpToPx
import java.util.TimeZone

/**
 * Milliseconds onKeyboardStateChanged waits after the keyboard appears before it makes the
 * attachments panel visible; until then the panel is INVISIBLE, so it keeps its layout space but
 * draws nothing.
 */
private const val FAKE_KEYBOARD_SHOW_DELAY = 200L
/**
 * Milliseconds waited after the keyboard hides before the panel is set hidden, applied only when
 * the edit text caused the hide.
 */
private const val FAKE_KEYBOARD_HIDE_DELAY = 100L

/**
 * chatActions receives every user action this controller does not handle itself;
 * multiSelectEnabled decides whether a long click starts multi-selection or is passed on to
 * chatActions.
 */
class ChatViewController(
        private val chatView: View,
        private val chatActions: ChatView,
        private var multiSelectEnabled: Boolean = true,
        private val timeZone: TimeZone = TimeZone.getDefault()
) : ChatViewListener, ChatActionListener {

    /**
     * All views are looked up once from chatView; each cast throws if the layout lacks the id or
     * holds another view type.
     */
    private val refreshLayout = chatView.findViewById(R.id.refreshLayout) as SwipeRefreshLayout

    private val messagesRecyclerView: RecyclerView = chatView.findViewById(R.id.messagesRecyclerView) as RecyclerView

    private val attachmentsPanel: AttachmentsPanelView = chatView.findViewById(R.id.attachmentsPanelView) as AttachmentsPanelView

    private val inputEditText: HideKeyboardEditText = chatView.findViewById(R.id.inputEditText) as HideKeyboardEditText

    private val attachButton: ImageButton = chatView.findViewById(R.id.attachButton) as ImageButton

    private val sendButton: ImageButton = chatView.findViewById(R.id.sendButton) as ImageButton

    private val unreadMessagesContainer: View = chatView.findViewById(R.id.unreadMessagesContainer) as View

    /**
     * Created in init from the hosting Activity and closed in onDestroy.
     */
    private val keyboardHeightProvider: KeyboardHeightProvider

    /**
     * Read at construction and again each time the keyboard is shown; it is the height the
     * attachments panel is sized from.
     */
    private var keyboardHeight: Int

    /**
     * Set by onMessageLongClick when multi-selection starts and cleared in onDestroyActionMode.
     */
    private var actionMode: ActionMode? = null

    /**
     * Registered on the list only while the unread messages banner is visible.
     */
    private val scrollListener = ScrollListener()

    private val messagesAdapter = ChatAdapter()

    /**
     * Written by onKeyboardStateChanged and reset by closeAttachmentsPanel; the attach button and
     * closeAttachmentsIfOpen read it.
     */
    private var keyboardShown = false

    /**
     * null until set. It is true when the edit text hid the keyboard and false when the attach
     * button hid it to switch to the panel. onKeyboardStateChanged reads it to pick the icon
     * and decide whether the panel goes away.
     */
    private var pendingKeyboardState: Boolean? = null

    /**
     * Hides the unread banner once the last item is on screen; that call also unregisters this
     * listener.
     */
    inner class ScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
            if (isAtBottom()) {
                setUnreadMessagesVisible(false)
            }
        }

    }

    private inner class InputTextWatcher : TextWatcher {

        /**
         * Holds the send icon's current tint, so the filter is changed only when the text goes
         * between empty and non-empty; typing "a" then "b" tints once.
         */
        private var iconActive = false

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (!iconActive && !s.isNullOrEmpty()) {
                val colorFilter = ContextCompat.getColor(sendButton.context,
                        R.color.chat_active_input_icon)
                sendButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP)
                iconActive = true
            } else if (iconActive && s.isNullOrEmpty()) {
                val colorFilter = ContextCompat.getColor(sendButton.context,
                        R.color.chat_input_icon)
                sendButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP)
                iconActive = false
            }
        }

        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

    }

    init {
        // onDestroy later casts applicationContext to ChatComponents, so the check is done up
        // front.
        if (chatView.context.applicationContext !is ChatComponents) {
            throw IllegalStateException("Application class must implement ChatComponents")
        }

        // The cast throws unless chatView was inflated with an Activity context.
        val activity = chatView.context as Activity

        keyboardHeightProvider = KeyboardHeightProvider(activity)
        keyboardHeight = keyboardHeightProvider.getKeyboardHeight()
        // post queues start() to run later on the UI thread instead of inside construction.
        chatView.post { keyboardHeightProvider.start() }

        setupMessageList()
        // Uses the height read at construction until onKeyboardStateChanged reads it again.
        setupKeyboardHeight()
        inputEditText.addTextChangedListener(InputTextWatcher())
        inputEditText.setOnHideKeyboardListener(object : HideKeyboardEditText.OnHideKeyboardListener {

            override fun onHideKeyboard() {
                // Marks this hide as coming from the edit text, so onKeyboardStateChanged hides
                // the panel along with the keyboard.
                pendingKeyboardState = true
            }

        })
        // The adapter reports clicks, retries and menus to this controller's ChatActionListener
        // methods.
        messagesAdapter.callback = this

        refreshLayout.setOnRefreshListener {
            // Pulling to refresh asks chatActions for messages older than the first message in the
            // list; results arrive through prependMessages.
            chatActions.loadMoreMessages(messagesAdapter.items.findFirstMessage())
        }

        sendButton.setOnClickListener {
            val messageText = inputEditText.text.toString()
            // Sends the trimmed text with an empty attachment list and the current time in epoch
            // milliseconds; clearing the field afterwards makes the watcher restore the inactive
            // send icon.
            chatActions.sendMessage(messageText.trim(), ArrayList(), System.currentTimeMillis())
            inputEditText.setText("")
        }

        attachButton.setOnClickListener {
            // With neither keyboard nor panel showing, the panel opens directly. With the keyboard
            // up, the flag becomes false before hiding it, so the panel stays behind it and the
            // icon switches to the keyboard. Otherwise the panel is showing without a keyboard,
            // and the keyboard is brought back.
            val keyboardIsAlreadyHidden = keyboardShown.not() && isVisible(attachmentsPanel).not()
            if (keyboardIsAlreadyHidden) {
                attachButton.setImageResource(R.drawable.ic_keyboard)
                setVisible(true, attachmentsPanel)
            } else if (keyboardShown) {
                pendingKeyboardState = false
                hideKeyboard(activity)
            } else {
                showKeyboard(inputEditText)
            }
        }

        unreadMessagesContainer.setOnClickListener {
            scrollToLastMessage()
            setVisible(false, unreadMessagesContainer)
        }

        // ADJUST_NOTHING keeps the window from resizing for the keyboard; the panel, sized to the
        // keyboard height, fills that space instead.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        activity.registerForContextMenu(messagesRecyclerView)
    }

    override fun onDestroy() {
        // Releases the provider and clears the listeners on the application-wide previewData.
        keyboardHeightProvider.close()
        val chatComponents = chatView.context.applicationContext as ChatComponents
        chatComponents.previewData.clearListeners()
    }

    override fun onStart() {
        // Keyboard events are delivered only between onStart and onStop; changes while stopped
        // reach no listener.
        keyboardHeightProvider.setListener(this)
    }

    override fun onStop() {
        keyboardHeightProvider.setListener(null)
    }

    override fun onViewDetached() {
    }

    fun scrollToLastMessage() {
        // Scrolls to the last adapter position; with 12 items it scrolls to position 11.
        messagesRecyclerView.scrollToPosition(messagesAdapter.itemCount - 1)
    }

    fun setUnreadMessagesVisible(visible: Boolean) {
        setVisible(visible, unreadMessagesContainer)
        if (visible) {
            // Adding and removing the scroll listener follows the banner, so scrolling does no
            // banner work while it is hidden.
            messagesRecyclerView.addOnScrollListener(scrollListener)
        } else {
            messagesRecyclerView.removeOnScrollListener(scrollListener)
        }
    }

    fun isAtBottom(): Boolean {
        val layoutManager = messagesRecyclerView.layoutManager as LinearLayoutManager
        // True when the last visible position is the last index; with 20 items, only a last
        // visible position of 19 counts.
        return layoutManager.findLastVisibleItemPosition() == (messagesAdapter.itemCount - 1)
    }

    override fun closeAttachmentsIfOpen(): Boolean {
        // Closes only a panel that is visible while the flag from onKeyboardStateChanged is
        // false. Returns whether it closed it.
        val closeAttachments = isVisible(attachmentsPanel) && keyboardShown.not()
        if (closeAttachments) {
            setVisible(false, attachmentsPanel)
            attachButton.setImageResource(R.drawable.ic_add)
        }
        return closeAttachments
    }

    /**
     * Closes unconditionally: it hides the keyboard and clears keyboardShown right away instead of
     * waiting for onKeyboardStateChanged.
     */
    fun closeAttachmentsPanel() {
        val activity = chatView.context as Activity
        hideKeyboard(activity)
        keyboardShown = false
        setVisible(false, attachmentsPanel)
        attachButton.setImageResource(R.drawable.ic_add)
    }

    override fun onKeyboardStateChanged(shown: Boolean, height: Int) {
        // On show, the height is read again, the panel resized and left INVISIBLE, then made
        // visible after the delay so it sits ready behind the keyboard. On hide, a false flag
        // (attach button) shows the keyboard icon and keeps the panel; true (edit text) restores
        // the add icon and hides the panel after a delay; null only restores the add icon. The
        // flag is not reset here.
        keyboardShown = shown
        if (keyboardShown) {
            keyboardHeight = keyboardHeightProvider.getKeyboardHeight()
            updateAttachmentsHeight(keyboardHeight)
            attachButton.setImageResource(R.drawable.ic_add)
            attachmentsPanel.visibility = View.INVISIBLE
            Handler().postDelayed({
                setVisible(true, attachmentsPanel)
            }, FAKE_KEYBOARD_SHOW_DELAY)
        } else {
            val drawable = if (pendingKeyboardState == false) {
                R.drawable.ic_keyboard
            } else {
                R.drawable.ic_add
            }
            attachButton.setImageResource(drawable)
            if (pendingKeyboardState == true) {
                attachmentsPanel.visibility = View.INVISIBLE
                Handler().postDelayed({
                    setVisible(false, attachmentsPanel)
                }, FAKE_KEYBOARD_HIDE_DELAY)
            }
        }
    }

    // Sizes the panel from the given height plus the offset between the visible frame's bottom and the screen height
    private fun updateAttachmentsHeight(height: Int) {
        val params = attachmentsPanel.layoutParams
        val screenSize = Point()
        val activity = chatView.context as Activity
        activity.windowManager.defaultDisplay.getSize(screenSize)
        val rectangle = Rect()
        chatView.getWindowVisibleDisplayFrame(rectangle)
        // With a visible frame bottom of 1800, a screen height of 1920 and a height of 700, the
        // offset is -120 and the panel gets 580.
        val bottomOffset = rectangle.bottom - screenSize.y
        params.height = height + bottomOffset
        attachmentsPanel.layoutParams = params
    }

    override fun onMessageClick(message: Message<*>, index: Int) {
        // Clicking the only selected message deselects it and ends the action mode. Otherwise a
        // non-sending message is toggled and the title shows the new count. Both branches use
        // actionMode!!, so they rely on onMessageLongClick having started an action mode.
        if (messagesAdapter.selectedMessages.size == 1
                && messagesAdapter.selectedMessages.contains(message)) {
            messagesAdapter.toggleSelection(index)
            actionMode!!.finish()
        } else if (message.state != MessageState.SENDING) {
            messagesAdapter.toggleSelection(index)
            actionMode!!.setTitle(chatView.resources.getString(R.string.action_title,
                    messagesAdapter.selectedMessages.size))
            val resendMenuItem = actionMode!!.menu.findItem(R.id.resendItem)
            // Resend is shown only while every selected message failed.
            resendMenuItem.isVisible = messagesAdapter.allSelectedFailed()
        }
    }

    override fun onMessageLongClick(message: Message<*>, index: Int) {
        // A long click on a message that is not sending starts the action mode, turns on selection
        // mode, and selects the message through onMessageClick. Otherwise the click goes to
        // chatActions.
        if (multiSelectEnabled && message.state != MessageState.SENDING) {
            actionMode = chatActions.startActionMode(ActionModeCallback())
            messagesAdapter.selectionMode = true
            onMessageClick(message, index)
        } else {
            chatActions.onMessageLongClick(message, index)
        }
    }

    override fun onLinkClick(link: TextLink, index: Int) {
        try {
            val linkText = if (link.linkText.startsWith("http")) {
                link.linkText
            } else {
                "http://" + link.linkText
            }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(linkText)
            chatView.context.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    override fun onAttachmentClick(message: Message<*>, attachment: Attachment?) {
        chatActions.openAttachment(message, attachment)
    }

    override fun onMessageRetry(message: Message<*>, index: Int) {
        chatActions.resendMessage(message, index)
    }

    override fun onMessageMenu(message: Message<*>, index: Int) {
        chatActions.showMessageMenu(message, index)
    }

    fun setAttachmentTypes(vararg types: AttachmentType) {
        // Picking a type closes the panel if it is open, then passes the type to chatActions.
        attachmentsPanel.populate(arrayOf(*types), object : AttachmentAdapter.OnAttachmentClickListener {

            override fun onAttachmentTypeSelected(attachmentType: AttachmentType) {
                closeAttachmentsIfOpen()
                chatActions.onAttachmentSelected(attachmentType)
            }

        })
    }

    fun setMessages(messages: List<Message<*>>) {
        // The messages go through groupByDay before they replace the adapter's items.
        val messagesList = messages.groupByDay()
        messagesAdapter.setItems(messagesList)
    }

    fun updateMessages(messages: List<Message<*>>) {
        // Updates the adapter's items in place, then redraws the whole list.
        messagesAdapter.items.updateItems(messages)
        messagesAdapter.notifyDataSetChanged()
    }

    fun removeMessage(message: Message<*>) {
        messagesAdapter.items.removeMessage(message)
    }

    fun prependMessages(messages: List<Message<*>>) {
        val messagesList = messages.groupByDay()
        messagesAdapter.prependItems(messagesList)
        val layoutManager = messagesRecyclerView.layoutManager as LinearLayoutManager
        // Keeps the previously first message on screen: with 5 prepended entries it scrolls to
        // position 5, 44dp below the top to leave room for the sticky header.
        val messagesHeadersOffset = dpToPx(44f)
        layoutManager.scrollToPositionWithOffset(messagesList.size, messagesHeadersOffset)
    }

    fun setRefreshing(refreshing: Boolean) {
        refreshLayout.isRefreshing = refreshing
    }

    fun getAdapter(): ChatAdapter {
        return messagesAdapter
    }

    private fun setupMessageList() {
        val layoutManager = LinearLayoutManager(chatView.context)
        // The list fills from the bottom, so a short conversation sits next to the input.
        layoutManager.setStackFromEnd(true)
        val headerDecoration = StickyHeaderDecoration(messagesRecyclerView, messagesAdapter)
        messagesRecyclerView.layoutManager = layoutManager
        messagesRecyclerView.adapter = messagesAdapter
        messagesRecyclerView.addItemDecoration(headerDecoration)
        (messagesRecyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        messagesRecyclerView.itemAnimator = null
        // The adapter keeps references to the layout manager and list it is attached to.
        messagesAdapter.layoutManager = layoutManager
        messagesAdapter.recyclerView = messagesRecyclerView
    }

    private fun setupKeyboardHeight() {
        updateAttachmentsHeight(keyboardHeight)
    }

    inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.action_mode, menu)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val selectedMessages = messagesAdapter.selectedMessages
            // Sorting by time hands selected messages to chatActions in chronological order; a
            // single selection needs no sort.
            if (selectedMessages.size > 1) {
                selectedMessages.sortWith(compareBy { it.time })
            }
            when (item.itemId) {
                R.id.resendItem -> {
                    chatActions.resendMessages(selectedMessages)
                }
                R.id.copyItem -> {
                    chatActions.copyMessages(selectedMessages)
                }
                R.id.deleteItem -> {
                    chatActions.deleteMessages(selectedMessages)
                }
            }
            // Finishing leads to onDestroyActionMode, which turns off selection mode and clears
            // actionMode.
            mode.finish()

            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Runs for every way the mode ends, including finish calls made from onMessageClick
            // and onActionItemClicked.
            messagesAdapter.selectionMode = false
            actionMode = null
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

    }

}
