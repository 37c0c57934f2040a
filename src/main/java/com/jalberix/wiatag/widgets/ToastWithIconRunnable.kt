package com.jalberix.wiatag.widgets

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.jalberix.utils.dpToPxInt

internal class ToastWithIconRunnable(private val context: Context, private val textRes: Int, private val iconRes: Int) : Runnable {
    override fun run() {
        val toast = Toast.makeText(context, context.getString(textRes), Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)

        // The default toast view is a LinearLayout. The icon goes in at index 0, before the
        // message, with 8dp top padding. A text toast without a view (Android 11 and later, for
        // apps targeting it) shows its message alone.
        val view = toast.view as LinearLayout?
        val image = ImageView(context)
        image.setPadding(0, dpToPxInt(8), 0, 0)
        image.setImageResource(iconRes)
        view?.addView(image, 0)
        toast.show()
    }
}
