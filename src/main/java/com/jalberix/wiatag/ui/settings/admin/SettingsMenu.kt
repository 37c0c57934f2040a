/*
 * Builds the top-level admin settings screen as a flat list of section titles and items, grouped
 * into connection, extensions and admin sections. Most items push a sub-screen controller onto the
 * router through createTransaction, while the chat switch reports its new state to the server at
 * once. Summaries such as the server address and the on/off labels are read from SettingsStore
 * when the list is built. The two destructive items, clearing the black box and resetting
 * everything, ask for confirmation first and do their work only after LocationDatabase reports
 * that its locations were cleared.
 */
package com.jalberix.wiatag.ui.settings.admin

import android.content.Intent
import com.gammagps.gammatag.R
import com.jalberix.wiatag.App
import com.jalberix.wiatag.Constants
import com.jalberix.wiatag.ReceiverRegistrar
import com.jalberix.wiatag.core.connection.ServerReporter
import com.jalberix.wiatag.core.lbs.Packet.RemoteControlPacketBuilder
import com.jalberix.wiatag.core.storage.LocationDatabase
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.AnalyticsHelper
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.PushRegistry
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore

class SettingsMenu : BaseSettingsController() {

    /**
     * Unlike the other lookups in this class, which use ?. and fall back to null, this one asserts
     * that resources is present, so it throws while resources is null.
     */
    override fun getTitle(): String {
        return resources!!.getString(R.string.global_settings)
    }

