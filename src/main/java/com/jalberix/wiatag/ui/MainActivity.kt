package com.jalberix.wiatag.ui

import android.app.PendingIntent
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.FrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.jalberix.wiatag.NfcActivity
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.PushRegistry
import com.jalberix.wiatag.util.prefs.SettingsStore
import com.jalberix.wiatag.ui.dashboard.HomeController
import com.jalberix.wiatag.ui.chat.ChatController
import com.jalberix.wiatag.ui.login.DeepLinkController
import com.jalberix.wiatag.ui.login.ModeSelectController
import com.jalberix.wiatag.ui.login.QrLoginController
import com.jalberix.wiatag.widgets.WidgetActivity

/**
 * A single activity hosts a Conductor router in a full-screen FrameLayout.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var router: Router
    private lateinit var nfcPendingIntent: PendingIntent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Used for NFC foreground dispatch in onResume. SINGLE_TOP delivers each tag to
        // NfcActivity.
        nfcPendingIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, NfcActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0)

        val frameLayout = FrameLayout(this)
        frameLayout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        setContentView(frameLayout)
        // attachRouter restores controllers from savedInstanceState, so a root is chosen only when
        // none was restored.
        router = Conductor.attachRouter(this, frameLayout, savedInstanceState)

        if (!router.hasRootController()) {
            // A VIEW intent whose data contains "wiatag" opens the deep link screen, ahead of any
            // stored unit check.
            if (intent != null && intent.action == Intent.ACTION_VIEW && intent.dataString != null && intent.dataString!!.contains("wiatag")) {
                router.setRoot(RouterTransaction.with(DeepLinkController()))
            } else if (SettingsStore.getSetting(this, "unit_id").isNotEmpty()) {
                // A user_mode of -1 goes to ModeSelectController.loadSettingsAsync instead of the
                // home screen.
                if (SettingsStore.getSetting(this, "user_mode").toInt() != -1) {
                    router.setRoot(RouterTransaction.with(HomeController()))
                } else {
                    ModeSelectController.loadSettingsAsync(this, router)
                }
            } else {
                // With no stored unit_id, setup starts at QR scanning.
                router.setRoot(RouterTransaction.with(QrLoginController()))
            }
        }

        this.registerForPush()

        if (SettingsStore.getSetting(this, "enable_remote_control").toBoolean()
                || SettingsStore.getSetting(this, "KEY_CHAT_IS_ENABLED").toBoolean()) {
            val intent = Intent("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK")
            // The two lifecycle broadcasts differ only in this extra: -2 here and -3 in onDestroy.
            intent.putExtra("schedule_timeout_extra", -2L)
            sendBroadcast(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (SettingsStore.getSetting(this, "enable_remote_control").toBoolean()
                || SettingsStore.getSetting(this, "KEY_CHAT_IS_ENABLED").toBoolean()) {
            val intent = Intent("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK")
            intent.putExtra("schedule_timeout_extra", -3L)
            sendBroadcast(intent)
        }
    }

    private fun registerForPush() {
        if (AppUtils.isGooglePlayServicesAvailable(this)) {
            val registrationId = PushRegistry.getRegistrationId(applicationContext)
            // A refresh runs when no ID is stored or the stored one is not current. Without Play
            // Services nothing runs.
            if (registrationId.isEmpty() || !PushRegistry.isRegistrationCurrent(applicationContext)) {
                PushRegistry.refreshRegistrationAsync(applicationContext)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val nfcAdapter = AppUtils.getNfcAdapter(this)
        val state = SettingsStore.getSetting(this, "nfc_state").toBoolean()

        // Foreground dispatch runs, and NfcActivity is enabled, only with an adapter that is on
        // and nfc_state true. Otherwise NfcActivity is disabled.
        if (nfcAdapter != null && nfcAdapter.isEnabled && state) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null)
            AppUtils.setComponentEnabled(this, NfcActivity::class.java, true)
        } else {
            AppUtils.setComponentEnabled(this, NfcActivity::class.java, false)
        }
        // The activity intent is read again on every resume. Handled extras are cleared so the
        // same action does not repeat.
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        val nfcAdapter = AppUtils.getNfcAdapter(this)
        if (nfcAdapter != null) {
            // Foreground dispatch is valid only while resumed, so it is turned off here.
            nfcAdapter.disableForegroundDispatch(this)
        }
    }

    fun popBackStack(view: View) {
        AppUtils.hideKeyboard(this)
        onBackPressed()
    }

    override fun onBackPressed() {
        // The router handles back first. The activity default runs only when the router has
        // nothing to pop.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any handled configuration change restarts the activity without saved state, so the root
        // is chosen again.
        finish()
        startActivity(Intent(this, MainActivity::class.java))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.getIntExtra("root_controller_extra", -1) != -1) {
            // Reset to -1 so a later call with this intent does not push the chat a second time.
            intent.putExtra("root_controller_extra", -1)
            router.pushController(RouterTransaction.with(ChatController()))
        } else if (intent.getIntExtra("WIDGET_ACTION_EXTRA", -1) != -1) {
            var rootController: Controller? = null
            // Actions 1–4 open WidgetActivity and 5–6 open HomeController, each passing the action
            // in KEY_CONTROLLER_ACTION. Any other value keeps the current root.
            when (intent.getIntExtra("WIDGET_ACTION_EXTRA", -1)) {
                1 -> {
                    rootController = WidgetActivity()
                    rootController.args.putInt("KEY_CONTROLLER_ACTION", 1)
                }
                2 -> {
                    rootController = WidgetActivity()
                    rootController.args.putInt("KEY_CONTROLLER_ACTION", 2)
                }
                3 -> {
                    rootController = WidgetActivity()
                    rootController.args.putInt("KEY_CONTROLLER_ACTION", 3)
                }
                4 -> {
                    rootController = WidgetActivity()
                    rootController.args.putInt("KEY_CONTROLLER_ACTION", 4)
                }
                5 -> {
                    rootController = HomeController()
                    rootController.args.putInt("KEY_CONTROLLER_ACTION", 5)
                }
                6 -> {
                    rootController = HomeController()
                    rootController.args.putInt("KEY_CONTROLLER_ACTION", 6)
                }
            }
            // The widget action is removed from the activity's own intent
            this.intent.removeExtra("WIDGET_ACTION_EXTRA")
            if (rootController != null) {
                router.setRoot(RouterTransaction.with(rootController))
            }
        }
    }
}
