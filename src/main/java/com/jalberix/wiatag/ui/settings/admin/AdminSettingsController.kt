/*
 * Builds the admin-password settings screen. The list holds a switch stored under
 * "use_admin_password", then a password field, an access-mode list and a service turn-off switch.
 * The last three are enabled only while that stored flag reads true. Turning the switch off clears
 * the stored password and refreshes the adapter. Back navigation is refused, with a toast, while
 * the flag is on but no password is stored.
 */
package com.jalberix.wiatag.ui.settings.admin

import android.content.Context
import android.text.InputType
import android.text.TextUtils
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryEditTextItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconListItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore

class AdminSettingsController : BaseSettingsController() {

    /**
     * Kept as a field, like the two below, so its enabledCheck can be attached after construction
     * and it can be placed in the returned list.
     */
    private lateinit var adminPassword: TitleSummaryEditTextItem

    private lateinit var adminAccess: TitleSummaryIconListItem

    private lateinit var canTurnOffService: TitleSummarySwitchItem

    override fun getTitle() = resources?.getString(R.string.admin_password)

    override fun getItems(): ArrayList<SettingsItem> {
        // The three fields are reassigned on every call; the base controller calls this from
        // onCreateView, so each new view gets fresh item instances.
        adminPassword = TitleSummaryEditTextItem(
            title = resources?.getString(R.string.admin_password),
            preferenceKey = "admin_password",
            summaryProvider = PasswordPromptProvider,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        )

        // Four choices in this fixed order; a missing resources object turns each label into an
        // empty string, so the list length stays four.
        adminAccess = TitleSummaryIconListItem(
            title = resources?.getString(R.string.user_modes_access),
            values = listOf(
                resources?.getString(R.string.access_user_modes_view) ?: "",
                resources?.getString(R.string.access_user_modes_choose) ?: "",
                resources?.getString(R.string.access_user_modes_edit) ?: "",
                resources?.getString(R.string.access_user_modes_full_control) ?: ""
            ),
            preferenceKey = "key_admin_access"
        )

        canTurnOffService = TitleSummarySwitchItem(
            title = resources?.getString(R.string.admin_can_turn_off_service),
            preferenceKey = "can_turn_off_service"
        )

        // Each check reads SettingsStore on every invocation instead of caching the flag, so the
        // items follow the switch after the adapter refreshes.
        adminPassword.enabledCheck = AdminPasswordEnabledCheck()
        adminAccess.enabledCheck = AccessEnabledCheck()
        canTurnOffService.enabledCheck = TurnOffEnabledCheck()

        // The "use_admin_password" switch is not kept as a field and gets no enabledCheck, so it
        // stays usable while the three dependent items are disabled.
        return arrayListOf(
            TitleItem(title = resources?.getString(R.string.admin_password)),
            TitleSummarySwitchItem(
                title = resources?.getString(R.string.admin_password),
                preferenceKey = "use_admin_password",
                updateCallback = PasswordToggleListener()
            ),
            adminPassword,
            adminAccess,
            canTurnOffService
        )
    }

    override fun handleBack(): Boolean {
        // toBoolean treats only "true" (any case) as on, so any other stored text counts as
        // password off and lets the user leave.
        if (SettingsStore.getSetting(activity, "use_admin_password").toBoolean() &&
            TextUtils.isEmpty(SettingsStore.getSetting(activity, "admin_password"))) {
            UiMessages.showToastText(activity, resources?.getString(R.string.enter_admin_password))
            // Returning true consumes the back press, so the screen stays open and the base save
            // and validation steps are skipped.
            return true
        }

        return super.handleBack()
    }

    /**
     * Stateless summary text, resolved from whatever context the item passes at call time.
     */
    private object PasswordPromptProvider: (Context) -> String {
        override fun invoke(context: Context): String {
            return context.getString(R.string.password_to_access_configuration)
        }
    }

    private inner class PasswordToggleListener: (Boolean) -> Unit {

        override fun invoke(enabled: Boolean) {
            onAdminPasswordToggled(enabled)
        }

        private fun onAdminPasswordToggled(enabled: Boolean) {
            // Clearing the password on disable means a later re-enable starts empty, so handleBack
            // demands a new password before the user can leave.
            if (!enabled) {
                SettingsStore.setSetting(activity, "admin_password", "")
            }

            // adapter is null until the base view has been created; the safe call then skips the
            // refresh.
            adapter?.refreshItems()
        }
    }

    /**
     * Same rule as AccessEnabledCheck and TurnOffEnabledCheck: the item is enabled only while
     * "use_admin_password" reads true.
     */
    private inner class AdminPasswordEnabledCheck: () -> Boolean {

        override fun invoke(): Boolean {
            return isUseAdminPasswordEnabled()
        }

        private fun isUseAdminPasswordEnabled(): Boolean {
            return SettingsStore.getSetting(activity, "use_admin_password").toBoolean()
        }
    }

    private inner class AccessEnabledCheck: () -> Boolean {

        override fun invoke(): Boolean {
            return isUseAdminPasswordEnabled()
        }

        private fun isUseAdminPasswordEnabled(): Boolean {
            return SettingsStore.getSetting(activity, "use_admin_password").toBoolean()
        }
    }

    private inner class TurnOffEnabledCheck: () -> Boolean {

        override fun invoke(): Boolean {
            return isUseAdminPasswordEnabled()
        }

        private fun isUseAdminPasswordEnabled(): Boolean {
            return SettingsStore.getSetting(activity, "use_admin_password").toBoolean()
        }
    }
}
