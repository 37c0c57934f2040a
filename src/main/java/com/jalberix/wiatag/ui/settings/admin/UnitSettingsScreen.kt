/*
 * Shows the unit's ID and password as editable rows, plus a row that pushes the account login
 * screen to bind the unit. Each edit row redraws only its own adapter position when updated. On
 * save, a changed ID is also handed to AppUtils.onUnitIdChanged together with the context. The
 * whole list is refreshed whenever the host activity starts.
 */
package com.jalberix.wiatag.ui.settings.admin

import android.app.Activity
import android.content.Context
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.login.AccountsLoginController
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryEditTextItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.AppUtils

class UnitSettingsScreen : BaseSettingsController() {

    private lateinit var idItem: TitleSummaryEditTextItem
    private lateinit var passwordItem: TitleSummaryEditTextItem

    companion object {
       val TAG: String = UnitSettingsScreen::class.java.name
    }

    override fun getTitle(): String? {
        return resources?.getString(R.string.unit_properties)
    }

    override fun getItems(): ArrayList<SettingsItem> {
        // The update callback finds this row by looking it up in the adapter's list. If the
        // adapter has no items list, it falls back to position 0, and if the adapter itself is
        // null nothing is redrawn.
        idItem = TitleSummaryEditTextItem(
            resources?.getString(R.string.unique_id),
            "unit_id", updateCallback = {
                // Redraw only the row of this item
                adapter?.refreshItem(
                    adapter?.items?.indexOf(idItem) ?: 0
                )
            },
            onSaveCallback = { context: Context, s: String ->
                AppUtils.onUnitIdChanged(context, s)
            }
        )
        // Unlike the ID row, validation here accepts any text, including an empty password.
        passwordItem = TitleSummaryEditTextItem(
            resources?.getString(R.string.password),
            "unit_password", updateCallback = {
                adapter?.refreshItem(
                    adapter?.items?.indexOf(passwordItem) ?: 0
                )
            },
            isValid = { true }
        )
        return arrayListOf(
            TitleItem(resources?.getString(R.string.unit_properties)),
            idItem,
            passwordItem,
                TitleSummaryIconItem(
                    resources?.getString(R.string.bind_unit),
                    R.drawable.ic_settings_bind_unit,
                    { router.pushController(createTransaction(AccountsLoginController()))},
                    summary = resources?.getString(R.string.bind_unit_description)
                )

        )
    }

    /**
     * Redraws every row each time the activity starts, so the list shows the currently stored
     * values.
     */
    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
        adapter?.refreshItems()
    }
}
