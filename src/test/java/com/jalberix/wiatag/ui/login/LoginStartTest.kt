/*
 * Checks what MainActivity does by itself rather than through a login form. That covers which
 * controller it opens from the stored unit and mode, login and config links arriving as
 * ACTION_VIEW intents, widget extras, NFC foreground dispatch, push registration, broadcasts over
 * its lifetime, and restarts on back and configuration change. A local tracking server knowing
 * unit1/pw1 is started before each test. The config-link tests add a config host, reached through
 * the JVM's http and https proxy properties with its certificate trusted. Those settings are
 * process-wide and must be undone in finally. A successful login ends with the activity finishing
 * and a new MainActivity started.
 */
package com.jalberix.wiatag.ui.login

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.nfc.NfcAdapter
import com.gammagps.gammatag.R
import com.jalberix.wiatag.NfcActivity
import com.jalberix.wiatag.QrReaderActivity
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.ui.dashboard.HomeController
import com.jalberix.wiatag.ui.login.LoginRig.launch
import com.jalberix.wiatag.ui.login.LoginRig.set
import com.jalberix.wiatag.ui.login.LoginRig.setting
import com.jalberix.wiatag.ui.login.LoginRig.top
import com.jalberix.wiatag.ui.login.LoginRig.waitFor
import com.jalberix.wiatag.ui.login.LoginRig.waitTop
import com.jalberix.wiatag.widgets.WidgetActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId
import com.jalberix.wiatag.util.PushRegistry
import standin.ConfigLinkServer
import standin.TrackingServer
import javax.net.ssl.HttpsURLConnection

/** MainActivity's own jobs: the first screen, widget and chat intents, NFC dispatch, lifetime broadcasts, back. */
@RunWith(RobolectricTestRunner::class)
class LoginStartTest {
    /**
     * Started for each test through LoginRig, which also points the app at it.
     */
    private lateinit var server: TrackingServer

    @Before
    fun setUp() {
        server = LoginRig.startServer()
    }

    @After
    fun tearDown() = LoginRig.stop(server)

    @Test
    fun firstScreenFollowsTheStoredUnitAndMode() {
        // With nothing stored, the first screen is the login-method choice, whose shown texts are
        // its three buttons.
        val choice = launch().get()
        val login = waitTop(choice, QrLoginController::class.java)
        assertEquals(listOf("Log in with an account", "Log in with a unit ID", "Scan a QR code"), LoginRig.texts(login.view!!))

        set("unit_id", "unit1")
        // Each launch is a new activity reading the settings as they are at that moment. A unit
        // alone opens the mode choice; a unit plus a mode opens HomeController.
        waitTop(launch().get(), ModeSelectController::class.java)

        set("user_mode", "0")
        waitTop(launch().get(), HomeController::class.java)
    }

