package com.jalberix.chat

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.jalberix.chat.images.ImagesActivity
import com.jalberix.chat.message.Message
import com.jalberix.chat.message.MessageType
import com.jalberix.utils.setViewsVisible
import java.util.Calendar

fun tintDrawable(drawable: Drawable, color: Int): Drawable {
    val wrapped = DrawableCompat.wrap(drawable.mutate())
    DrawableCompat.setTint(wrapped, color)
    return wrapped
}

fun setVisible(visible: Boolean, vararg views: View) = setViewsVisible(visible, *views)

fun isVisible(view: View) = view.visibility == View.VISIBLE

/**
 * The window token comes from the focused view, so this does nothing without focus.
 */
fun hideKeyboard(activity: Activity) {
    val focused = activity.currentFocus ?: return
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(focused.windowToken, 0)
}

@JvmName("hideActivityKeyboard")
fun Activity.hideKeyboard() = hideKeyboard(this)

fun showKeyboard(editText: EditText) {
    editText.requestFocus()
    val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
}

inline fun <T> T?.ifNotNull(block: (T) -> Unit) {
    if (this != null) block(this)
}

/**
 * Keeps the order of the list and puts a date header (type 2, the start of the day) before the
 * first message of each day. Outgoing messages get type 0 and incoming ones type 1.
 */
fun List<Message<*>>.groupByDay(): MutableList<ChatItem<*>> {
    val calendar = Calendar.getInstance()
    val result = mutableListOf<ChatItem<*>>()
    var lastDay: Long? = null
    for (message in this) {
        val day = startOfDay(calendar, message.time)
        if (day != lastDay) {
            result.add(ChatItem.create(day))
            lastDay = day
        }
        result.add(ChatItem(message, if (message.type == MessageType.INCOMING) 1 else 0))
    }
    return result
}

internal fun startOfDay(calendar: Calendar, time: Long): Long {
    calendar.timeInMillis = time
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * Whole days between two starts of day; rounding absorbs the 23 and 25 hour days of clock changes.
 */
internal fun daysBetween(firstDayStart: Long, secondDayStart: Long): Long =
        Math.round((secondDayStart - firstDayStart) / (24 * 60 * 60 * 1000.0))

/**
 * The day of the last date header in the list, or -1 when it has none.
 */
fun lastDateMillis(list: List<ChatItem<*>>): Long =
        list.lastOrNull { it.itemType == 2 }?.item as Long? ?: -1L

fun drawRoundRect(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, radius: Float, paint: Paint) {
    canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
}

/**
 * corners: top left, top right, bottom right, bottom left; a false corner is drawn square.
 */
fun drawPartiallyRoundedRect(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, radius: Float,
                             corners: BooleanArray, paint: Paint) {
    drawRoundRect(canvas, left, top, right, bottom, radius, paint)
    if (!corners[0]) canvas.drawRect(left, top, left + radius, top + radius, paint)
    if (!corners[1]) canvas.drawRect(right - radius, top, right, top + radius, paint)
    if (!corners[2]) canvas.drawRect(right - radius, bottom - radius, right, bottom, paint)
    if (!corners[3]) canvas.drawRect(left, bottom - radius, left + radius, bottom, paint)
}

/**
 * One line per message, as Message.toString gives it.
 */
fun copyItemsToClipboard(activity: Activity, messages: List<Message<*>>) {
    val text = messages.joinToString("\n") { it.toString() }
    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("chat", text))
}

fun openImage(activity: Activity, path: String) {
    ImagesActivity.launchSingle(activity, path)
}

fun openMapChooser(activity: Activity, latitude: Double, longitude: Double, zoom: Int) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude&z=$zoom"))
    activity.startActivity(Intent.createChooser(intent, null))
}
