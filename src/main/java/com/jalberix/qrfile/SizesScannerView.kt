/*
 * Extends the ZXing scanner view so that each preview frame first records the camera's supported
 * picture sizes in pictureSizes, then passes the frame on to normal scanning.
 */
package com.jalberix.qrfile

import me.dm7.barcodescanner.zxing.ZXingScannerView
import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet

class SizesScannerView : ZXingScannerView {

    /**
     * Stays null until a frame arrives with a non-null camera.
     */
    var pictureSizes: List<Camera.Size>? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        camera?.let { pictureSizes = it.parameters.supportedPictureSizes }
        super.onPreviewFrame(data, camera)
    }
}
