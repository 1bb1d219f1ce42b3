/*
 * Classifies file names by suffix and maps a suffix to a MIME type string. Every check uses
 * case-sensitive endsWith, so a full name such as "game.apk" matches but "GAME.APK" does not.
 */
package com.veltera.app.util;

/**
 * File extension checks and MIME type mappings.
 */
public final class MimeTypes {

    /**
     * Extensions recognized by hasKnownExtension.
     */
    private static final String[] knownExtensions = {
        ".apk", ".zip", ".tmp", ".ipk", ".deb", ".cab", ".ipa", ".jar", ".jad",
        ".xapk", ".apks", ".apkm", ".obb", ".rar", ".7z", ".exe", ".swf", ".txt"
    };

    public static boolean hasKnownExtension(String name) {
        if (name == null) return false;
        for (int i = 0; i < knownExtensions.length; i++) {
            // The first matching suffix returns true; a name matching none returns false.
            if (name.endsWith(knownExtensions[i])) return true;
        }
        return false;
    }

    public static boolean isApkOrZip(String ext) {
        if (ext == null) return false;
        // Only .apk and .zip count here; .xapk, .apks and .apkm do not.
        return ext.endsWith(".apk") || ext.endsWith(".zip");
    }

    public static String getMimeType(String ext) {
        if (ext == null) return "application/octet-stream";
        // Checks run in order and the first match wins; listed extensions without a mapping, such
        // as .tmp, .ipa, .exe and .obb, fall through to the generic type like unknown ones.
        if (ext.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (ext.endsWith(".zip") || ext.endsWith(".xapk") || ext.endsWith(".apks") || ext.endsWith(".apkm")) return "application/zip";
        if (ext.endsWith(".jar")) return "application/java-archive";
        if (ext.endsWith(".jad")) return "text/vnd.sun.j2me.app-descriptor";
        if (ext.endsWith(".txt")) return "text/plain";
        if (ext.endsWith(".swf")) return "application/x-shockwave-flash";
        if (ext.endsWith(".rar")) return "application/x-rar-compressed";
        if (ext.endsWith(".7z")) return "application/x-7z-compressed";
        if (ext.endsWith(".cab")) return "application/vnd.ms-cab-compressed";
        if (ext.endsWith(".deb")) return "application/vnd.debian.binary-package";
        if (ext.endsWith(".ipk")) return "application/x-ipkg";
        return "application/octet-stream";
    }
}
