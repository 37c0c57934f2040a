/*
 * Builds the actions settings list: a switch for each action kind, plus two dependent rows, a QR
 * confirmation switch and an SOS phone field. Each dependent row is enabled only while its parent
 * switch is stored as true. Turning the QR or SOS switch refreshes the adapter, so those rows
 * re-run their enabled checks. Editing the SOS phone first goes through a call-permission check; a
 * denied permission is requested, and a granted result marks the phone row for a forced update and
 * refreshes the list.
 */
package com.jalberix.wiatag.ui.datacollection

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.InputType
import android.util.Patterns
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryEditTextItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.prefs.SettingsStore

class ActionsSettingsScreen : BaseSettingsController() {

    /**
     * Held as fields because the permission result handler refers back to sosPhone; both are
     * reassigned on each getItems call.
     */
    private lateinit var qrConfirm: TitleSummarySwitchItem
    private lateinit var sosPhone: TitleSummaryEditTextItem

    /**
     * Ties the permission request made in ensureCallPermission to the result checked in
     * onRequestPermissionsResult.
     */
    private val callPermissionRequestCode = 95

    override fun getTitle(): String? {
        return resources?.getString(R.string.actions)
    }

    override fun getItems(): ArrayList<SettingsItem> {
        qrConfirm = TitleSummarySwitchItem(
            resources?.getString(R.string.send_qr_confirm),
            "disable_send_qr_confirm", summaryProvider = {
                resources?.getString(R.string.send_qr_confirm_summary)
            }

        )
        // The stored text converts to true only when it reads true in any letter case, and a
        // missing value gives false, so the row stays disabled until the QR switch is on.
        qrConfirm.enabledCheck = { SettingsStore.getSetting(activity, "enable_action_send_qr").toBoolean() }
        // An empty number passes validation so the SOS phone can be cleared; any other text must
        // match the platform phone pattern.
        sosPhone = TitleSummaryEditTextItem(
            resources?.getString(R.string.sos_phone),
            "key_action_send_sos_phone",
            isValid = { it.isEmpty() || Patterns.PHONE.matcher(it).matches() },
            inputType = InputType.TYPE_CLASS_PHONE,
            canEdit = { ensureCallPermission() }
        )
        sosPhone.enabledCheck = { SettingsStore.getSetting(activity, "enable_action_send_sos").toBoolean() }
        return arrayListOf(
                TitleItem(resources?.getString(R.string.actions)),
                TitleSummarySwitchItem(
                resources?.getString(R.string.send_qr),
                "enable_action_send_qr",
                updateCallback = {
                    adapter?.refreshItems()
                }
                ),
                qrConfirm,
                TitleSummarySwitchItem(
                    resources?.getString(R.string.send_photo),
                    "enable_action_send_photo"
                ),
                TitleSummarySwitchItem(
                    resources?.getString(R.string.send_position),
                    "enable_action_send_position"
                ),
                TitleSummarySwitchItem(
                    resources?.getString(R.string.send_sos),
                    "enable_action_send_sos",
                    updateCallback = {
                        adapter?.refreshItems()
                    }
                ),
                sosPhone
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both the request code and a non-empty grant array are checked, because a cancelled
        // permission dialog delivers empty results.
        if (requestCode == callPermissionRequestCode && grantResults.size > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sosPhone.forceUpdate = true
            adapter?.refreshItems()
        }
    }

    // The SOS phone may only be edited once the call permission is granted
    private fun ensureCallPermission(): Boolean {
        // Below API 23 the permission is granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity?.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Editing is refused while the request is pending; the outcome arrives later in
                // onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), callPermissionRequestCode)
                return false
            }
        }
        return true
    }
}
