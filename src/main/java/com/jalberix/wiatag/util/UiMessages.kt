/*
 * Shows toasts, snackbars and modal dialogs, and guards admin actions behind a password prompt.
 * The public methods are static for Java callers and lead into two builders: showTitleTextDialog
 * for message dialogs and the private showEditDialog for text entry. checkAdminPassword reads
 * use_admin_password and admin_password from SettingsStore. When a password is in use, it reuses
 * showEditDialog with a password input type and turns that dialog's DialogCallback answers into a
 * DualCallback. The dialog methods return silently on a null context or activity, so the caller
 * then gets no callback at all.
 */
package com.jalberix.wiatag.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.gammagps.gammatag.R
import com.jalberix.wiatag.util.prefs.SettingsStore

/**
 * Toasts, snackbars and dialogs shown across the app. Toasts may be asked for from any thread; they are
 * shown on the main thread.
 */
object UiMessages {

    /** Callback of the dialogs; every member has an empty default. */
    interface DialogCallback {
        /**
         * In the edit dialog this runs right after onOkWithText, so an implementer that overrides
         * both sees the text first.
         */
        fun onOk() {}
        fun onCancel() {}
        fun onOkWithText(text: String) {}
        /**
         * Returning false keeps the edit dialog open with its text in place; the message dialogs
         * never call this.
         */
        fun validateText(text: String?): Boolean = true
    }

    @JvmStatic
    fun showToast(context: Context?, text: String?, duration: Int) {
        if (context == null || text == null) return
        // The toast is built with the application context where one exists, not with the caller's
        // own context.
        val appContext = context.applicationContext ?: context
        // Posting to the main looper means that even a call made on the main thread shows the
        // toast only after the current message finishes, never inline.
        Handler(Looper.getMainLooper()).post { Toast.makeText(appContext, text, duration).show() }
    }

    @JvmStatic
    fun showToastText(context: Context?, text: String?) = showToast(context, text, Toast.LENGTH_SHORT)

    @JvmStatic
    fun showToastResource(context: Context?, resId: Int) = showToastText(context, context?.getString(resId))

    @JvmStatic
    fun showSnackbar(view: View?, resId: Int) {
        // A null view shows nothing and reports nothing.
        if (view != null) Snackbar.make(view, resId, Snackbar.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showTextOkDialog(context: Context?, message: String?, button: String?, callback: DialogCallback) {
        // No title and no cancel button, but a back press still reaches onCancel through the
        // cancel listener.
        showTitleTextDialog(context, null, message, button, null, callback)
    }

    @JvmStatic
    fun showTextOkCancelDialog(context: Context?, message: String?, ok: String?, cancel: String?, callback: DialogCallback) {
        showTitleTextDialog(context, null, message, ok, cancel, callback)
    }

    /** A null cancel text leaves the dialog with its OK button alone. */
    @JvmStatic
    fun showTitleTextDialog(context: Context?, title: String?, message: String?, ok: String?, cancel: String?, callback: DialogCallback) {
        if (context == null) return
        // The negative button and a cancel by back press or outside touch both end in onCancel, so
        // a caller cannot tell them apart.
        val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok ?: context.getString(android.R.string.ok)) { _, _ -> callback.onOk() }
                .setOnCancelListener { callback.onCancel() }
        if (cancel != null) {
            builder.setNegativeButton(cancel) { _, _ -> callback.onCancel() }
        }
        builder.show()
    }

    @JvmStatic
    fun showEditDialog(activity: Activity?, title: String?, hint: String?, positive: String?, negative: String?, callback: DialogCallback) {
        if (activity == null) return
        // Starts empty with only a hint, as plain text input.
        showEditDialog(activity, title, null, hint, positive, negative, callback, InputType.TYPE_CLASS_TEXT, null)
    }

    @JvmStatic
    fun showEditDialogWithFilters(context: Context, title: String?, value: String?, positive: String?, negative: String?,
                                  callback: DialogCallback, inputType: Int, filters: Array<InputFilter>?) {
        // Pre-filled with value and no hint; the filters, such as a LatinInputFilter, decide which
        // typed characters are kept.
        showEditDialog(context, title, value, null, positive, negative, callback, inputType, filters)
    }

    /**
     * The OK button closes the dialog only when validateText accepts the text; it then hands the text to
     * onOkWithText and calls onOk.
     */
    private fun showEditDialog(context: Context, title: String?, value: String?, hint: String?, positive: String?, negative: String?,
                               callback: DialogCallback, inputType: Int, filters: Array<InputFilter>?) {
        val editText = EditText(context)
        editText.inputType = inputType
        // Setting filters replaces whatever filters the EditText had before.
        if (filters != null) editText.filters = filters
        editText.hint = hint
        editText.setText(value)
        val dialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(positive ?: context.getString(android.R.string.ok), null)
                .setNegativeButton(negative ?: context.getString(android.R.string.cancel)) { _, _ -> callback.onCancel() }
                .setOnCancelListener { callback.onCancel() }
                .create()
        // getButton gives the button only after the dialog is shown, so the click handler is
        // installed in the show listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = editText.text.toString()
                if (callback.validateText(text)) {
                    // dismiss does not fire the cancel listener, so an accepted text never also
                    // triggers onCancel.
                    dialog.dismiss()
                    callback.onOkWithText(text)
                    callback.onOk()
                }
            }
        }
        dialog.show()
    }

    /**
     * Succeeds at once while no admin password is in use; otherwise asks for it. The right password
     * succeeds; a wrong one shows an error and fails, as does cancelling.
     */
    @JvmStatic
    fun checkAdminPassword(activity: Activity?, callback: AppUtils.DualCallback) = checkAdminPassword(activity as Context?, callback)

    private fun checkAdminPassword(activity: Context?, callback: AppUtils.DualCallback) {
        if (activity == null) return
        // Only the text "true", in any case, turns the check on; a missing or other value lets the
        // caller through at once.
        if (!SettingsStore.getSetting(activity, "use_admin_password").toBoolean()) {
            callback.onSuccess()
            return
        }
        showEditDialog(activity, activity.getString(R.string.enter_admin_password), null, null, null, null, object : DialogCallback {
            override fun onOkWithText(text: String) {
                // A plain string compare with the stored setting. The dialog has already closed,
                // because validateText keeps its default of true.
                if (text == SettingsStore.getSetting(activity, "admin_password")) {
                    callback.onSuccess()
                } else {
                    showToastResource(activity, R.string.incorrect_password)
                    callback.onFailure()
                }
            }

            // Both the cancel button and a back press count as a failed check.
            override fun onCancel() = callback.onFailure()
        }, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, null)
    }

    /** As checkAdminPassword, with only the success reported. */
    @JvmStatic
    fun checkAdminPasswordSimple(context: Context?, callback: AppUtils.DoneCallback) {
        // A wrong password or a cancel reaches the caller as silence, since failures are dropped.
        checkAdminPassword(context, object : AppUtils.DualCallback {
            override fun onSuccess() = callback.onDone()
            override fun onFailure() {}
        })
    }
}
