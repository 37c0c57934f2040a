/*
 * Builds one chat message row: a vertical LinearLayout that reads MessageView style attributes,
 * has a subclass inflate the bubble layout, binds the shared child views and then styles them.
 * Construction order matters. Attributes are read first, then initViews calls inflateContent,
 * getMessageGravity and onViewBound, so subclass overrides run inside this constructor, before the
 * subclass's own property initializers. Afterwards callers change colors, text, highlight and the
 * corner shape through the open setters, which keep backgroundColor and its darker highlight shade
 * in step.
 */
package com.jalberix.chat.views

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalberix.chat.ClickableMovementMethod
import com.jalberix.chat.R
import java.util.HashMap

abstract class BaseMessageView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr) {
    private lateinit var baseView: MessageConstraintLayout
    private var cornerRadius: Int = 0
    private var contentSize = 0f
    private var timeSize = 0f

    /**
     * Maps a view id to its lookup result for findViewCached; a miss is stored as null and
     * searched again on the next call.
     */
    private val viewCache = HashMap<Int, View?>()

    lateinit var messageTextView: TextView
        private set
    lateinit var dateTextView: TextView
        private set
    lateinit var pictureImageView: ImageView
        private set
    lateinit var keyValueTextView: KeyValueTextView
        private set
    //properties
    protected var defaultBgColor = Color.WHITE
    /**
     * Current bubble color, while defaultBgColor is the styled one that restoreBackground goes
     * back to.
     */
    private var backgroundColor = Color.WHITE
    /**
     * Highlight shade, recomputed from backgroundColor whenever that changes; stays GRAY until a
     * background color is styled or set.
     */
    private var darkerBgColor = Color.GRAY
    protected var defaultContentColor: Int = Color.BLACK
    private var contentColor = Color.BLACK
    /** time*/
    protected var defaultTimeColor: Int = Color.BLACK
    private var timeColor = Color.BLACK


    init {
        applyAttributes(attrs, defStyleAttr)
        initViews()
    }

