/*
 * Builds a settings list of the saved user modes and lets the user apply, edit, delete or add a
 * mode, with each action gated by an admin-access check that falls back to a password dialog.
 * getItems reloads the modes from SettingsStore into userModes and rebuilds userModeItems on every
 * call. Each row's handlers capture the row's index into that list. After a mode is applied or
 * deleted, the adapter is replaced with a fresh one built from getItems, so the screen shows the
 * stored state again. Applying a mode stores its index as the "user_mode" setting, then re-syncs
 * the schedule broadcast, the NFC activity component and the charging receiver.
 */
package com.jalberix.wiatag.ui.datacollection

import android.app.Activity
import android.os.Bundle
import com.gammagps.gammatag.R
import com.jalberix.wiatag.NfcActivity
import com.jalberix.wiatag.ReceiverRegistrar
import com.jalberix.wiatag.receivers.PowerConnectionReceiver
import com.jalberix.wiatag.ui.login.ModeSelectController
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.ui.items.SettingsAdapter
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummaryMenuItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.model.UserModeEntity
import com.jalberix.wiatag.util.prefs.SettingsStore

class UserModesScreen : BaseSettingsController() {
    /**
     * Cleared at the start of each getItems call so that repeated rebuilds do not stack duplicate
     * rows.
     */
    private val userModeItems = ArrayList<TitleSummaryMenuItem>()
    /**
     * Set by getItems before any row exists, so the delete callback can safely index into it; its
     * order matches the rows shown.
     */
    private lateinit var userModes: MutableList<UserModeEntity>

    override fun getTitle(): String? {
        return resources?.getString(R.string.user_modes)
    }

    override fun getItems(): ArrayList<SettingsItem> {
        val items: ArrayList<SettingsItem> = arrayListOf()
        val title = resources?.getString(R.string.user_modes)
        items.add(TitleItem(title))

        userModes = SettingsStore.getUserModes(activity).toMutableList()
        userModeItems.clear()

        // Handlers capture position rather than mode, so every action works by index against the
        // list as loaded when the rows were built.
        for ((position, mode) in userModes.withIndex()) {
            val clickMap = mutableMapOf<String, () -> Unit>(
                (resources?.getString(R.string.edit) ?: "Edit") to {
                    // If the access check passes, the mode opens at once; otherwise selectUserMode
                    // runs from the password dialog's onDone callback.
                    if (SettingsStore.isAdminAccessGranted(activity, 2))
                        selectUserMode(position)
                    else
                        UiMessages.checkAdminPasswordSimple(activity, object : AppUtils.DoneCallback {
                            override fun onDone() {
                                selectUserMode(position)
                            }
                        })
                }
            )
            // The currently active mode cannot be deleted
            val defaultModeIndex = SettingsStore.getSetting(activity, "user_mode").toInt()
            // For example, with "user_mode" stored as "1", the row at position 1 gets only Edit,
            // while the other rows get both Edit and Delete.
            if (defaultModeIndex != position) {
                clickMap[resources?.getString(R.string.delete) ?: "Delete"] = {
                    if (SettingsStore.isAdminAccessGranted(activity, 3))
                        confirmDeleteUserMode(position)
                    else
                        UiMessages.checkAdminPasswordSimple(activity, object : AppUtils.DoneCallback {
                            override fun onDone() {
                                confirmDeleteUserMode(position)
                            }
                        })
                }
            }
            userModeItems.add(
                TitleSummaryMenuItem(
                    title = mode.name,
                    menuItems = clickMap,
                    isSelected = { SettingsStore.getSetting(activity, "user_mode").toInt() == position },
                    callback = {
                        if (SettingsStore.isAdminAccessGranted(activity, 1))
                            applyUserMode(position)
                        else
                            UiMessages.checkAdminPasswordSimple(activity, object : AppUtils.DoneCallback {
                                override fun onDone() {
                                    applyUserMode(position)
                                }
                            })
                    })
            )
        }

        items.addAll(userModeItems)

        // The add-mode row always comes after all the mode rows.
        items.add(
            TitleSummaryIconItem(resources?.getString(R.string.add_mode), R.drawable.ic_settings_add_status,
                    {
                        if (SettingsStore.isAdminAccessGranted(activity, 3)) {
                            showAddUserModeScreen()
                        } else {
                            UiMessages.checkAdminPasswordSimple(activity, object : AppUtils.DoneCallback {
                                override fun onDone() {
                                    showAddUserModeScreen()
                                }
                            })
                        }
                    },
                    resources?.getString(R.string.custom_configuration_of_settings)
            )
        )
        return items
    }

    /**
     * Rebuilds the list from the stored modes each time the host activity starts, picking up modes
     * changed on other screens.
     */
    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
        adapter = SettingsAdapter(getItems())
        recyclerView?.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    private fun showAddUserModeScreen() {
        val modesController = ModeSelectController()
        modesController.setTargetController(this)
        router.pushController(createTransaction(modesController))
    }

    fun applyUserMode(index: Int) {
        // The new index is saved before the dependent components are updated from the settings.
        SettingsStore.setSetting(activity, "user_mode", index.toString())
        SettingsStore.clearCurrentUserMode()
        AppUtils.sendScheduleBroadcast(activity)
        AppUtils.setComponentEnabled(activity, NfcActivity::class.java, SettingsStore.getSetting(activity, "nfc_state").toBoolean())
        updateChargingReceiver()
        adapter = SettingsAdapter(getItems())
        recyclerView?.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    private fun updateChargingReceiver() {
        // Keeps the manifest component and the runtime registration in step with the setting.
        // Exceptions are printed and swallowed, so a failed register or unregister does not abort
        // applyUserMode.
        val enableCycle = SettingsStore.getSetting(activity, "work_while_charging").toBoolean()
        AppUtils.setComponentEnabled(activity, PowerConnectionReceiver::class.java, enableCycle)
        try {
            if (enableCycle)
                ReceiverRegistrar.registerPowerReceiver(activity!!)
            else
                ReceiverRegistrar.unregisterPowerReceiver(activity!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun selectUserMode(index: Int) {
        // Editing also applies the mode first, then opens SettingsItemsScreen with the index
        // passed under "user_mode_index_bundle".
        applyUserMode(index)
        val bundle = Bundle()
        bundle.putInt("user_mode_index_bundle", index)
        router.pushController(createTransaction(SettingsItemsScreen(bundle)))
    }

    private fun confirmDeleteUserMode(index: Int) {
        UiMessages.showTextOkCancelDialog(activity, resources?.getString(R.string.delete_user_mode_confirmation),
                resources?.getString(R.string.delete), resources?.getString(R.string.cancel), object : UiMessages.DialogCallback {
                    override fun onOk() {
                        // Removes by the index captured when the row was built. The whole list is
                        // then saved, and getItems reloads it, which renumbers the remaining rows.
                        userModes.removeAt(index)
                        SettingsStore.saveUserModes(activity, userModes)
                        adapter = SettingsAdapter(getItems())
                        recyclerView?.adapter = adapter
                        adapter?.notifyDataSetChanged()
                    }
                })
    }
}
