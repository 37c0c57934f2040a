/*
 * Shows the debug logging screen: a switch that turns debug mode on and off, an item that sends
 * the logs by email, and an item that deletes the log files after confirmation. The switch is
 * bound to the enable_debug_mode setting, which the clear-logs action reads again afterwards so
 * logging returns to the stored mode.
 */
package com.jalberix.wiatag.ui.settings.admin

import com.gammagps.gammatag.R
import com.jalberix.wiatag.App
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore
import java.io.File

class DebugModeMenu : BaseSettingsController() {
    override fun getTitle(): String? {
        return resources?.getString(R.string.debug_mode)
    }

    /**
     * The switch gets its summary as a lambda rather than a fixed string, and its change handler
     * as a second lambda.
     */
    override fun getItems(): ArrayList<SettingsItem> {
        return arrayListOf(TitleItem(resources?.getString(R.string.debug_mode)),
                TitleSummarySwitchItem(resources?.getString(R.string.debug_mode),
                        "enable_debug_mode",
                        {
                            // Only the last name of the logs directory path is shown, via
                            // File.name; the !! throws if getLogsDirectory returns null.
                            resources?.getString(R.string.store_log_files,
                                    File(AppUtils.getLogsDirectory(activity)!!).name)
                        },
                        {
                            // it is the switch's new state; enabling needs the activity, while
                            // disabling takes no argument.
                            if (it) App.enableDebugMode(activity)
                            else App.disableDebugMode()
                        }),
                TitleSummaryIconItem(resources?.getString(R.string.send_logs),
                        callback = {
                            AppUtils.sendLogsByEmail(activity)
                        },
                        summary = resources?.getString(R.string.send_logs_to_developers)),
                TitleSummaryIconItem(resources?.getString(R.string.clear_logs),
                        callback = {
                            UiMessages.showTextOkCancelDialog(activity,
                                    resources?.getString(R.string.delete_logs_files_confirmation),
                                    resources?.getString(R.string.delete),
                                    resources?.getString(R.string.cancel), object : UiMessages.DialogCallback {
                                // Only onOk is overridden, so the logs are deleted only when the
                                // user confirms.
                                override fun onOk() {
                                    // deleteLogs is given true here, while the full reset in
                                    // SettingsMenu passes false.
                                    AppUtils.deleteLogs(activity, true)
                                    // Restore logging according to the saved debug mode setting
                                    if (SettingsStore.getSetting(activity,
                                                    "enable_debug_mode").toBoolean()) {
                                        App.enableDebugMode(activity)
                                    } else {
                                        App.disableDebugMode()
                                    }
                                }
                            })
                        },
                        summary = resources?.getString(R.string.delete_logs_files)))
    }
}
