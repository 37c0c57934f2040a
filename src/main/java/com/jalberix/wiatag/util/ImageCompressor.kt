package com.jalberix.wiatag.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream

/**
 * Re-encodes an image as JPEG: scaled down to at most maxPixels pixels, turned by rotationDegrees
 * (the EXIF rotation, which the new file no longer carries), at the given quality, lowered in steps
 * of 10 while the result is larger than maxBytes. Data that is not an image is given back as it is.
 */
class ImageCompressor(private val data: ByteArray,
                      private val maxPixels: Int,
                      private val quality: Int,
                      private val maxBytes: Int,
                      private val rotationDegrees: Int) {

    fun compress(): ByteArray {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)

        // Power-of-two subsampling while the result stays above maxPixels; exact scaling follows.
        var sampleSize = 1
        while ((bounds.outWidth / (sampleSize * 2)).toLong() * (bounds.outHeight / (sampleSize * 2)) >= maxPixels) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, options) ?: return data

        val pixels = decoded.width.toLong() * decoded.height
        val scale = if (pixels > maxPixels) Math.sqrt(maxPixels.toDouble() / pixels).toFloat() else 1f
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        matrix.postRotate(rotationDegrees.toFloat())
        val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)

        var currentQuality = quality
        var result = encode(bitmap, currentQuality)
        while (result.size > maxBytes && currentQuality > 10) {
            currentQuality -= 10
            result = encode(bitmap, currentQuality)
        }
        return result
    }

    private fun encode(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }
}