    @Test
    fun loginLinkLogsInAndRestarts() {
        // A complete link with mode=2. DeepLinkController does the login, after which the settings
        // hold the link's unit, port and password, user_mode 0, and one stored mode named Child.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("wiatag://login?host=127.0.0.1&port=${server.port}&uid=unit1&password=pw1&mode=2"))
        val activity = launch(link).get()
        assertTrue(top(activity) is DeepLinkController)
        waitFor("restart") { activity.isFinishing }
        assertEquals("unit1", setting("unit_id"))
        assertEquals(server.port.toString(), setting("server_port"))
        assertEquals("pw1", setting("unit_password"))
        assertEquals("0", setting("user_mode"))
        assertEquals("Child", com.jalberix.wiatag.util.prefs.SettingsStore.getUserModes(LoginRig.app)[0].name)
        val next = shadowOf(LoginRig.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The restart starts MainActivity with exactly NEW_TASK and CLEAR_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }

    @Test
    fun loginLinkErrors() {
        // Without a uid the link is refused and the screen closes.
        var activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("wiatag://login?host=127.0.0.1&port=1"))).get()
        // Each refused link closes the activity, and the latest toast names the reason; a fresh
        // activity is launched for each case.
        waitFor("finish") { activity.isFinishing }
        assertEquals(LoginRig.app.getString(R.string.login_link_not_enough_params), ShadowToast.getTextOfLatestToast())
        // A mode out of 0..3
        activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("wiatag://login?host=127.0.0.1&port=1&uid=u&mode=4"))).get()
        waitFor("finish") { activity.isFinishing }
        assertEquals(LoginRig.app.getString(R.string.error_invalid_mode), ShadowToast.getTextOfLatestToast())
        // A wrong password: the server's answer, and the screen closes.
        activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("wiatag://login?host=127.0.0.1&port=${server.port}&uid=unit1&password=x"))).get()
        waitFor("finish") { activity.isFinishing }
        assertEquals(LoginRig.app.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast())
        // No refused link stores a unit.
        assertEquals("", setting("unit_id"))
    }

    @Test
    fun loginLinkAsksBeforeReplacingTheStoredUnit() {
        set("unit_id", "old")
        // Because "old" is already stored, the link asks in an AlertDialog before replacing it.
        // The positive button lets the login go on and then restart.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("wiatag://login?host=127.0.0.1&port=${server.port}&uid=unit1&password=pw1"))
        val activity = launch(link).get()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("login") { setting("unit_id") == "unit1" }
        waitFor("restart") { activity.isFinishing }
    }

    /** The config host stand-in with its configs, reached as the https (and http) proxy; its certificate trusted. */
    private fun configHost(vararg configs: Pair<String, String>): ConfigLinkServer {
        // Configs are put before the host starts. Every http and https request is then routed
        // through the host by the JVM proxy properties: http to its port, https to its
        // httpsProxyPort. The default SSL factory is swapped for one that trusts the host's
        // certificate.
        val host = ConfigLinkServer(0)
        configs.forEach { host.put(it.first, it.second) }
        listOf("http" to host.port, "https" to host.httpsProxyPort).forEach {
            System.setProperty("${it.first}.proxyHost", "127.0.0.1")
            System.setProperty("${it.first}.proxyPort", it.second.toString())
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(host.trustingSocketFactory())
        return host.start()
    }

    private fun closeConfigHost(host: ConfigLinkServer) {
        // Clears all four proxy properties, so later tests reach hosts directly.
        listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort").forEach { System.clearProperty(it) }
        // Puts back the factory captured in defaultTls when this test instance was built.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        host.close()
    }

    /**
     * Initialised when the instance is constructed, before any test replaces the factory, so
     * closeConfigHost can restore it.
     */
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * The config the host serves: the tracking server's port, unit1/pw1, mode 1, admin password
     * 4321 and remoteControl 1. The tests expect these in unit_id, unit_password, admin_password
     * with use_admin_password, and enable_remote_control.
     */
    private fun config(server: TrackingServer) =
        """{"host":"127.0.0.1","port":"${server.port}","uid":"unit1","pass":"pw1","mode":"1","adminPassword":"4321","remoteControl":"1"}"""
    /**
     * The message text of the latest dialog, or null when no dialog has been shown.
     */
    private fun dialogText() = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text

    @Test
    fun configLinkLogsInWithRemoteControl() {
        val configs = configHost("abc" to config(server), "portal" to "<html>Sign in to this network</html>")
        // try/finally, so the proxy and TLS settings never reach later tests, even when an
        // assertion fails.
        try {
            // A code the host doesn't know: the link lacks its parameters.
            launch(Intent(Intent.ACTION_VIEW, Uri.parse("http://go.wiatag.com/l/nope")))
            waitFor("dialog") { dialogText() == LoginRig.app.getString(R.string.login_link_not_enough_params) }
            // A page that is not a config, as a network's own sign-in page: the host was not reached.
            launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://go.wiatag.com/l/portal")))
            waitFor("dialog") { dialogText() == LoginRig.app.getString(R.string.no_network_connection) }
            // A code the host knows: the login finishes in the background and turns on remote
            // control.
            val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("http://go.wiatag.com/l/abc"))).get()
            waitFor("login") { setting("enable_remote_control") == "true" }
            assertEquals(listOf("unit1", "pw1", "4321", "true"), listOf("unit_id", "unit_password", "admin_password", "use_admin_password").map(::setting))
            // The config, with its passwords, is fetched over https alone, from http links too.
            assertEquals(listOf("https /l/nope", "https /l/portal", "https /l/abc"), configs.fetched)
            // Waits until the app has reported the unit's remote-control state to the tracking
            // server.
            waitFor("remote control state") { server.getRemoteState("unit1") != null }
            // The permissions, then background location, then the overlay screen; then the app starts again.
            com.jalberix.wiatag.TestSupport.grantRequest(activity, shadowOf(activity).nextStartedActivityForResult.intent)
            com.jalberix.wiatag.TestSupport.grantRequest(activity, shadowOf(activity).nextStartedActivityForResult.intent)
            // The third request is the overlay settings screen. A RESULT_OK from it finishes the
            // activity and starts MainActivity again.
            val overlay = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
            shadowOf(activity).receiveResult(overlay, android.app.Activity.RESULT_OK, null)
            assertTrue(activity.isFinishing)
            assertEquals(MainActivity::class.java.name, shadowOf(LoginRig.app).nextStartedActivity.component!!.className)
        } finally {
            closeConfigHost(configs)
        }
    }

    @Test
    fun configLinkOutlivesItsScreenAndGoesOnWithoutBackgroundLocation() {
        val configs = configHost("abc" to config(server))
        try {
            // The screen closed while the config is on its way: the answer is dropped.
            val fetches = mutableListOf<Runnable>()
            // AsyncTask work is queued instead of run, so the activity can be destroyed before the
            // fetch happens. Running the queued work afterwards and idling must not fail. The host
            // still sees exactly one fetch.
            ShadowPausedAsyncTask.overrideExecutor { fetches.add(it) }
            launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://go.wiatag.com/l/nope"))).pause().stop().destroy()
            fetches.forEach { it.run() }
            LoginRig.idle()
            assertEquals(listOf("https /l/nope"), configs.fetched)
            // Resets the executor, so the next launch's fetch runs normally.
            ShadowPausedAsyncTask.reset()

            val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://go.wiatag.com/l/abc"))).get()
            waitFor("login") { setting("enable_remote_control") == "true" }
            com.jalberix.wiatag.TestSupport.grantRequest(activity, shadowOf(activity).nextStartedActivityForResult.intent)
            // Background location denied: the overlay screen comes next, not the same question again.
            val background = shadowOf(activity).nextStartedActivityForResult.intent
            // A denial of ACCESS_BACKGROUND_LOCATION is delivered in the extras a permission
            // request result carries. The next request must then be the overlay screen.
            shadowOf(activity).receiveResult(background, android.app.Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
            assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)
        } finally {
            closeConfigHost(configs)
        }
    }

    /** Play Services on the device, which Robolectric lacks. */
    @Implements(GoogleApiAvailability::class)
    class PlayServicesPresent {
        @Implementation
        fun isGooglePlayServicesAvailable(context: android.content.Context): Int = ConnectionResult.SUCCESS
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class])
    fun pushRegistrationRefreshesWithPlayServices() {
        // The first launch obtains a token and stores it together with the app version that makes
        // it current.
        launch()
        waitFor("token") { PushRegistry.getRegistrationId(LoginRig.app).isNotEmpty() }
        assertTrue(PushRegistry.isRegistrationCurrent(LoginRig.app))
        // The token is the one that the push service issued.
        assertEquals(FirebaseInstanceId.getInstance().token, PushRegistry.getRegistrationId(LoginRig.app))
        // A token saved by another app version is asked for again and saved under this one.
        LoginRig.app.getSharedPreferences("push_registry_prefs", 0).edit().putString("registration_id", "old").putInt("app_version", -1).commit()
        launch()
        waitFor("current token") { PushRegistry.isRegistrationCurrent(LoginRig.app) }
        assertEquals(FirebaseInstanceId.getInstance().token, PushRegistry.getRegistrationId(LoginRig.app))
    }

    @Test
    fun widgetIntentSetsTheScreen() {
        set("unit_id", "unit1")
        set("user_mode", "0")
        // Camera and fine location are granted up front; the widget action is then expected to
        // start the QR reader at once.
        shadowOf(LoginRig.app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val intent = LoginRig.app.packageManager.getLaunchIntentForPackage(LoginRig.app.packageName)!!.putExtra("WIDGET_ACTION_EXTRA", 3)
        val activity = launch(intent).get()
        waitTop(activity, WidgetActivity::class.java)
        // The widget extra is removed from the activity's intent once WidgetActivity is on top.
        assertFalse(activity.intent.hasExtra("WIDGET_ACTION_EXTRA"))
        // Action 3 is the QR scan.
        assertEquals(QrReaderActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun nfcDispatchFollowsTheSetting() {
        // NFC hardware, the NFC feature and an enabled adapter are all faked so the activity can
        // use the adapter. nfc_state set to true turns dispatch on.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(LoginRig.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = NfcAdapter.getDefaultAdapter(LoginRig.app)
        shadowOf(adapter).setEnabled(true)
        set("nfc_state", "true")
        val controller = launch()
        val nfc = ComponentName(LoginRig.app, NfcActivity::class.java)
        // After resume with nfc_state true, foreground dispatch is enabled for this activity, and
        // the NfcActivity component is enabled.
        assertSame(controller.get(), shadowOf(adapter).enabledActivity)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, LoginRig.app.packageManager.getComponentEnabledSetting(nfc))
        // A tag reaches NfcActivity through the dispatch's intent and is sent to the server.
        listOf("unit_id" to "unit1", "unit_password" to "pw1", "server_host" to "127.0.0.1", "server_port" to "${server.port}").forEach { set(it.first, it.second) }
        // Unwraps the pending intent registered for dispatch to the intent it holds, and adds a
        // mock tag, as the system would deliver a scanned tag.
        val tagIntent = shadowOf(shadowOf(adapter).intent).savedIntent.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
        shadowOf(LoginRig.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // NfcActivity finishes straight away in onCreate; the record reaches the server later.
        assertTrue(Robolectric.buildActivity(NfcActivity::class.java, tagIntent).create().get().isFinishing)
        // Simulates a fix, then waits until the server holds a record for unit1 whose params
        // include nfc.
        val fix = android.location.Location("gps").apply { latitude = 53.9; longitude = 27.5; time = System.currentTimeMillis() }
        shadowOf(LoginRig.app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(fix)
        waitFor("tag sent") { server.getRecords("unit1").any { "nfc" in it.params } }
        // Pausing disables dispatch. With nfc_state then false, resuming disables the NfcActivity
        // component.
        controller.pause()
        assertSame(controller.get(), shadowOf(adapter).disabledActivity)
        set("nfc_state", "false")
        controller.resume()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, LoginRig.app.packageManager.getComponentEnabledSetting(nfc))
    }

    @Test
    fun lifetimeBroadcastsWithRemoteControl() {
        set("enable_remote_control", "true")
        // With remote control on, launching and then destroying the activity must broadcast
        // ACTION_SCHEDULE_NEXT_CHECK exactly twice. The timeout extras are -2 and then -3, in that
        // order.
        val controller = launch()
        controller.pause().stop().destroy()
        val sent = shadowOf(LoginRig.app).broadcastIntents.filter { it.action == "com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK" }
        assertEquals(listOf(-2L, -3L), sent.map { it.getLongExtra("schedule_timeout_extra", 0) })
    }

    @Test
    fun backPopsThenConfigurationChangeRestarts() {
        val activity = launch().get()
        // Opens the unit-id screen; tapping its header_left_button pops back to the login-method
        // choice.
        LoginRig.click(waitTop(activity, QrLoginController::class.java).view!!, R.id.unitIdButton)
        val unitId = waitTop(activity, UnitIdLoginController::class.java)
        LoginRig.click(unitId.view!!, R.id.header_left_button)
        waitTop(activity, QrLoginController::class.java)
        // A configuration change makes the activity finish and start MainActivity again.
        activity.onConfigurationChanged(Configuration())
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(LoginRig.app).nextStartedActivity.component!!.className)
    }
}
