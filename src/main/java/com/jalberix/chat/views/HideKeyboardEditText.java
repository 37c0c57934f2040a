/*
 * Edit text that tells a listener when the back key arrives before the input method handles it.
 * This lets a screen react to a back press while the soft keyboard may be showing.
 */
package com.jalberix.chat.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class HideKeyboardEditText extends AppCompatEditText {

    private OnHideKeyboardListener keyboardListener;

    public HideKeyboardEditText(Context context) {
        super(context);
    }

    public HideKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HideKeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // The key action is not checked, so one press can fire the listener for both its down and
        // up events. The event still goes to super, which keeps the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboardListener != null)
                keyboardListener.onHideKeyboard();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnHideKeyboardListener(OnHideKeyboardListener listener) {
        keyboardListener = listener;
    }

    public interface OnHideKeyboardListener {
        void onHideKeyboard();
    }
}
