/*
 * Reports the soft keyboard opening and closing to a ChatViewListener and remembers the keyboard
 * height. The zero-width, full-height popup resizes with the keyboard, and every global layout of
 * its view runs measureKeyboard, which notifies only when the shown state flips. start needs the
 * activity's window to be attached, and close drops the listener before dismissing. The height is
 * kept in the companion and shared by every instance.
 */
package com.jalberix.chat.keyboard

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * Measures the soft keyboard with an invisible popup window that resizes with it, since the chat's
 * own window does not (SOFT_INPUT_ADJUST_NOTHING). The last height measured is kept for the next
 * chat screen.
 */
class KeyboardHeightProvider(private val activity: Activity) : PopupWindow(activity) {

    private val popupView = View(activity)
    private var listener: ChatViewListener? = null
    private var keyboardShown = false

    init {
        contentView = popupView
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(0))
        popupView.viewTreeObserver.addOnGlobalLayoutListener { measureKeyboard() }
        // Seeds the shared height only once, so a screen opened before any keyboard has appeared
        // gets 250 dp: at density 3.0, that is 750 px.
        if (lastKeyboardHeight == 0) {
            lastKeyboardHeight = (DEFAULT_HEIGHT_DP * activity.resources.displayMetrics.density).toInt()
        }
    }

    /**
     * Shows the popup once the activity's window has a token.
     */
    fun start() {
        val parent = activity.window.decorView
        if (!isShowing && parent.windowToken != null) {
            showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    fun close() {
        listener = null
        dismiss()
    }

    fun setListener(listener: ChatViewListener?) {
        this.listener = listener
    }

    fun getKeyboardHeight(): Int = lastKeyboardHeight

    private fun measureKeyboard() {
        val screenSize = Point()
        activity.windowManager.defaultDisplay.getSize(screenSize)
        val rect = Rect()
        popupView.getWindowVisibleDisplayFrame(rect)
        // The keyboard covers the screen below the visible frame: a 1920 px screen with a frame
        // bottom of 1180 gives 740. Zero means closed, and a closed keyboard leaves the stored
        // height unchanged.
        val height = screenSize.y - rect.bottom
        val shown = height > 0
        if (shown) {
            lastKeyboardHeight = height
        }
        if (shown != keyboardShown) {
            keyboardShown = shown
            listener?.onKeyboardStateChanged(shown, height)
        }
    }

    companion object {
        private const val DEFAULT_HEIGHT_DP = 250
        private var lastKeyboardHeight = 0
    }
}
