/*
 * Stores image bytes as files in a folder under the app cache directory, one file per URL, and
 * reads them back. putImage, getImage and clearCache are synchronized on the class and, after
 * their argument checks, call initCacheDir, which sets the shared static cacheDir once; while it
 * is null, reads return null and writes do nothing. Each write ends with trimCache, which deletes
 * files oldest by modification time until the folder fits a limit derived from free disk space.
 * getImage refreshes a file's time on each read and deletes entries older than thirty days.
 */
package com.veltera.app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lightweight image cache.
 * Uses simple file storage with timestamp-based eviction.
 */
public class ImageCache {

    private static File cacheDir;
    private static long getCacheSizeLimit() {
        // With no directory or unknown free space the limit is a fixed 8 MiB.
        if (cacheDir == null) return 8 * 1024 * 1024L;
        long free = getFreeSpace(cacheDir);
        if (free <= 0) return 8 * 1024 * 1024L;
        long limit = free / 50; // 2% of free space
        // Clamped to 2..128 MiB: 10 GiB free gives about 205 MiB, cut to 128; 50 MiB free gives 1
        // MiB, raised to 2; 1 GiB free gives about 20.5 MiB, kept.
        if (limit > 128 * 1024 * 1024L) limit = 128 * 1024 * 1024L;
        if (limit < 2 * 1024 * 1024L) limit = 2 * 1024 * 1024L;
        return limit;
    }

    private static long getFreeSpace(File dir) {
        try {
            // Reflection yields -1 where getUsableSpace is missing or fails, which the caller
            // treats as unknown.
            Object o = File.class.getMethod("getUsableSpace").invoke(dir);
            if (o instanceof Long) return ((Long) o).longValue();
        } catch (Throwable e) { /* ignore */ }
        return -1;
    }

    private static String toSafeFileName(String url) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append('_').append((int) c).append('_');
            }
        }
        // A name past the file system's 255-byte limit cannot be created, so a long one is
        // replaced by a hash of the URL.
        if (sb.length() > 255) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
                sb.setLength(0);
                sb.append("sha256_");
                // Each byte becomes two lowercase hex digits: OR-ing 0x100 forces a third digit so
                // substring(1) keeps a leading zero, e.g. 0x0a gives "10a" then "0a". The 32-byte
                // digest yields a 71-char name.
                for (byte b : digest) sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            } catch (Exception e) {
                // keep the long name
            }
        }
        return sb.toString();
    }

    public static synchronized void initCacheDir(Context context) {
        // An exception before the assignment, such as from a null context, leaves cacheDir null so
        // a later call tries again.
        if (cacheDir != null) return;
        try {
            cacheDir = new File(context.getCacheDir(), "img_cache_v2");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    public static synchronized void putImage(Context context, String url, byte[] data) {
        // A null URL or null or empty data stores nothing; an existing file for the same URL is
        // overwritten.
        if (url == null || data == null || data.length == 0) return;
        try {
            initCacheDir(context);
            if (cacheDir == null) return;
            File f = new File(cacheDir, toSafeFileName(url));
            FileOutputStream fos = new FileOutputStream(f);
            boolean written = false;
            try {
                fos.write(data);
                fos.flush();
                written = true;
            } finally {
                fos.close();
                // A partly written file would later be read back as a whole image.
                if (!written) f.delete();
            }
            trimCache();
        } catch (Throwable e) {
            // ignore
        }
    }

    public static synchronized byte[] getImage(Context context, String url) {
        if (url == null) return null;
        try {
            initCacheDir(context);
            if (cacheDir == null) return null;
            File f = new File(cacheDir, toSafeFileName(url));
            if (!f.exists()) return null;
            // Thirty days is 2,592,000,000 ms, past the int range, hence the long suffix; an
            // expired file is deleted and reported as a miss.
            if (System.currentTimeMillis() - f.lastModified() > 30 * 24 * 60 * 60 * 1000L) {
                f.delete();
                return null;
            }
            // Touching the file on read turns trimCache's oldest-first order into a
            // least-recently-used order.
            f.setLastModified(System.currentTimeMillis());
            byte[] data = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            try {
                int total = 0;
                // read may return fewer bytes than asked, so it loops until the array is full or
                // the stream ends.
                while (total < data.length) {
                    int n = fis.read(data, total, data.length - total);
                    if (n == -1) break;
                    total += n;
                }
            } finally {
                fis.close();
            }
            return data;
        } catch (Throwable e) {
            return null;
        }
    }

    private static void trimCache() {
        if (cacheDir == null) return;
        try {
            File[] files = cacheDir.listFiles();
            if (files == null) return;
            long maxSize = getCacheSizeLimit();
            long total = 0;
            for (File f : files) {
                total += f.length();
            }
            // While the total fits, nothing is sorted or deleted.
            if (total <= maxSize) return;
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    long la = a.lastModified(), lb = b.lastModified();
                    return la < lb ? -1 : (la > lb ? 1 : 0);
                }
            });
            // Oldest files go first, and a file counts as freed only if delete succeeds. Example:
            // limit 20 MiB, total 23 MiB, oldest files 2 and 3 MiB: both are deleted, leaving 18
            // MiB.
            for (File f : files) {
                if (total <= maxSize) break;
                long len = f.length();
                if (f.delete()) {
                    total -= len;
                }
            }
        } catch (Throwable e) {}
    }

    public static synchronized void clearCache(Context context) {
        try {
            initCacheDir(context);
            if (cacheDir == null) return;
            File[] files = cacheDir.listFiles();
            if (files == null) return;
            for (File f : files) {
                // Each delete is guarded on its own, so one failure does not stop the rest; the
                // folder itself is kept.
                try { f.delete(); } catch (Throwable e) {}
            }
        } catch (Throwable e) {}
    }
}
