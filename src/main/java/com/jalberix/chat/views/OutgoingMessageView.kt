/*
 * Shows an outgoing message bubble at the end of the row, with an error label and a resend button
 * that follow the message's delivery state. The superclass constructor inflates
 * view_outgoing_message and calls onViewBound, which binds and hides those two views. Only then
 * does this class's init read the OutgoingMessageView attributes, so the error and sending colors
 * are ready for applyState. applyState stores the state and the group position, sets the padding
 * and picks background, text colors and visibility. restoreBackground replays it, so
 * unhighlighting keeps the state's look.
 */
package com.jalberix.chat.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.jalberix.chat.R
import com.jalberix.chat.message.MessageState
import com.jalberix.utils.dpToPx
import java.util.HashMap

open class OutgoingMessageView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : BaseMessageView(context, attrs, defStyleAttr) {
    lateinit var errorTextView: TextView
    lateinit var resendImageButton: ImageButton

    private var isFirstInGroup = false
    private var isLastInGroup = false

    /**
     * Separate from the superclass cache, which is private; the findViewCached override below uses
     * this one.
     */
    private val viewCache = HashMap<Int, View?>()
    private var messageState: MessageState = MessageState.NORMAL

    val textView: TextView
        get() = messageTextView
    //error background color
    private var errorBackgroundColor = Color.RED
    //error time color
    private var errorTimeColor = Color.WHITE
    //error text color
    private var errorContentColor = Color.WHITE
    //error message text color
    private var errorTextColor = Color.RED
    //sending background color
    private var sendingBackgroundColor = Color.WHITE
    //sending time color
    private var sendingTimeColor = Color.GRAY
    //sending message text color
    private var sendingContentColor = Color.GRAY

    init {
        applyAttributes(attrs, defStyleAttr)
    }

    private fun applyAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        if (attrs == null && defStyleAttr == 0) return

        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.OutgoingMessageView,
                defStyleAttr, defStyleAttr)

        // Records whether the style gave a sending background; without one a half-transparent
        // default is derived after the loop.
        var hasSendingBackgroundColor = false
        try {
            val n = array.indexCount


            for (i in 0 until n) {
                val attr = array.getIndex(i)

                when (attr) {
                    R.styleable.OutgoingMessageView_omv_errorBackgroundColor -> errorBackgroundColor = array.getColor(attr, errorBackgroundColor)
                    R.styleable.OutgoingMessageView_omv_errorContentColor -> errorContentColor = array.getColor(attr, errorContentColor)
                    R.styleable.OutgoingMessageView_omv_errorTimeColor -> errorTimeColor = array.getColor(attr, errorTimeColor)
                    R.styleable.OutgoingMessageView_omv_sendingBackgroundColor -> {
                        hasSendingBackgroundColor = array.hasValue(attr)
                        sendingBackgroundColor = array.getColor(attr, sendingBackgroundColor)
                    }
                    R.styleable.OutgoingMessageView_omv_sendingContentColor -> sendingContentColor = array.getColor(attr, sendingContentColor)
                    R.styleable.OutgoingMessageView_omv_sendingTimeColor -> sendingTimeColor = array.getColor(attr, sendingTimeColor)
                    R.styleable.OutgoingMessageView_omv_errorTextColor -> {
                        errorTextColor = array.getColor(attr, errorTextColor)
                        // errorTextView was already bound by onViewBound during the superclass
                        // constructor, so this color takes effect at once; the other colors wait
                        // until applyState.
                        errorTextView.setTextColor(errorTextColor)
                    }
                }
            }

        } finally {
            array.recycle()
        }

        if (!hasSendingBackgroundColor) {
            // Alpha 0x80 is 128 of 255, about half opacity, applied over the defaultBgColor that
            // the superclass read from its own attributes.
            sendingBackgroundColor = android.support.v4.graphics.ColorUtils.setAlphaComponent(defaultBgColor, 0x80)
        }
    }

    override fun inflateContent(inflater: LayoutInflater): View {
        // No parent and attachToRoot false, because the superclass adds the view itself with its
        // own layout params.
        return inflater.inflate(R.layout.view_outgoing_message, null, false)
    }

    override fun onViewBound(view: View) {
        errorTextView = view.findViewById<View>(R.id.errorTextView) as TextView
        // Both stay hidden until applyState shows them for FAILED; GONE drops the label's space,
        // INVISIBLE keeps the button's.
        errorTextView.visibility = View.GONE
        resendImageButton = view.findViewById<View>(R.id.resendImageButton) as ImageButton
        resendImageButton.visibility = View.INVISIBLE

        // Initial padding only; each applyState call replaces it.
        setPadding(0, dpToPx(8f), dpToPx(8f), dpToPx(8f))
    }

    override fun restoreBackground() {
        // Reapplies the stored state instead of the plain default color, so a FAILED bubble goes
        // back to the error color after highlighting.
        applyState(messageState, isFirstInGroup, isLastInGroup)
    }

    fun applyState(messageState: MessageState, isFirstInGroup: Boolean, isLastInGroup: Boolean) {
        this.messageState = messageState
        this.isFirstInGroup = isFirstInGroup
        this.isLastInGroup = isLastInGroup

        // Spacing is tighter inside a group: a middle message (neither first nor last) gets
        // dpToPx(2f) top and bottom, while the first of a group gets dpToPx(8f) on top.
        val paddingTop = if (isFirstInGroup) dpToPx(8f) else dpToPx(2f)
        val paddingRight = dpToPx(8f)
        val paddingBottom = if (isLastInGroup) dpToPx(8f) else dpToPx(2f)
        setPadding(0, paddingTop, paddingRight, paddingBottom)

        when (messageState) {
            MessageState.FAILED -> {
                // The two flags are the top-left and top-right corners (MessageConstraintLayout):
                // the top-right one, on the sender's side, is square on the first message of a group.
                setBackgroundWithState(errorBackgroundColor, true, !isFirstInGroup)
                setContentColor(errorContentColor)
                setTimeColor(errorTimeColor)
                resendImageButton.visibility = View.VISIBLE
                // The error label shows only under the last bubble of a group.
                errorTextView.visibility = if (isLastInGroup) View.VISIBLE else View.GONE
            }
            MessageState.SENDING -> {
                setBackgroundWithState(sendingBackgroundColor, true, !isFirstInGroup)
                //text should have another color
                setContentColor(sendingContentColor)
                setTimeColor(sendingTimeColor)
                errorTextView.visibility = View.GONE
                resendImageButton.visibility = View.INVISIBLE
            }
            //MessageState.NORMAL should be by default
            else -> {
                setBackgroundWithState(defaultBgColor, true, !isFirstInGroup)
                setContentColor(defaultContentColor)
                setTimeColor(defaultTimeColor)
                errorTextView.visibility = View.GONE
                resendImageButton.visibility = View.INVISIBLE
            }
        }
    }

    override fun findViewCached(id: Int): View? {
        // Same lookup as the superclass: misses are stored as null and retried on the next call.
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }

    override fun getMessageGravity(): Int {
        return Gravity.END
    }

}
