/*
 * Persists parsed link-preview responses on disk through a DiskLruCache in the app's cache
 * directory. Entries are keyed by the MD5 hex of the request URL. put serializes a ParseResponse
 * into entry value 0, and get deserializes that value. Each access first passes through
 * getDiskLruCache, which opens the cache lazily under a shared lock. Storage failures are
 * swallowed and sent to logError, so a write can silently do nothing and a failed lookup yields
 * null.
 */
package com.jalberix.chat.linkpreview.transport.cache;

import android.content.Context;
import android.util.Pair;

import com.jalberix.chat.linkpreview.transport.ParseResponse;
import com.jalberix.chat.linkpreview.transport.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DiskCache {
    private final Object lock = new Object();
    private final File cacheDir;

    private com.jakewharton.disklrucache.DiskLruCache diskLruCache;
    /**
     * Starts true so readers wait until initDiskCache has run; initDiskCache clears it even when
     * opening fails.
     */
    private boolean initializing = true;

    public DiskCache(Context context) {
        cacheDir = getDiskCacheDir(context, "disk_cache");
    }

    public void put(String requestUrl, ParseResponse response) {
        writeToDiskCache(requestUrl, SerializationUtils.serialize(response));
    }

    /**
     * Returns null on a miss or when no cache could be opened. An unreadable entry instead throws
     * TransportException from deserialize, and the stream is closed either way.
     */
    public ParseResponse get(String requestUrl) {
        Pair<InputStream, Integer> diskData = loadFromDiskCache(requestUrl);
        if (diskData == null) {
            return null;
        }
        try {
            return (ParseResponse) SerializationUtils.deserialize(diskData.first);
        } finally {
            IoUtils.closeQuietly(diskData.first);
        }
    }

    private void writeToDiskCache(String key, byte[] data) {
        OutputStream out = null;
        try {
            final com.jakewharton.disklrucache.DiskLruCache cache = getDiskLruCache();
            if (cache == null) {
                return;
            }
            // edit returns null while another editor holds the same key, and the write is then
            // dropped.
            com.jakewharton.disklrucache.DiskLruCache.Editor editor = cache.edit(hashKey(key));
            if (editor == null) {
                return;
            }
            out = editor.newOutputStream(0);
            out.write(data);
            // Closing before commit flushes the bytes into the entry before it is published. The
            // close in finally covers the early-return and exception paths.
            out.close();
            editor.commit();
        } catch (Throwable e) {
            logError("x in writeToDiskCache", e);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    private Pair<InputStream, Integer> loadFromDiskCache(String key) {
        InputStream inputStream;
        Integer dataSize;
        try {
            final com.jakewharton.disklrucache.DiskLruCache cache = getDiskLruCache();
            if (cache == null) {
                return null;
            }
            com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = cache.get(hashKey(key));
            if (snapshot == null) {
                return null;
            }
            inputStream = snapshot.getInputStream(0);
            dataSize = inputStream.available();
        } catch (Throwable e) {
            logError("x in loadFromDiskCache", e);
            return null;
        }

        return new Pair<>(inputStream, dataSize);
    }

    private com.jakewharton.disklrucache.DiskLruCache getDiskLruCache() {
        // Runs on every access, but reopens only when there is no cache yet or its isClosed() check
        // returns true.
        initDiskCache();
        // initDiskCache has just cleared the flag, so this loop normally exits at once.
        synchronized (lock) {
            // Wait for disk cache to initialize
            while (initializing) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            return diskLruCache;
        }
    }

    private void initDiskCache() {
        synchronized (lock) {
            // Check if disk cache needs to be initialised
            if (diskLruCache == null || diskLruCache.isClosed()) {
                try {
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    // App version 1 with one value per entry, so index 0 is the only slot the
                    // editor and snapshot use. The size cap is 5 × 1024 × 1024 bytes, after which
                    // least-recently-used entries are evicted.
                    diskLruCache = com.jakewharton.disklrucache.DiskLruCache.open(cacheDir, 1, 1, 5242880);
                } catch (IOException e) {
                    logError("error in initDiskCache", e);
                } finally {
                    // Cleared in finally so waiting callers are released even when open throws;
                    // reads and writes then find no usable cache.
                    initializing = false;
                    lock.notifyAll();
                }
            }
        }
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        final File cachePath = context.getCacheDir();
        return new File(cachePath, uniqueName);
    }

    /**
     * Any URL maps to 16 MD5 bytes, which become a 32-character lowercase hex name. If MD5 is
     * unavailable, the decimal String.hashCode is used instead, which can collide.
     */
    public static String hashKey(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = bytesToHex(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            // The 0xFF mask stops sign extension, so byte -1 gives 255 and "ff". Byte 10 gives
            // "a", which is padded to "0a" so each byte adds two characters.
            String hex = Integer.toHexString(0xFF & aByte);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    // Error hook; does nothing by default, subclasses may override it to log.
    protected void logError(String error, Throwable e) {
    }
}
