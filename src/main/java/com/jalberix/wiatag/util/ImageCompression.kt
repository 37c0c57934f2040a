/*
 * Recompresses an image file at one of three preset levels, passing its EXIF rotation into the
 * compressor, and writes the result over the source or to a new temporary file. A null file
 * returns null and level 0 returns the file itself, both without reading or writing it.
 */
@file:JvmName("ImageCompression")

package com.jalberix.wiatag.util

import android.content.Context
import android.media.ExifInterface
import com.jalberix.wiatag.core.util.DeviceUtils
import java.io.File

fun compressImage(context: Context, file: File?, level: Int, inPlace: Boolean = false): File? {
    file?.let {
        if (level == 0) {
            return file
        }

        val exif = ExifInterface(file.absolutePath)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        val rotationAngle = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

        var imgData = DeviceUtils.readFileBytes(file)

        // Levels 1 to 3 each pass a fixed argument set; any other nonzero level gives null here,
        // so the unchanged bytes are still written to the destination.
        val imageCompressor = when (level) {
            1 -> ImageCompressor(imgData, 3000000, 80, 600000, rotationAngle)
            2 -> ImageCompressor(imgData, 2000000, 67, 300000, rotationAngle)
            3 -> ImageCompressor(imgData, 1000000, 55, 100000, rotationAngle)
            else -> null
        }

        imageCompressor?.let {
            imgData = imageCompressor.compress()
        }

        val destFile = if (inPlace) file else FileUtils.createTempFile(file.name, context)
        DeviceUtils.writeFileBytes(destFile, imgData)
        return destFile
    }

    return null
}
