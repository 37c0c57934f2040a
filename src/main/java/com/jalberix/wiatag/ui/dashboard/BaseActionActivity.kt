/*
 * Runs the dashboard's quick actions (QR scan, photo from camera or gallery, SOS call, position)
 * from a Conductor controller and hands their results to send hooks that subclasses fill in.
 * startAction first requires fine location, then dispatches to one action method. On Android M and
 * later each action method checks its own runtime permissions, requests the first missing one and
 * returns, and handlePermissionResult calls the same method again after a grant. Camera and
 * chooser results return under REQUEST_CAMERA and gallery results under REQUEST_GALLERY. The
 * camera output path is kept in photoPath between the launch and the result.
 */
package com.jalberix.wiatag.ui.dashboard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.gammagps.gammatag.R
import com.jalberix.picker.images.GalleryActivity
import com.jalberix.utils.ifNotNull
import com.jalberix.wiatag.QrReaderActivity
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.FileUtils
import com.jalberix.wiatag.util.compressImage
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class BaseActionActivity : Controller() {

    enum class ActionType {
        QR, CAMERA, IMAGE, SOS, POSITION
    }

    /**
     * Request codes for startActivityForResult (REQUEST_*) and requestPermissions (PERMISSION_*);
     * handleActivityResult and handlePermissionResult tell the flows apart only by these values,
     * so each must stay distinct within its kind.
     */
    private val REQUEST_CAMERA = 1

    private val REQUEST_GALLERY = 2

    private val PERMISSION_GALLERY = 81
    private val PERMISSION_CAMERA = 82
    private val PERMISSION_ACTION = 91
    private val PERMISSION_PHOTO = 92
    private val REQUEST_QR = 93
    private val PERMISSION_QR = 94
    private val PERMISSION_SOS = 95

    /**
     * Absolute path of the temp file the camera app was told to write. Each createCameraIntents
     * call sets it, it is null when creating the file failed, and getPendingCameraFile clears it
     * once read.
     */
    private var photoPath: String? = null

    protected open fun sendLocation() {}
    protected abstract fun sendPhoto(file: File)
    protected open fun notifySosAction() {}
    protected abstract fun sendQrCode(qrCode: String)
    /**
     * By default forwards the compressed gallery picks to onImagesSelected, which does nothing
     * unless overridden.
     */
    protected open fun sendPhotos(images: List<File>) = onImagesSelected(images)

    protected open fun onImagesSelected(images: List<File>) {}

    protected open fun logSosFromWidget() {}
    protected open fun logQrFromWidget() {}
    protected open fun logPositionFromWidget() {}
    protected open fun logPhotoFromWidget() {}

    /**
     * Subclasses either override onCreateView or give their view here; initAction then gets it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = createView(inflater, container)
        initAction(view)
        return view
    }

    protected open fun createView(inflater: LayoutInflater, container: ViewGroup): View = View(activity)

    protected open fun initAction(view: View) {}

    /**
     * Returns false without running the action when fine location is not yet granted on Android M
     * and later. That request goes out under PERMISSION_ACTION, which handlePermissionResult
     * ignores, so the caller must retry itself. Returns true once the action method has been
     * called, even if that method then stops to ask for its own permission. galleryOnly matters
     * only for IMAGE: true opens the in-app gallery, false shows the camera-or-gallery chooser.
     */
    protected fun startAction(action: ActionType, galleryOnly: Boolean = false): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_ACTION)
                return false
            }
        }
        when (action) {
            ActionType.QR -> { logQrFromWidget(); launchQrScan() }
            ActionType.SOS -> { logSosFromWidget(); sendSos() }
            ActionType.POSITION -> { logPositionFromWidget(); sendPosition() }
            ActionType.IMAGE -> { logPhotoFromWidget(); if(galleryOnly)openGallery() else pickPhoto() }
            ActionType.CAMERA -> { logPhotoFromWidget(); takePhoto() }
        }
        return true
    }

    protected open fun launchQrScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity?.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA), PERMISSION_QR)
                return
            }
        }
        // The scanned text comes back in handleActivityResult under REQUEST_QR.
        startActivityForResult(Intent(activity, QrReaderActivity::class.java), REQUEST_QR)
    }

    protected open fun sendPosition() {
        sendLocation()
    }

    /**
     * Asks for CAMERA and then READ_EXTERNAL_STORAGE one at a time under the same PERMISSION_PHOTO
     * code. After the first grant handlePermissionResult calls pickPhoto again, which finds the
     * second permission missing and asks for it; only the third call opens the chooser.
     */
    protected open fun pickPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity?.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA), PERMISSION_PHOTO)
                return
            }
            if (activity?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_PHOTO)
                return
            }
        }
        launchImageChooser(true, true)
    }

    protected open fun takePhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity?.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.CAMERA), PERMISSION_CAMERA)
                return
            }
            if (activity?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_CAMERA)
                return
            }
        }

        // Uses the single capture intent, whose EXTRA_OUTPUT points at a new temp file recorded in
        // photoPath; the result is handled the same way as a chooser result.
        startActivityForResult(createCameraIntents()[0], REQUEST_CAMERA)
    }

    protected open fun openGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_GALLERY)
                return
            }
        }

        // The picked paths come back under REQUEST_GALLERY and go to processPickedImages.
        startActivityForResult(Intent(activity, GalleryActivity::class.java), REQUEST_GALLERY)

    }

    /**
     * An empty phone setting skips the call and goes straight to notifySosAction. With a number
     * set but no CALL_PHONE grant, the method returns before notifySosAction. That hook then runs
     * only when a grant calls sendSos again, so a denial means it is never called.
     */
    protected open fun sendSos() {
        val phone = SettingsStore.getSetting(activity, "key_action_send_sos_phone")
        if (phone.isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity?.checkSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(android.Manifest.permission.CALL_PHONE), PERMISSION_SOS)
                    return
                }
            }

            // ACTION_CALL places the call right away, which is why CALL_PHONE is required above.
            val callIntent = Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:${SettingsStore.getSetting(activity, "key_action_send_sos_phone")}"))
            startActivity(callIntent)
        }
        notifySosAction()
    }

    private fun launchImageChooser(withGallery: Boolean, withCamera: Boolean) {

        showImageChooser(withGallery, withCamera)
    }

    private fun showImageChooser(withGallery: Boolean, withCamera: Boolean) {
        // With both sources off there is nothing to offer, so no activity is started.
        if (!withGallery && !withCamera) {
            return
        }

        val galleryIntent = if (withGallery) AppUtils.createImagePickerIntent() else Intent()

        // The gallery intent is the chooser's main target; the camera intent is added as an extra
        // entry through EXTRA_INITIAL_INTENTS.
        val chooserIntent = Intent.createChooser(galleryIntent, resources?.getString(R.string.photo_from))

        if (withCamera) {
            // Add the camera options.
            val cameraIntents = createCameraIntents().toTypedArray()

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents)
        }

        // The chooser also uses REQUEST_CAMERA, so either choice ends in handleImageResult, where
        // buildPhotoFile works out which source answered.
        startActivityForResult(chooserIntent, REQUEST_CAMERA)
    }

    /**
     * Each call makes a new temp file and overwrites photoPath, so getPendingCameraFile later
     * finds only the file of the most recently built intent.
     */
    private fun createCameraIntents(): List<Intent> {
        val cameraIntents = ArrayList<Intent>()
        // Determine Uri of camera image to  save.
        var captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            // The name carries milliseconds so two calls in the same second still get distinct
            // files, and the fixed US locale keeps the digits independent of the device locale.
            val photo = FileUtils.createTempFile(SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + ".jpg", activity)
            photoPath = photo.absolutePath
            // The camera app gets a content Uri from the FileProvider whose authority is the
            // package name plus ".provider", not a raw file path.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", photo))
        } catch (ex: IOException) {
            ex.printStackTrace()
            // On failure the intent still goes out, without EXTRA_OUTPUT, and photoPath stays null
            // so no stale file is picked up later.
            photoPath = null
        }
        cameraIntents.add(captureIntent)
        return cameraIntents
    }

    /**
     * Compresses each picked file at the photo_quality setting and sends those under the size
     * limit in one sendPhotos call. A path whose file is missing is passed to compressImage as
     * null. Each null result from compressImage shows its own toast, while oversized files share
     * one toast after the loop. A non-numeric photo_quality or any other exception ends in the
     * catch with one toast and nothing sent.
     */
    private fun processPickedImages(intent: Intent) {
        try {
            val images = GalleryActivity.parseResult(intent)
            if (images.isEmpty()) return

            val photoQuality = SettingsStore.getSetting(activity, "photo_quality").toInt()
            val imagesToSend = mutableListOf<File>()
            var limitAchieved = false
            images.asSequence()
                    .map { path -> File(path).takeIf { file -> file.exists() } }
                    .map { file -> compressImage(activity!!, file, photoQuality) }
                    .forEach {
                        if (it != null) {
                            // 10 * 1024 * 1024 - 100 * 1024 = 10485760 - 102400 = 10383360 bytes;
                            // a file of exactly that length is rejected.
                            val limit = 10 * 1024 * 1024 - 100 * 1024

                            if (it.length() < limit) {
                                imagesToSend.add(it)
                            } else {
                                limitAchieved = true
                            }
                        } else {
                            UiMessages.showToastResource(activity, R.string.unable_to_pick_photo)
                        }
                    }
            if (limitAchieved) UiMessages.showToastResource(activity, R.string.error_photo_to_big)
            if (imagesToSend.isNotEmpty()) sendPhotos(imagesToSend)
        } catch (e: Exception) {
            Log.e(FabMenuController::class.java.getSimpleName(), "Unable to pick photo", e)
            UiMessages.showToastResource(activity, R.string.unable_to_pick_photo)
        }
    }

    /**
     * Sends one photo from a camera or chooser result, under the same size limit as
     * processPickedImages.
     */
    private fun handleImageResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        try {
            val photo = buildPhotoFile(resultCode, intent)

            if (photo != null) {

                if (photo.length() == 0L) {
                    // The file may still be written; check its size again later.
                    Thread(object : Runnable {
                        override fun run() {

                            try {
                                Thread.sleep(10000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                            // After the wait, sendPhoto runs on this background thread; only the
                            // toast is posted back to the UI thread with runOnUiThread.
                            if (photo.length() < 10 * 1024 * 1024 - 100 * 1024) {
                                sendPhoto(photo)
                            } else {
                                activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        UiMessages.showToastResource(activity, R.string.error_photo_to_big)
                                    }
                                })
                            }
                        }
                    }).start()
                    // Returns at once; the background thread decides the outcome later.
                    return
                }
                // Photos of 10MB - 100KB or more are rejected
                if (photo.length() >= 10 * 1024 * 1024 - 100 * 1024) {
                    UiMessages.showToastResource(activity, R.string.error_photo_to_big)
                } else {
                    sendPhoto(photo)
                }
            } else {
                UiMessages.showToastResource(activity, R.string.unable_to_pick_photo)
            }
        } catch (e: Exception) {
            Log.e(FabMenuController::class.java.getSimpleName(), "Unable to pick photo", e)
            UiMessages.showToastResource(activity, R.string.unable_to_pick_photo)
        }
    }

    /**
     * Reads and clears photoPath, so one camera result uses it up and a second call returns null;
     * a path whose file does not exist also gives null.
     */
    private fun getPendingCameraFile(): File? {
        val path = photoPath
        if (path != null) {
            val file = File(path)
            photoPath = null
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    /**
     * Resolves the result's data Uri to a local path through FileUtils. Returns null when there is
     * no Uri, no path or no file, or when the lookup throws.
     */
    private fun getFileFromUri(intent: Intent?): File? {
        if (intent?.data != null) {
            try {
                val imgPath = FileUtils.getFilePathFromUri(activity, intent.data)
                if (imgPath != null) {
                    val file = File(imgPath)
                    if (file.exists()) return file
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Decides whether the result came from the camera or a picker, then returns the compressed
     * file. A null intent means camera, and data without extras means picker. Data with extras
     * means camera only if the intent has an action. A camera result falls back to the data Uri
     * when the pending temp file is missing. For a non-OK result file stays null and isCamera
     * stays true.
     */
    private fun buildPhotoFile(resultCode: Int, intent: Intent?): File? {
        var file: File? = null
        var isCamera = true
        val photoQuality = SettingsStore.getSetting(activity, "photo_quality").toInt()

        if (resultCode == Activity.RESULT_OK) {
            isCamera = intent == null || intent.extras != null || intent.data == null

            if (intent != null && intent.extras != null && intent.data != null) {
                isCamera = intent.action != null
            }

            if (isCamera) {
                try {
                    file = getPendingCameraFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (file == null) {
                    file = getFileFromUri(intent)
                }
            } else {
                file = getFileFromUri(intent)
            }
        }
        return compressImage(activity!!, file, photoQuality, isCamera)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        handleActivityResult(requestCode, resultCode, intent)
    }

    protected open fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Cancelled or failed results are dropped here, so handleImageResult and
        // processPickedImages only ever see RESULT_OK.
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == REQUEST_QR) {
            sendQrCode(QrReaderActivity.getResult(intent))
        } else if (requestCode == REQUEST_CAMERA) {
            handleImageResult(requestCode, resultCode, intent)
        } else if (requestCode == REQUEST_GALLERY) {
            // A gallery result with no intent is ignored.
            ifNotNull(intent) { processPickedImages(it) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * Only grantResults[0] is checked, which matches each request asking for a single permission.
     * A denial does nothing, so the action is not performed.
     */
    protected open fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Location grants are not retried here; the caller of startAction has to replay the
        // action.
        if (requestCode == PERMISSION_ACTION) return

        if (requestCode == PERMISSION_SOS) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendSos()
            }
            return
        }

        if (requestCode == PERMISSION_QR) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchQrScan()
            }
        } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Each request asks for one permission; after a grant the action that asked goes on.
            when (requestCode) {
                PERMISSION_PHOTO -> pickPhoto()
                PERMISSION_CAMERA -> takePhoto()
                PERMISSION_GALLERY -> openGallery()
            }
        }
    }

}