    /**
     * The list is built fresh on each call, so every summary reflects the stored settings at that
     * moment; the server entry, for example, joins server_host and server_port with a colon, as in
     * host:port. The chat switch is bound to KEY_CHAT_IS_ENABLED and, on change, sends the server
     * the stored enable_remote_control flag paired with the new chat flag, then logs an analytics
     * event named Chat enabled or Chat disabled.
     */
    override fun getItems(): ArrayList<SettingsItem> {
        // The chat report's identifier is the push registration ID when Google Play Services is
        // available, otherwise the default ID that RemoteControlPacketBuilder returns for
        // Constants.keyFirst, which is also passed as the final argument.
        return arrayListOf(
                TitleItem(resources?.getString(R.string.connection_settings)),
                TitleSummaryIconItem(resources?.getString(R.string.server),
                        R.drawable.ic_settings_server, { router.pushController(createTransaction(ServerSettings())) },
                        SettingsStore.getSetting(activity,
                                "server_host") + ":" + SettingsStore.getSetting(
                                activity, "server_port")),
                TitleSummaryIconItem(resources?.getString(R.string.unit_properties),
                        R.drawable.ic_settings_unit_props,
                        {
                            // This transaction carries UnitSettingsScreen.TAG, so the pushed
                            // controller can later be looked up in the router by that tag; the
                            // other pushes here are untagged.
                            router.pushController(createTransaction(UnitSettingsScreen())
                                    .tag(UnitSettingsScreen.TAG))
                        }),
                TitleItem(resources?.getString(R.string.extensions_settings)),
                TitleSummarySwitchItem(resources?.getString(R.string.chat_settings),
                        "KEY_CHAT_IS_ENABLED",
                        updateCallback = {
                            // Report the new chat state to the server together with the remote control state
                            ServerReporter.sendRemoteControlState(
                                    activity,
                                    SettingsStore.getSetting(activity,
                                            "enable_remote_control").toBoolean(),
                                    it,
                                    AppUtils.buildConnectionConfig(activity),
                                    if (AppUtils.isGooglePlayServicesAvailable(activity))
                                        PushRegistry.getRegistrationId(activity)
                                    else
                                        RemoteControlPacketBuilder.defaultId(Constants.keyFirst),
                                    null,
                                    Constants.keyFirst)
                            AnalyticsHelper.logCustomEvent("Chat ${if (it) "enabled" else "disabled"}")
                        },
                        icon = R.drawable.ic_settings_chat),

                TitleItem(resources?.getString(R.string.admin_setting)),

                TitleSummaryIconItem(resources?.getString(R.string.admin_password),
                        R.drawable.ic_settings_admin_password,
                        callback = {
                            router.pushController(createTransaction(AdminSettingsController()))
                        },
                        summary = resources?.getString(
                                if (SettingsStore.getSetting(activity,
                                                "use_admin_password").toBoolean())
                                    R.string.on
                                else
                                    R.string.off)),

                TitleSummaryIconItem(resources?.getString(R.string.custom_statuses),
                        R.drawable.ic_settings_custom_statuses,
                        callback = {
                            router.pushController(createTransaction(CustomStatusesMenu()))
                        },
                        summary = resources?.getString(R.string.configure_custom_statuses)),

                TitleSummaryIconItem(resources?.getString(R.string.debug_mode),
                        R.drawable.ic_settings_debug_mode,
                        callback = {
                            router.pushController(createTransaction(DebugModeMenu()))
                        },
                        summary = resources?.getString(
                                if (SettingsStore.getSetting(activity,
                                                "enable_debug_mode").toBoolean())
                                    R.string.on
                                else
                                    R.string.off)),

                TitleSummaryIconItem(resources?.getString(R.string.remote_control),
                        R.drawable.ic_settings_remote_control,
                        callback = {
                            router.pushController(createTransaction(RemoteControlSettings()))
                        },
                        summary = resources?.getString(if (SettingsStore.getSetting(
                                        activity,
                                        "enable_remote_control").toBoolean())
                            R.string.on
                        else
                            R.string.off)),

                TitleSummaryIconItem(resources?.getString(R.string.clear_black_box),
                        R.drawable.ic_settings_clear_black_box,
                        {
                            // Only onOk is overridden, so no action here is tied to cancelling the
                            // dialog.
                            UiMessages.showTextOkCancelDialog(activity,
                                    resources?.getString(R.string.clear_black_box_confirmation),
                                    resources?.getString(R.string.clear),
                                    resources?.getString(R.string.cancel),
                                    object : UiMessages.DialogCallback {
                                        override fun onOk() {
                                            // Clearing reports back through ClearCallback rather
                                            // than by return, so the toast waits until the
                                            // locations are gone.
                                            LocationDatabase.getInstance(activity)
                                                    .clearLocations(object : LocationDatabase.ClearCallback {
                                                        override fun onCleared() {
                                                            UiMessages.showToastText(activity,
                                                                    resources?.getString(R.string.black_box_was_cleared))
                                                        }
                                                    })
                                        }
                                    })
                        },
                        summary = resources
                                ?.getString(R.string.delete_all_messages_from_black_box)),

                TitleSummaryIconItem(resources?.getString(R.string.reset_noun),
                        R.drawable.ic_settings_reset,
                        {
                            // After confirmation the reset clears the black box, wipes app data,
                            // settings and logs, closes the current activity and opens
                            // MainActivity afresh.
                            UiMessages.showTextOkCancelDialog(activity,
                                    resources?.getString(R.string.reset_all_settings_confirmation),
                                    resources?.getString(R.string.reset_verb),
                                    resources?.getString(R.string.cancel),
                                    object : UiMessages.DialogCallback {
                                        override fun onOk() {
                                            // Every later reset step sits inside onCleared, so
                                            // none of them runs until the location store has
                                            // finished clearing.
                                            LocationDatabase.getInstance(activity)
                                                    .clearLocations(object : LocationDatabase.ClearCallback {
                                                        override fun onCleared() {
                                                            // Wipe app data and settings, then start over from the main screen
                                                            App.clearAppData(activity)
                                                            // Settings are cleared after app data; from here on,
                                                            // getSetting reads see the cleared state.
                                                            SettingsStore.clearAllSettings(activity)
                                                            // The !! makes a null activity throw here, before
                                                            // logs are deleted or the activity is finished.
                                                            ReceiverRegistrar.reinstallPowerReceiver(activity!!)

                                                            // Logs are deleted after the settings wipe and
                                                            // before debug mode is applied again below.
                                                            AppUtils.deleteLogs(activity, false)

                                                            // finish() only schedules the activity to close, so
                                                            // activity is still usable for the settings read and
                                                            // the Intent built below.
                                                            activity?.finish()
                                                            // The flag is read after clearAllSettings, so
                                                            // logging follows whatever the cleared store yields
                                                            // for enable_debug_mode, in the same way
                                                            // DebugModeMenu restores it after deleting logs.
                                                            if (SettingsStore.getSetting(activity,
                                                                            "enable_debug_mode").toBoolean()) {
                                                                App.enableDebugMode(activity)
                                                            } else {
                                                                App.disableDebugMode()
                                                            }
                                                            val intent = Intent(activity,
                                                                    MainActivity::class.java)
                                                            // Opens MainActivity through the controller's own
                                                            // startActivity, so the app starts over while the
                                                            // old activity finishes.
                                                            startActivity(intent)
                                                        }
                                                    })
                                        }
                                    })
                        },
                        summary = resources?.getString(R.string.reset_all_settings)))
    }
}
