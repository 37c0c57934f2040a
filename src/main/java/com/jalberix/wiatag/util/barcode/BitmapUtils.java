package com.jalberix.wiatag.util.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Collection of utility methods for working with Bitmaps
 */
public class BitmapUtils {

    /**
     * Copies the raw pixels in the bitmap's own config and row layout. getByteCount() exists only
     * from API 12, so older versions size the buffer as row bytes times height.
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteBuffer buffer = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            buffer = ByteBuffer.allocate(bitmap.getRowBytes () * bitmap.getHeight ());
        } else {
            buffer = ByteBuffer.allocate(bitmap.getByteCount());
        }
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * Expects 4 bytes per pixel with rows packed back to back, so the stride is width*4 as in
     * ARGB_8888. The output is one byte per pixel, row-major, width*height long.
     */
    public static byte[] toGrayscaleBytes(Bitmap bitmap) {
        byte[] rgba = toByteArray(bitmap);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] grayBytes = new byte[width*height];
        int i=0;
        for (int y = 0; y < height; y++) {
            int offset = y * width * 4;
            for (int x = offset; x < offset+(width*4); x += 4) {
                // Weights the first three bytes of each pixel and skips the fourth. E.g. 100, 120,
                // 50 gives 21 + 85.2 + 3.5 = 109.7, truncated to 109.
                grayBytes[i++] = (byte)(int)((0.21 * (rgba[x] & 0xFF))
                                    + (0.71 * (rgba[x+1] & 0xFF))
                                    + (0.07 * (rgba[x+2] & 0xFF)));

            }
        }
        return grayBytes;
    }

    /**
     * Places the source bitmap centered in a larger target
     * bitmap of the requested size. The cropped parts of the source bitmap will *not* be kept.
     *
     * @param source Image source bitmap
     * @param newWidth - The new width (same size as source bitmap for no change)
     * @param newHeight - The new height (same size as source bitmap for no change)
     * @return The new bitmap
     */
    public static Bitmap padToSize(Bitmap source, int newWidth, int newHeight) {
        Bitmap output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        // The offset is divided as an int before it becomes a float, so an odd difference rounds
        // toward zero: 7 extra pixels give an offset of 3.
        float left = (newWidth - source.getWidth()) / 2;
        float top = (newHeight - source.getHeight()) / 2;
        Canvas canvas = new Canvas(output);
        // White fills whatever the source does not cover.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, left, top, null);
        return output;
    }

    /**
     * Returns null when context or URI is null, or on any failure including OutOfMemoryError. Each
     * side is reduced by inSampleSize, so 2 leaves about a quarter of the pixels.
     */
    public static Bitmap decodeSampled(Context context, Uri imageUri, int inSampleSize) {
        Bitmap bitmap = null;
        if (context != null && imageUri != null) {
            InputStream stream = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                stream = context.getContentResolver().openInputStream(imageUri);
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (Throwable e) {
                // ignore
            } finally {
                // A failed close is ignored, so a bitmap that was already decoded is still
                // returned.
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return bitmap;
    }

    /**
     * Reads dimensions of image specified in {@code imageUri} without decoding it into memory.
     * If the image cannot be read returns null.
     *
     * @param context The Context object in which to resolve the content URI.
     * @param imageUri URI of an image.
     * @return {@link Dimensions} of the {@code imageUri}.
     */
    public static Dimensions readDimensions(Context context, Uri imageUri) {
        Dimensions dimensions = null;
        InputStream stream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are read: decodeStream fills outWidth and outHeight and loads no
            // pixels.
            options.inJustDecodeBounds = true;
            stream = context.getContentResolver().openInputStream(imageUri);
            // A null stream from the resolver, or one that is no image (bounds of -1), leaves the
            // result null.
            if (stream != null) {
                BitmapFactory.decodeStream(stream, null, options);
                if (options.outWidth != -1 && options.outHeight != -1) {
                    dimensions = new Dimensions(options.outWidth, options.outHeight);
                }
            }
        } catch (IOException e) {
            // ignore
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dimensions;
    }

    /**
     * Returns sample size that should be used while decoding bitmap.
     *
     * @param inWidth Width of the image
     * @param inHeight Height of the image
     * @param reqWidth Desired width
     * @param reqHeight Desired height
     * @return Integer representing sample size for bitmap decoding.
     */
    public static int calculateInSampleSize(int inWidth, int inHeight, int reqWidth, int reqHeight) {
        int inSize = inWidth * inHeight;
        int reqSize = reqWidth * reqHeight;
        // A zero requested width or height means no downscaling.
        if (reqSize == 0) {
            return 1;
        }
        // An image that already fits on both sides is never downscaled.
        if (inWidth <= reqWidth && inHeight <= reqHeight) {
            return 1;
        }
        // Compares pixel areas, not sides. A sample size divides each side, so the area by its
        // square. E.g. 4000x3000 (12,000,000) against 1920x1080 (2,073,600): candidates 1 and 2
        // leave 12M and 3M, both above the request, while 4 leaves 0.75M, so 2 is returned.
        int inSampleSize = 1;
        int candidate = 1;
        // the largest power of two that still leaves the image bigger than requested
        while((inSize/(candidate*candidate)) > reqSize) {
            inSampleSize = candidate;
            candidate *= 2;
        }
        return inSampleSize;
    }
}
