package com.jalberix.wiatag.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Temporary files under the app's cache folder "images", which the FileProvider shares.
 */
public class FileUtils {

    public static File createTempFile(String name, Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "images");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name);
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create " + file);
        }
        return file;
    }

    /**
     * The path of a file: uri's own path, or for content uris a copy of the content in a temporary
     * file. null when the uri cannot be read.
     */
    public static String getFilePathFromUri(Context context, Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        String name = uri.getLastPathSegment() == null ? "picked" : new File(uri.getLastPathSegment()).getName();
        File copy = createTempFile(System.currentTimeMillis() + "_" + name, context);
        try (OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return copy.getAbsolutePath();
    }
}
