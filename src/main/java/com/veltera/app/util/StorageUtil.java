/*
 * Works out the download folder from user_prefs. When custom is chosen it uses the saved custom
 * path; when external is chosen and a removable card exists it uses a VelteRa folder on that card;
 * otherwise it uses a VelteRa folder under the public Downloads directory. The same preferences
 * also hold the custom path and the auto_install switch, and checkStorage tests whether the chosen
 * folder can be written.
 */
package com.veltera.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.veltera.app.R;

import java.io.File;

/**
 * 下载位置（user_prefs 的 download_path：internal / external / custom）。
 * 设置页、下载服务、下载管理和详情页都从这里取同一个目录。
 */
public class StorageUtil {
    private static final String PREFS = "user_prefs";
    private static final String KEY_PATH = "download_path";
    private static final String KEY_CUSTOM = "download_custom_path";
    private static final String FOLDER = "VelteRa";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isCustomLocation(Context ctx) {
        // Custom counts only once a custom path has been saved; until then getDownloadDir falls
        // through to the default folder.
        return "custom".equals(prefs(ctx).getString(KEY_PATH, "internal")) && getCustomPath(ctx) != null;
    }

    public static boolean isExternalSelected(Context ctx) {
        return "external".equals(prefs(ctx).getString(KEY_PATH, "internal"));
    }

    public static String getCustomPath(Context ctx) {
        return prefs(ctx).getString(KEY_CUSTOM, null);
    }

    public static void setCustomPath(Context ctx, String path) {
        prefs(ctx).edit().putString(KEY_CUSTOM, path).commit();
    }

    /** 可移除的 SD 卡（第二个外部存储）目录，没有则为 null */
    private static File externalSdDir(Context ctx) {
        try {
            File[] dirs = ctx.getExternalFilesDirs(null);
            // Entry 0 is primary storage, and a second non-null entry is taken as the removable
            // card; the catch also covers systems that have no getExternalFilesDirs.
            if (dirs != null && dirs.length > 1 && dirs[1] != null) return dirs[1];
        } catch (Throwable t) {}
        return null;
    }

    public static boolean hasExternalSd(Context ctx) {
        return externalSdDir(ctx) != null;
    }

    public static boolean isWritable(String path) {
        if (path == null || path.length() == 0) return false;
        File dir = new File(path);
        // Creates the folder when it is missing, so checking a path also prepares it.
        if (!dir.exists()) dir.mkdirs();
        return dir.isDirectory() && dir.canWrite();
    }

    /** 下载目录，以分隔符结尾（调用方直接拼接文件名） */
    public static String getDownloadDir(Context ctx) {
        File dir = null;
        if (isCustomLocation(ctx)) {
            dir = new File(getCustomPath(ctx));
        } else if (isExternalSelected(ctx) && hasExternalSd(ctx)) {
            dir = new File(externalSdDir(ctx), FOLDER);
        }
        if (dir == null) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER);
        }
        String path = dir.getAbsolutePath();
        // The result always ends with the separator: /sdcard/X becomes /sdcard/X/, so callers can
        // append a file name directly.
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /** 0 表示可以写入；否则返回要显示的字符串资源 id */
    public static int checkStorage(Context ctx) {
        return isWritable(getDownloadDir(ctx)) ? 0 : R.string.storage_unavailable;
    }

    public static boolean isAutoInstallEnabled(Context ctx) {
        return prefs(ctx).getBoolean("auto_install", true);
    }
}