    private fun applyAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        // With neither an attribute set nor a default style there is nothing to read, so the field
        // defaults stay.
        if (attrs == null && defStyleAttr == 0) return

        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.MessageView,
                defStyleAttr, defStyleAttr)
        try {
            val indexCount = array.indexCount
            for (i in 0 until indexCount) {
                val attr = array.getIndex(i)

                when (attr) {
                    R.styleable.MessageView_mv_backgroundColor -> {
                        defaultBgColor = array.getColor(attr, Color.WHITE)
                        backgroundColor = defaultBgColor
                        computeDarkerColor(backgroundColor)
                    }
                    R.styleable.MessageView_mv_contentColor -> {
                        defaultContentColor = array.getColor(attr, Color.BLACK)
                        contentColor = defaultContentColor
                    }
                    R.styleable.MessageView_mv_timeColor -> {
                        defaultTimeColor = array.getColor(attr, Color.BLACK)
                        timeColor = defaultTimeColor
                    }
                    R.styleable.MessageView_mv_cornerRadius -> cornerRadius = array.getDimensionPixelSize(attr, 0)
                    // Falls back to the current value, so an absent size stays 0 and applyStyle
                    // leaves the text view's size alone.
                    R.styleable.MessageView_mv_contentSize -> contentSize = array.getDimension(attr, contentSize)
                    R.styleable.MessageView_mv_timeSize -> timeSize = array.getDimension(attr, timeSize)
                }
            }
        } finally {
            // The TypedArray is recycled even if reading an attribute throws.
            array.recycle()
        }
    }

    private fun initViews() {
        // RecyclerView row params: full width, height of the content.
        val layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
        setLayoutParams(layoutParams)
        //inflate view and bind views
        val inflater = LayoutInflater.from(context)
        // The subclass layout must contain bubbleView and the four child ids below, or the casts
        // throw.
        val mainView = inflateContent(inflater)
        baseView = mainView.findViewById<View>(R.id.bubbleView) as MessageConstraintLayout
        messageTextView = baseView.findViewById<View>(R.id.messageTextView) as TextView
        dateTextView = baseView.findViewById<View>(R.id.dateTextView) as TextView
        pictureImageView = baseView.findViewById<View>(R.id.pictureImageView) as ImageView
        keyValueTextView = baseView.findViewById<View>(R.id.keyValueTextView) as KeyValueTextView

        val linearLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)
        // START here; a subclass override moves the bubble to the other side of the row.
        linearLayoutParams.gravity = getMessageGravity()
        this@BaseMessageView.addView(mainView, linearLayoutParams)

        applyStyle()
        // Runs last, so the subclass hook sees views that are already bound and styled.
        onViewBound(mainView)
    }

    private fun applyStyle() {
        baseView.setBackgroundColor(backgroundColor)
        baseView.setCornerRadius(cornerRadius.toFloat())

        // A size left unstyled (0) keeps the text view's own size.
        dateTextView.setTextColor(timeColor)
        if (timeSize > 0) dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeSize)

        messageTextView.setTextColor(contentColor)
        if (contentSize > 0) messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize)
    }

    private fun computeDarkerColor(color: Int) {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Scales the HSV value by 0.8: white (V 1.0) becomes V 0.8, a light gray of 204 per
        // channel.
        hsv[2] *= 0.8f
        darkerBgColor = Color.HSVToColor(hsv)
    }

    override fun setOnClickListener(l: View.OnClickListener?) {
        // Clicks go to the bubble only, not to the whole row with its padding.
        baseView.setOnClickListener(l)
    }

    override fun setOnLongClickListener(l: View.OnLongClickListener?) {
        baseView.setOnLongClickListener(l)
    }

    open fun restoreBackground() {
        setCurrentBackground(defaultBgColor)
    }

    abstract fun inflateContent(inflater: LayoutInflater): View

    open fun onViewBound(view: View) {}

    fun setResendButtonClickListener(listener: View.OnClickListener) {
        // Goes through the possibly overridden findViewCached; the cast throws if the layout has
        // no resendImageButton.
        val resendButton = findViewCached(R.id.resendImageButton) as ImageButton
        resendButton.setOnClickListener(listener)
    }

    fun setImageVisibility(isVisible: Boolean) {
        pictureImageView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    open fun setCurrentBackground(color: Int) {
        backgroundColor = color
        computeDarkerColor(backgroundColor)
        baseView.setBackgroundColor(backgroundColor)
    }

    /**
     * Same as setCurrentBackground, but passes the corner flags so the bubble's shape is set along
     * with its color.
     */
    open fun setBackgroundWithState(color: Int, isTopLeftRounded: Boolean, isTopRightRounded: Boolean) {
        backgroundColor = color
        computeDarkerColor(backgroundColor)
        baseView.setBackgroundStyle(backgroundColor, isTopLeftRounded, isTopRightRounded)
    }

    open fun setMessageText(text: String) {
        messageTextView.text = text
        // Drops any link handling that an earlier Spannable bind left on a reused view.
        messageTextView.movementMethod = null
    }

    open fun setMessageText(text: Spannable) {
        messageTextView.text = text
        // Setting a movement method makes a TextView clickable and long-clickable, so both are
        // switched off again right after.
        messageTextView.movementMethod = ClickableMovementMethod.getInstanceLazy()
        messageTextView.isClickable = false
        messageTextView.isLongClickable = false
    }

    open fun setHighlighted(highlighted: Boolean) {
        if (highlighted) {
            // Only paints the darker shade; backgroundColor keeps the base color, so
            // unhighlighting can restore it.
            baseView.setBackgroundColor(darkerBgColor)
        } else {
            // Goes through restoreBackground, which a subclass may override to reapply its own
            // state.
            restoreBackground()
        }
    }

    open fun setContentColor(color: Int) {
        // Leaves contentColor untouched; callers pass in each color they want.
        messageTextView.setTextColor(color)
    }

    open fun setTimeColor(color: Int) {
        dateTextView.setTextColor(color)
    }

    open fun setDateText(text: String) {
        dateTextView.text = text
    }

    open fun findViewCached(id: Int): View? {
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }

    open fun getMessageGravity(): Int {
        return Gravity.START
    }

}
