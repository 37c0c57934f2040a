/*
 * Binds an editable settings row with a title and a computed summary; a click opens a filtered
 * text-input dialog, but only while the item allows editing. Confirming the dialog passes the text
 * to the item's save callback, reads the summary again and then fires the item's update callback.
 */
package com.jalberix.wiatag.ui.settings.delegates

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.bindView
import com.jalberix.wiatag.ui.items.TitleSummaryEditTextItem
import com.jalberix.wiatag.ui.items.base.BaseItemHolder
import com.jalberix.wiatag.ui.items.base.ItemDelegate
import com.jalberix.wiatag.util.UiMessages

class EditTextDelegate : ItemDelegate<EditTextDelegate.EditTextViewHolder, TitleSummaryEditTextItem>(::EditTextViewHolder) {

	class EditTextViewHolder(parent: ViewGroup) : BaseItemHolder<TitleSummaryEditTextItem>(
			LayoutInflater.from(parent.context).inflate(R.layout.item_settings_title_summary_edit_text, parent, false)) {

		private val titleView: TextView by bindView(R.id.title)
		private val summaryView: TextView by bindView(R.id.summary)

		override fun bind(item: TitleSummaryEditTextItem) {
			super.bind(item)
			titleView.setText(item.title)
			summaryView.text = item.summaryProvider.invoke(itemView.context)
			// The listener must be set before the forced-update click below, because performClick
			// runs it straight away.
			itemView.setOnClickListener {
				if (item.canEdit()) {
					UiMessages.showEditDialogWithFilters(itemView.context, item.dialogTitle, item.getValue(itemView.context),
							null, null, EditTextCallback(item), item.inputType, item.filters)
				}
			}

			// A pending forced update opens the edit dialog once
			if (item.forceUpdate != null) {
				itemView.performClick()
				// Clearing the flag stops a later rebind, such as after scrolling, from opening
				// the dialog again.
				item.forceUpdate = null
			}
		}

		private inner class EditTextCallback(private val item: TitleSummaryEditTextItem) : UiMessages.DialogCallback {
			override fun onOkWithText(text: String) {
				item.onSaveCallback.invoke(itemView.context, text)
				// The summary is recomputed right after saving, so the row shows the new value
				// without waiting for a rebind.
				summaryView.text = item.summaryProvider.invoke(itemView.context)
				item.updateCallback()
			}

			override fun validateText(s: String?) = item.isValid(s!!)
		}

	}
}
