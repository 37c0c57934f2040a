/*
 * Formats a millisecond timestamp as a localized date, year included, with no time of day.
 */
package com.jalberix.chat

import android.content.Context
import android.text.format.DateUtils

object ChatDateFormatter {

    fun formatDate(context: Context, timestamp: Long): CharSequence =
            DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
}
