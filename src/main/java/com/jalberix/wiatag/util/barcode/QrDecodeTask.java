/*
 * Decodes a QR code or EAN/UPC barcode from an image file on an AsyncTask background thread, then
 * passes the Result, or null, to a callback on completion. The file's dimensions and the largest
 * camera picture size set a starting sample size. Each pass decodes the file at that size, turns
 * it to grayscale bytes and tries four variants: plain, inverted, and each of them rotated. A
 * small photo is also tried padded on a white canvas twice its size. A miss doubles the sample
 * size until the photo gets too small, and a last attempt runs on a compressed, desaturated copy
 * of the file.
 */
package com.jalberix.wiatag.util.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jalberix.wiatag.util.ImageCompression;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class QrDecodeTask extends AsyncTask<Context, Integer, Result> {

    public interface ResultCallback {

        void onDecoded(Result result);
    }

    private String filePath;
    private ResultCallback callback;
    /**
     * Created lazily by getReader and shared by every tryDecode call of this task, so its format
     * hints are set only once.
     */
    private MultiFormatReader reader;
    /**
     * Camera picture sizes used only to cap the decode resolution; null or empty means no cap.
     */
    private List<Camera.Size> pictureSizes;

    public QrDecodeTask(String filePath, List<Camera.Size> pictureSizes) {
        this.filePath = filePath;
        this.pictureSizes = pictureSizes;
    }

    /**
     * Must be set before the task completes, since deliverResult calls it without a null check.
     */
    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Result doInBackground(Context... params) {
        return decodeImage(params);
    }

    @Override
    protected void onPostExecute(Result o) {
        deliverResult(o);
    }

    protected Result decodeImage(Context... params) {
        Result result = null;

        try {
            // Only the first Context argument is used, both here and for the file fallback.
            Context context = params[0];
            // first of all read the dimensions of a photo to understand how much we should scale it
            int scale = 1;
            Dimensions imageDimensions = BitmapUtils.readDimensions(context, Uri.parse("file://" + filePath));
            if (imageDimensions != null) {
                // Either side above 2000 is enough for a start at sample size 2, e.g. 4000x3000
                // decodes at about 2000x1500.
                scale = imageDimensions.getWidth() > 2000
                        || imageDimensions.getHeight() > 2000 ? 2 : 1;
                Resolution maximumSize = getMaximumPictureSize();
                // The cap applies only when both sides exceed the largest camera size; e.g.
                // 8000x6000 against 1920x1080 makes calculateInSampleSize return 4, which replaces
                // the starting 2.
                if (maximumSize != null
                        && imageDimensions.getWidth() > maximumSize.getWidth()
                        && imageDimensions.getHeight() > maximumSize.getHeight()) {
                    int newScale = BitmapUtils.calculateInSampleSize(
                            imageDimensions.getWidth(), imageDimensions.getHeight(),
                            maximumSize.getWidth(), maximumSize.getHeight());
                    if (newScale > scale) {
                        scale = newScale;
                    }
                }
            }

            boolean applyHigherScale = true;
            // With 4000x3000 starting at scale 2, passes run at about 2000x1500, 1000x750,
            // 500x375, 250x187, 125x93 and 62x46, the last stopping the loop because 46 is below
            // 50.
            while (applyHigherScale) {
                Bitmap photo = BitmapUtils.decodeSampled(context, Uri.parse("file://" + filePath),
                        scale);
                if (photo != null) {
                    photo.setHasAlpha(true);
                    // toGrayscaleBytes reads four bytes per pixel, which matches the ARGB_8888
                    // config that BitmapFactory uses by default in decodeSampled.
                    byte[] bytes = BitmapUtils.toGrayscaleBytes(photo);
                    try {
                        GrayscaleSource source = new GrayscaleSource(bytes, photo.getWidth(), photo.getHeight());
                        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                        BinaryBitmap invertedBinaryBitmap = null;
                        // Four variants are tried in order, stopping at the first result: the
                        // plain source, the source.invert() variant, then rotateCounterClockwise()
                        // of each. The invert() variant is built only after the first attempt fails.
                        result = tryDecode(binaryBitmap);
                        if (result == null) {
                            invertedBinaryBitmap = new BinaryBitmap (new HybridBinarizer(source.invert()));
                            result = tryDecode(invertedBinaryBitmap);
                        }
                        if (result == null) {
                            // The rotation goes through GrayscaleSource.rotateCounterClockwise,
                            // which copies the whole pixel array into a new source.
                            result = tryDecode(binaryBitmap.rotateCounterClockwise());
                        }
                        // The inverted bitmap is non-null whenever the first attempt failed, so
                        // this last variant runs whenever the three before it missed.
                        if (result == null && invertedBinaryBitmap != null) {
                            result = tryDecode(invertedBinaryBitmap.rotateCounterClockwise());
                        }

                        // retry with the photo centered on a white canvas of twice its size
                        if (result == null && photo.getWidth() <= 1000 && photo.getHeight() <= 1000) {
                            // Only photos up to 1000x1000 are padded, so the canvas stays at most
                            // 2000x2000; e.g. a 600x400 photo sits on 1200x800 with a 300-pixel
                            // left and 200-pixel top margin.
                            int newWidth = photo.getWidth() * 2;
                            int newHeight = photo.getHeight() * 2;
                            Bitmap newPhoto = BitmapUtils.padToSize(photo, newWidth, newHeight);
                            byte[] newBytes = BitmapUtils.toGrayscaleBytes(newPhoto);
                            GrayscaleSource newSource = new GrayscaleSource(newBytes, newPhoto.getWidth(),
                                    newPhoto.getHeight());
                            BinaryBitmap newBinaryBitmap = new BinaryBitmap(new HybridBinarizer(newSource));
                            BinaryBitmap invertedNewBinaryBitmap = null;
                            // Errors in the padded retry are logged here, so the result of the
                            // earlier four variants and the scale loop are unaffected.
                            try {
                                result = tryDecode(newBinaryBitmap);
                                if (result == null) {
                                    invertedNewBinaryBitmap = new BinaryBitmap(new HybridBinarizer(newSource.invert()));
                                    result = tryDecode(invertedNewBinaryBitmap);
                                }
                                if (result == null) {
                                    result = tryDecode(newBinaryBitmap.rotateCounterClockwise());
                                }
                                if (result == null && invertedNewBinaryBitmap != null) {
                                    result = tryDecode(invertedNewBinaryBitmap.rotateCounterClockwise());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // Decode errors other than NotFoundException, which tryDecode lets
                        // through, land here and count as a miss at this scale.
                        e.printStackTrace();
                    }

                    if (result == null) {
                        // limit the size of an image because too small image cannot be properly decoded
                        applyHigherScale = photo.getWidth() >= 50 && photo.getHeight() >= 50;
                        // The size check uses the photo just tried, so one more pass may run at
                        // half of it; e.g. after a 60x60 miss the next pass is about 30x30.
                        scale *= 2;
                    } else {
                        applyHigherScale = false;
                    }

                    // The bitmap of each pass is freed before the next decode, so the larger
                    // earlier bitmap is not still held while the smaller one is decoded.
                    photo.recycle();
                    System.gc();
                } else {
                    // A null decode from decodeSampled ends the loop at once and leaves the result
                    // to decodeFromFile.
                    applyHigherScale = false;
                }
            }
        } catch (Throwable e) {
            // any error stops the scaling attempts, decoding then falls back to the file
            e.printStackTrace();
        }

        if (result == null) {
            // Also runs when the loop stopped on an error or on a photo below 50 pixels.
            result = decodeFromFile(params[0], filePath);
        }

        return result;
    }

    /**
     * A second path through compressImage and a desaturated ARGB copy, decoded with TRY_HARDER
     * and without the POSSIBLE_FORMATS list used by getReader. Returns null on any exception.
     */
    private Result decodeFromFile(Context context, String photoPath) {
        try {
            File file = ImageCompression.compressImage(context, new File(photoPath), 3, false);
            Bitmap photo = null;


            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // photo stays null if decodeStream cannot read the file; getWidth below then throws
            // and the outer catch returns null.
            try (FileInputStream is = new FileInputStream(file)) {

                photo = BitmapFactory.decodeStream(is, null, options);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }

            // convert to grayscale
            Bitmap grayPhoto = Bitmap.createBitmap(photo.getWidth(),
                    photo.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(grayPhoto);
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 gives each pixel equal R, G and B, so RGBLuminanceSource sees the same
            // gray value however it weighs the channels.
            cm.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            c.drawBitmap(photo, 0, 0, paint);

            int intArray[] = new int[grayPhoto.getWidth() * grayPhoto.getHeight()];
            grayPhoto.getPixels(intArray, 0, grayPhoto.getWidth(), 0, 0, grayPhoto.getWidth(), grayPhoto.getHeight());
            RGBLuminanceSource photodata = new RGBLuminanceSource(grayPhoto.getWidth(), grayPhoto.getHeight(), intArray);

            BinaryBitmap bit = new BinaryBitmap(new HybridBinarizer(photodata));

            MultiFormatReader reader = new MultiFormatReader();
            Hashtable<DecodeHintType,Object> decodeHints = new Hashtable<DecodeHintType,Object>();
            decodeHints.put( DecodeHintType.TRY_HARDER, Boolean.TRUE );
            reader.setHints(decodeHints);

            return reader.decode(bit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void deliverResult(Result result) {
        callback.onDecoded(result);
        // Cleared after one delivery so the task drops its reference to the caller's callback.
        callback = null;
    }

    /**
     * Returns null when decoding throws NotFoundException, after calling reset() on the shared reader.
     * Any other exception reaches the caller.
     */
    private Result tryDecode(BinaryBitmap bitmap) {
        try {
            // decodeWithState keeps the hints set in getReader instead of replacing them, so every
            // variant is limited to the five listed formats.
            return getReader().decodeWithState(bitmap);
        } catch (NotFoundException e) {
            e.printStackTrace();
            // Clears the reader's state so the next variant starts fresh.
            getReader().reset();
        }
        return null;
    }

    private MultiFormatReader getReader() {
        if (reader == null) {
            reader = new MultiFormatReader();
            Hashtable<DecodeHintType,Object> decodeHints = new Hashtable<DecodeHintType,Object>();
            List<BarcodeFormat> formats = new Vector<BarcodeFormat>();
            formats.add(BarcodeFormat.QR_CODE);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            reader.setHints(decodeHints);
        }
        return reader;
    }

    public synchronized Resolution getMaximumPictureSize() {
        Resolution result = null;
        try {
            // A null or empty list gives null, which leaves the sample size in decodeImage
            // uncapped.
            if (pictureSizes != null && pictureSizes.size() > 0) {
                Camera.Size maximumSize = pictureSizes.get(0);
                // A size replaces the current maximum only when both its width and height are
                // larger; e.g. for [1920x1080, 1080x1920] the result is 1920x1080.
                for (Camera.Size pictureSize : pictureSizes) {
                    if (pictureSize.width > maximumSize.width && pictureSize.height > maximumSize.height) {
                        maximumSize = pictureSize;
                    }
                }
                result = new Resolution(maximumSize.width, maximumSize.height);
            }
        } catch (Exception e) {
            Log.e("getMaximumPictureSize", "size == null", e);
        }
        return result;
    }
}
