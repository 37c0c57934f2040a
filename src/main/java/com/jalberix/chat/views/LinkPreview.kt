/*
 * Builds a link-preview card entirely in code: an accent bar on the left, a favicon and host line
 * on top, then a content image, title and description stacked beneath. The constructor creates
 * each child, which adds itself and sets its id, and only then clones those children into a
 * ConstraintSet, adds every constraint and applies it back. Callers fill the card through the
 * setters or the public views, and call clear to empty it before reuse.
 */
package com.jalberix.chat.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.constraint.ConstraintSet.BOTTOM
import android.support.constraint.ConstraintSet.END
import android.support.constraint.ConstraintSet.PARENT_ID
import android.support.constraint.ConstraintSet.START
import android.support.constraint.ConstraintSet.TOP
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import com.jalberix.chat.R
import com.jalberix.utils.dpToPxInt
import com.jalberix.utils.isPreLollipop

class LinkPreview : ConstraintLayout {

    /**
     * Thin accent bar whose height is set by constraints, not content.
     */
    private val lineView: View
    val hostTextView: AppCompatTextView
    val titleTextView: AppCompatTextView
    val descriptionTextView: AppCompatTextView
    val contentImageView: AppCompatImageView
    val faviconImageView: AppCompatImageView

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Children must be added with their ids before the clone below, because
        // ConstraintSet.clone reads the children present at that moment and connect works by id.
        lineView = createLineView(context)
        hostTextView = createHostTextView(context)
        titleTextView = createTitleTextView(context)
        descriptionTextView = createDescriptionTextView(context)
        contentImageView = createContentImageView(context)
        faviconImageView = createFaviconImageView(context)

        val paddingPx = dpToPxInt(8)
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

        val params = ConstraintSet()
        params.apply {
            clone(this@LinkPreview)

            connect(lineView.id, TOP, PARENT_ID, TOP)
            // With a height of 0, the bar stretches from the card's top to the description's
            // bottom, including the description's 4dp bottom padding.
            connect(lineView.id, BOTTOM, descriptionTextView.id, BOTTOM)
            connect(lineView.id, START, PARENT_ID, START)

            connect(hostTextView.id, TOP, PARENT_ID, TOP, dpToPxInt(4))
            connect(hostTextView.id, END, PARENT_ID, END)
            // Width 0 with start at the favicon and end at the parent fills the row to the right
            // of the 20dp favicon.
            connect(hostTextView.id, START, faviconImageView.id, END, dpToPxInt(8))

            connect(faviconImageView.id, TOP, PARENT_ID, TOP, dpToPxInt(4))
            connect(faviconImageView.id, START, lineView.id, END, dpToPxInt(8))

            // The image, title and description start 8dp past the bar, level with the favicon, and
            // end where the host text ends, forming one column chained host, 8dp, image, 8dp,
            // title, 4dp, description.
            connect(contentImageView.id, TOP, hostTextView.id, BOTTOM, dpToPxInt(8))
            connect(contentImageView.id, END, hostTextView.id, END)
            connect(contentImageView.id, START, lineView.id, END, dpToPxInt(8))

            connect(titleTextView.id, TOP, contentImageView.id, BOTTOM, dpToPxInt(8))
            connect(titleTextView.id, END, hostTextView.id, END)
            connect(titleTextView.id, START, lineView.id, END, dpToPxInt(8))

            connect(descriptionTextView.id, TOP, titleTextView.id, BOTTOM, dpToPxInt(4))
            connect(descriptionTextView.id, END, hostTextView.id, END)
            connect(descriptionTextView.id, START, lineView.id, END, dpToPxInt(8))

            applyTo(this@LinkPreview)
        }
    }

    /**
     * Only the content is emptied; the image keeps its fixed height and still reserves that space.
     */
    fun clear() {
        hostTextView.text = ""
        titleTextView.text = ""
        descriptionTextView.text = ""
        contentImageView.setImageDrawable(null)
        faviconImageView.setImageDrawable(null)
    }

    private fun createLineView(context: Context): View {
        val view = View(context)
        view.setBackgroundColor(Color.parseColor("#1ac0d5"))
        view.id = R.id.lineView
        // Width 4dp; height 0 means the vertical constraints decide it.
        addView(view, ConstraintLayout.LayoutParams(dpToPxInt(4), 0))
        return view
    }

    private fun createHostTextView(context: Context): AppCompatTextView {
        val view = AppCompatTextView(context)
        view.isFocusable = false
        view.isClickable = false
        view.id = R.id.hostTextView
        view.setTextColor(Color.parseColor("#1ac0d5"))
        // Before Lollipop the default typeface is kept.
        if (!isPreLollipop()) view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        view.ellipsize = TextUtils.TruncateAt.END
        view.maxLines = 1

        // Width 0 lets the start and end constraints set the width, so a long host is cut to one
        // line with an ellipsis.
        addView(view, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT))
        return view
    }

    private fun createTitleTextView(context: Context): AppCompatTextView {
        val view = AppCompatTextView(context)
        view.isFocusable = false
        view.isClickable = false
        view.id = R.id.titleTextView
        view.setTextColor(ContextCompat.getColor(context, R.color.chat_alpha_black_87))
        // getDimension already returns pixels, so the size is set in px to avoid scaling it again.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.chat_text_normal))
        if (!isPreLollipop()) view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        view.ellipsize = TextUtils.TruncateAt.END
        view.maxLines = 2

        addView(view, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT))
        return view
    }

    private fun createDescriptionTextView(context: Context): AppCompatTextView {
        val view = AppCompatTextView(context)
        view.isFocusable = false
        view.isClickable = false
        view.id = R.id.descriptionTextView
        view.setTextColor(ContextCompat.getColor(context, R.color.chat_text_secondary_dark))
        // This bottom padding also lengthens the accent bar, which ends at this view's bottom.
        view.setPadding(0, 0, 0, dpToPxInt(4))
        view.ellipsize = TextUtils.TruncateAt.END
        view.maxLines = 3

        addView(view, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT))
        return view
    }

    private fun createContentImageView(context: Context): AppCompatImageView {
        val view = AppCompatImageView(context)
        view.isFocusable = false
        view.isClickable = false
        view.id = R.id.contentImageView
        view.scaleType = ImageView.ScaleType.CENTER_CROP

        // Fixed height from resources; width comes from constraints and CENTER_CROP fills that
        // box, cropping the overflow.
        val h = resources.getDimensionPixelSize(R.dimen.linkpreview_height)
        addView(view, ConstraintLayout.LayoutParams(0, h))
        return view
    }

    private fun createFaviconImageView(context: Context): AppCompatImageView {
        val view = AppCompatImageView(context)
        view.isFocusable = false
        view.isClickable = false
        view.id = R.id.faviconImageView
        view.scaleType = ImageView.ScaleType.CENTER_CROP

        // 20dp square icon beside the host text.
        val s = dpToPxInt(20)
        addView(view, ConstraintLayout.LayoutParams(s, s))
        return view
    }

    fun setHost(text: String) {
        hostTextView.text = text
    }

    fun setPreviewTitle(text: String) {
        titleTextView.text = text
    }

    fun setDescription(text: String) {
        descriptionTextView.text = text
    }
}
