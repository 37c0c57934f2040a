/*
 * Fills a panel inflated from a fixed layout with up to nine attachment buttons, one per
 * attachment type, and hides the placeholder views of the unused slots. populate builds an
 * AttachmentView per type, with icon and label from the converters, gives it the slot id at the
 * same index and stores the type in its tag. A single shared click handler reads that tag back and
 * forwards the type to the listener passed to populate.
 */
package com.jalberix.chat.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.jalberix.chat.R
import com.jalberix.chat.attachment.AttachmentAdapter.OnAttachmentClickListener
import com.jalberix.chat.attachment.AttachmentType
import com.jalberix.chat.attachment.AttachmentView
import com.jalberix.chat.attachment.DefaultIconConverter
import com.jalberix.chat.attachment.DefaultLabelConverter
import com.jalberix.chat.attachment.IconConverter
import com.jalberix.chat.attachment.LabelConverter

class AttachmentsPanelView : ConstraintLayout {

    private var attachmentClickListener: OnAttachmentClickListener? = null
    private var labelProvider: LabelConverter = DefaultLabelConverter()
    private var iconProvider: IconConverter = DefaultIconConverter()

    /**
     * Slot ids by index; more than nine items makes attachmentIds[index] throw
     * ArrayIndexOutOfBoundsException.
     */
    private val attachmentIds = intArrayOf(
            R.id.apv_1,
            R.id.apv_2,
            R.id.apv_3,
            R.id.apv_4,
            R.id.apv_5,
            R.id.apv_6,
            R.id.apv_7,
            R.id.apv_8,
            R.id.apv_9
    )

    private val placeholderIds = intArrayOf(
            R.id.i1,
            R.id.i2,
            R.id.i3,
            R.id.i4,
            R.id.i5,
            R.id.i6,
            R.id.i7,
            R.id.i8,
            R.id.i9
    )

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Attached to this view, so the placeholders exist as children that findViewById in
        // populate can reach.
        LayoutInflater.from(context).inflate(R.layout.view_attachments_panel, this, true)
    }

    fun populate(items: Array<AttachmentType>, attachmentClickListener: OnAttachmentClickListener) {
        this.attachmentClickListener = attachmentClickListener

        val clickHandler = AttachmentClickHandler()

        items.forEachIndexed { index, attachmentType ->
            val attachmentView = AttachmentView(context)
            // A converter that returns null for a type makes these !! throw NullPointerException.
            attachmentView.setIcon(iconProvider.convert(attachmentType)!!)
            attachmentView.setText(labelProvider.convert(attachmentType)!!)
            attachmentView.setOnClickListener(clickHandler)

            attachmentView.id = attachmentIds[index]
            attachmentView.tag = attachmentType

            addView(attachmentView)
        }

        // Hide the placeholders of the slots left without an attachment
        for (j in items.size until attachmentIds.size) {
            // With 4 items, j runs 4..8, hiding i5 through i9.
            findViewById<View>(placeholderIds[j]).visibility = View.GONE
        }
    }

    private inner class AttachmentClickHandler : View.OnClickListener {
        override fun onClick(v: View?) {
            // The cast relies on every clicked view having been tagged in populate; with no
            // listener the click is dropped.
            attachmentClickListener?.onAttachmentTypeSelected(v?.tag as AttachmentType)
        }
    }

}
