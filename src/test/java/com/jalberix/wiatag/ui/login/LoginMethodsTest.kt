/*
 * Exercises the first screen's login paths under Robolectric, against a local tracking server that
 * knows unit1 with password pw1. The paths covered are a typed unit id and password, scanned text
 * returned from QrReaderActivity, a QR code decoded from a picture picked in the gallery, choosing
 * a user mode, and the help screen's links. Each test launches MainActivity through LoginRig and
 * asserts only once the expected controller is on top or the expected toast has shown, so the
 * server round trips have finished. Failed attempts are checked to leave unit_id empty and the
 * same screen on top.
 */
package com.jalberix.wiatag.ui.login

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.gammagps.gammatag.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.qrcode.QRCodeWriter
import com.jalberix.wiatag.QrReaderActivity
import com.jalberix.wiatag.ui.HelpActivity
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.ui.dashboard.HomeController
import com.jalberix.wiatag.ui.login.LoginRig.app
import com.jalberix.wiatag.ui.login.LoginRig.click
import com.jalberix.wiatag.ui.login.LoginRig.launch
import com.jalberix.wiatag.ui.login.LoginRig.set
import com.jalberix.wiatag.ui.login.LoginRig.setting
import com.jalberix.wiatag.ui.login.LoginRig.top
import com.jalberix.wiatag.ui.login.LoginRig.type
import com.jalberix.wiatag.ui.login.LoginRig.waitFor
import com.jalberix.wiatag.ui.login.LoginRig.waitToast
import com.jalberix.wiatag.ui.login.LoginRig.waitTop
import com.jalberix.wiatag.util.prefs.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.TrackingServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The login methods of the first screen: unit id, QR (scanner and picture), mode choice, help. */
@RunWith(RobolectricTestRunner::class)
class LoginMethodsTest {
    /**
     * Started for each test. The error tests close it partway through to get the connection
     * failure.
     */
    private lateinit var server: TrackingServer
    /**
     * The extra under which the reader returns its text. scan() builds result intents with it, as
     * the reader would.
     */
    private val resultExtra = QrReaderActivity::class.java.name + ".extra_result"

    @Before
    fun setUp() {
        server = LoginRig.startServer()
    }

    @After
    fun tearDown() = LoginRig.stop(server)

    /**
     * Returns the activity together with the unit-id screen's view, reached through unitIdButton
     * on the login-method choice.
     */
    private fun unitIdScreen(): Pair<MainActivity, View> {
        val activity = launch().get()
        click(waitTop(activity, QrLoginController::class.java).view!!, R.id.unitIdButton)
        return activity to waitTop(activity, UnitIdLoginController::class.java).view!!
    }

    /**
     * Sets both fields and taps sign in. The outcome arrives later, so callers then wait for a
     * screen or a toast.
     */
    private fun signIn(view: View, unit: String, password: String) {
        type(view, R.id.unitIdEditText, unit)
        type(view, R.id.passwordEditText, password)
        click(view, R.id.signInButton)
    }

    @Test
    fun unitIdLoginStoresTheUnit() {
        val (activity, view) = unitIdScreen()
        assertEquals("Unit ID", view.findViewById<TextView>(R.id.header_title).text)
        signIn(view, "unit1", "pw1")
        waitTop(activity, ModeSelectController::class.java)
        // After sign-in, the unit id and password are stored with the host and port of the server
        // that answered.
        assertEquals(listOf("unit1", "127.0.0.1", server.port.toString(), "pw1"),
            listOf("unit_id", "server_host", "server_port", "unit_password").map(::setting))
    }

    @Test
    fun unitIdLoginErrors() {
        val (activity, view) = unitIdScreen()
        // One failure after another, each with its own toast: empty id, unknown id, wrong
        // password, then the server closed. waitToast matches the latest toast, which works here
        // because consecutive expected texts differ.
        signIn(view, "", "pw1")
        waitToast(R.string.please_fill_all_required_fields)
        signIn(view, "nobody", "pw1")
        waitToast(R.string.invalid_unique_id)
        signIn(view, "unit1", "wrong")
        waitToast(R.string.incorrect_password)
        // With the server closed, the last attempt, otherwise valid, can only fail to connect.
        server.close()
        signIn(view, "unit1", "pw1")
        waitToast(R.string.failed_to_connect)
        assertEquals("", setting("unit_id"))
        assertTrue(top(activity) is UnitIdLoginController)
    }

