/*
 * Gathers small Android view and screen helpers: visibility toggling, dp to pixel conversion,
 * status and navigation bar heights, screen size and a navigation bar check. Every conversion uses
 * the system resources' density, not an activity's. getNavigationBarHeight depends on
 * hasNavigationBar and returns 0 when the bar is absent, when the dimension is undefined or when a
 * lookup throws.
 */
package com.jalberix.utils

import android.app.Activity
import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

fun setViewsVisible(visible: Boolean, vararg views: View): Unit {
    // Hidden views get GONE, so they stop taking layout space.
    views.forEach { it.visibility = if (visible) View.VISIBLE else View.GONE }
}

fun <T> ifNotNull(o: T?, f: (T) -> Unit) {
    if (o != null) {
        f(o)
    }
}

/**
 * Truncates toward zero: 1.5 dp at density 2.0 gives 3 px, and 0.7 dp at density 2.0 gives 1.
 */
fun Float.dpToPx() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Int.dpToPx() = (this * Resources.getSystem().displayMetrics.density).toInt()

@JvmName("dpValueToPx")
fun dpToPx(dp: Float) = dp.dpToPx()

fun dpToPxInt(dp: Int) = dp.dpToPx()

val Float.dpToPx: Int
    get() = this.dpToPx()

fun isPreLollipop(): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
}

fun Activity.getStatusBarHeight(): Int {
    // Reads the platform's own dimension by name; returns 0 when the device defines none.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

fun Activity.getNavigationBarHeight(): Int {
    var result: Int = 0
    try {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (hasNavigationBar() && resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
    return result
}

/**
 * Inflates with this group as parent for layout params, attaching only when asked.
 */
fun ViewGroup.inflate(id: Int, attachToRoot: Boolean = false): View = LayoutInflater.from(context).inflate(id, this, attachToRoot)

fun Activity.getScreenHeight(): Int {
    with(Point()) {
        windowManager.defaultDisplay.getSize(this)
        return y
    }
}

fun Activity.getScreenWidth(): Int {
    with(Point()) {
        windowManager.defaultDisplay.getSize(this)
        return x
    }
}

fun Activity.hasNavigationBar(): Boolean {
    val hasNavBar: Boolean
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        // A navigation bar takes space: the real display is larger than the usable one
        val display = windowManager.defaultDisplay

        val realDisplayMetrics = DisplayMetrics()
        display.getRealMetrics(realDisplayMetrics)

        val realHeight = realDisplayMetrics.heightPixels
        val realWidth = realDisplayMetrics.widthPixels

        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)

        val displayHeight = displayMetrics.heightPixels
        val displayWidth = displayMetrics.widthPixels

        // Example: a real height of 2340 against a usable 2214 leaves 126 px, so a bar is
        // reported; a gap in either dimension counts.
        hasNavBar = (realWidth - displayWidth) > 0 || realHeight - displayHeight > 0
    } else {
        // Without hardware menu and back keys the device shows on-screen buttons
        val hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey()

        val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
        // Only a device lacking both keys is taken to have on-screen buttons.
        hasNavBar = !hasMenuKey && !hasBackKey
    }
    return hasNavBar
}