    /** Taps the QR button and hands the text back as the reader's result. */
    private fun scan(activity: MainActivity, text: String) {
        click(top(activity)!!.view!!, R.id.qrcodeButton)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QrReaderActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(resultExtra, text))
    }

    @Test
    fun qrLoginWithScannedText() {
        val activity = launch().get()
        waitTop(activity, QrLoginController::class.java)
        click(top(activity)!!.view!!, R.id.qrcodeButton)
        // The camera and storage are asked for first.
        assertEquals(94, shadowOf(activity).nextStartedActivityForResult.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        click(top(activity)!!.view!!, R.id.qrcodeButton)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The reader is built from the very intent MainActivity started, so it runs with whatever
        // extras the login passed.
        val reader = Robolectric.buildActivity(QrReaderActivity::class.java, request.intent).setup().get()
        // The text carries host, port, uid, password and mode=1. Afterwards the first stored mode
        // is named Agent and user_mode is 0.
        reader.handleResult(Result("host=127.0.0.1&port=${server.port}&uid=unit1&password=pw1&mode=1", null, null, BarcodeFormat.QR_CODE))
        assertTrue(reader.isFinishing)
        // Hands the reader's own result code and intent back to MainActivity, as the system would
        // when the reader finishes.
        shadowOf(activity).receiveResult(request.intent, shadowOf(reader).resultCode, shadowOf(reader).resultIntent)
        // A code that carries a mode goes straight to HomeController, with no mode choice.
        waitTop(activity, HomeController::class.java)
        assertEquals("unit1", setting("unit_id"))
        assertEquals("pw1", setting("unit_password"))
        assertEquals("0", setting("user_mode"))
        assertEquals("Agent", SettingsStore.getUserModes(app)[0].name)
    }

    @Test
    fun qrLoginErrors() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = launch().get()
        waitTop(activity, QrLoginController::class.java)
        // Bad codes, each with its own toast: no uid, mode -1, a port that is not a number, an
        // unknown uid (a login-link prefix is accepted too), a wrong password, then a closed
        // server.
        scan(activity, "host=127.0.0.1&port=${server.port}")
        waitToast(R.string.login_link_not_enough_params)
        scan(activity, "host=127.0.0.1&port=${server.port}&uid=unit1&mode=-1")
        waitToast(R.string.error_invalid_mode)
        scan(activity, "host=127.0.0.1&port=x${server.port}&uid=unit1")
        waitToast(R.string.error_invalid_server_address)
        scan(activity, "wiatag://login?host=127.0.0.1&port=${server.port}&uid=nobody")
        waitToast(R.string.invalid_unique_id)
        scan(activity, "host=127.0.0.1&port=${server.port}&uid=unit1&password=x")
        waitToast(R.string.incorrect_password)
        server.close()
        scan(activity, "host=127.0.0.1&port=${server.port}&uid=unit1&password=pw1")
        waitToast(R.string.failed_to_connect)
        assertEquals("", setting("unit_id"))
        // None of the failures stores a unit or leaves the QR screen.
        assertTrue(top(activity) is QrLoginController)
        // A scanned config link is opened as the same link from a browser.
        scan(activity, "http://go.wiatag.com/l/abc")
        // The relaunch is posted, so the looper must run before the started activity can be read.
        LoginRig.idle()
        val opened = shadowOf(activity).nextStartedActivity
        // The link is reopened as an ACTION_VIEW intent on MainActivity itself, with the scanned
        // URL as its data.
        assertEquals(Intent.ACTION_VIEW to "http://go.wiatag.com/l/abc", opened.action to opened.dataString)
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun qrReaderShowsTheCodeBeforeReturningIt() {
        set("disable_send_qr_confirm", "false")
        // With disable_send_qr_confirm set to false, the reader first shows the code on a
        // confirmation screen. It returns the code only after qr_code_submit is tapped.
        val reader = Robolectric.buildActivity(QrReaderActivity::class.java).setup().get()
        reader.handleResult(Result("uid=7", null, null, BarcodeFormat.QR_CODE))
        assertEquals("Code scanned", reader.findViewById<TextView>(R.id.header_title).text)
        assertEquals("uid=7", reader.findViewById<TextView>(R.id.qr_code_result).text.toString())
        click(reader.window.decorView, R.id.qr_code_submit)
        assertEquals(Activity.RESULT_OK, shadowOf(reader).resultCode)
        // getResult reads the same extra that the result intent carries.
        assertEquals("uid=7", QrReaderActivity.getResult(shadowOf(reader).resultIntent))
    }

    /** Picks the file in the gallery the reader opens; returns the reader. */
    private fun decodePicture(file: File): QrReaderActivity {
        val reader = Robolectric.buildActivity(QrReaderActivity::class.java).setup().get()
        // header_right_button opens the gallery in single-choice mode. The chosen path comes back
        // as a one-element list under the gallery's result extra.
        click(reader.window.decorView, R.id.header_right_button)
        val gallery = shadowOf(reader).nextStartedActivityForResult
        assertTrue(gallery.intent.getBooleanExtra("com.jalberix.picker.images.GalleryActivity.extra_is_single_choice", false))
        shadowOf(reader).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("com.jalberix.picker.images.GalleryActivity.extra_result", arrayListOf(file.path)))
        return reader
    }

    @Test
    fun decodesACodeFromAPicture() {
        val text = "host=127.0.0.1&port=20963&uid=unit1"
        // Encodes the text into a 300 by 300 bit matrix and paints set bits black and the rest
        // white. ImageIO then writes it as a PNG for the reader to decode.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = File(app.cacheDir, "code.png").also { ImageIO.write(image, "png", it) }
        val reader = decodePicture(file)
        // Polls until the reader finishes; its result intent must then hold the exact text
        // encoded.
        waitFor("decode") { reader.isFinishing }
        assertEquals(text, QrReaderActivity.getResult(shadowOf(reader).resultIntent))

        // A 60 by 60 image left at its initial black pixels holds no code, so the reader shows
        // error_qr_not_found instead of returning.
        val blank = File(app.cacheDir, "blank.png").also { ImageIO.write(BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", it) }
        decodePicture(blank)
        waitToast(R.string.error_qr_not_found)
    }

    /**
     * Flattens a view tree depth-first, each parent before its children. It is used to find the
     * dialog's only EditText without knowing its id.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @Test
    fun modeChoiceAddsAMode() {
        set("unit_id", "unit1")
        // With a unit stored but no mode, the launch opens ModeSelectController.
        val activity = launch().get()
        val modes = waitTop(activity, ModeSelectController::class.java).view!!.findViewById<ViewGroup>(R.id.modes_container)
        // The third mode entry is opened and its begin_container tapped, which brings up an
        // AlertDialog asking for a name. The mode saved later has type 2.
        modes.getChildAt(2).performClick()
        click(modes.getChildAt(2), R.id.begin_container)
        LoginRig.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button is pressed while the name field is still empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        LoginRig.idle()
        // An empty name is refused: the dialog stays.
        assertTrue(dialog.isShowing)
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Kids")
        // With a name given, the mode becomes the only stored one, user_mode points at index 0,
        // and HomeController opens.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitTop(activity, HomeController::class.java)
        assertEquals("0", setting("user_mode"))
        val mode = SettingsStore.getUserModes(app).single()
        assertEquals("Kids" to 2, mode.name to mode.type)
    }

    @Test
    fun helpButtonsOpenTheTrialPageAndMail() {
        // HelpActivity is built on its own; each button's intent is read back from the shadow.
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        click(help.window.decorView, com.jalberix.wiatag.ResourceIds.Id.testAccountButton)
        val page = shadowOf(help).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://vendor.example/en/platform/request", page.action to page.dataString)
        click(help.window.decorView, com.jalberix.wiatag.ResourceIds.Id.contactButton)
        // The contact button starts an intent that wraps the mail intent in EXTRA_INTENT. The
        // inner SENDTO carries a mailto URI with the @ percent-encoded.
        val mail = shadowOf(help).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:support%40vendor.example", mail.action to mail.dataString)
    }
}
