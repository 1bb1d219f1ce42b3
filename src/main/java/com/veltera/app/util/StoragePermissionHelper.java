/*
 * Requests and checks write access to external storage, calling the runtime-permission methods
 * through reflection so nothing runs below Android 6.0, where the permission is granted at
 * install.
 */
package com.veltera.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Utility for requesting external storage write permission on Android 6.0+.
 */
public class StoragePermissionHelper {
    public static void requestStoragePermission(Activity activity) {
        // Request code 1000 is the value the activity's permission-result callback will receive.
        requestStoragePermissionWithCode(activity, 1000);
    }

    public static void requestStoragePermissionWithCode(Activity activity, int requestCode) {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.M) {
            return;
        }
        // Any reflection failure is swallowed, so no request is shown and nothing reports it.
        try {
            Method m = Activity.class.getMethod("requestPermissions", String[].class, int.class);
            m.invoke(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } catch (Exception ignored) {
        }
    }

    public static boolean hasStoragePermission(Context context) {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.M) {
            return true;
        }
        try {
            Method m = Context.class.getMethod("checkSelfPermission", String.class);
            // Any failure here, including a null result on unboxing, reports the permission as
            // granted.
            return ((Integer) m.invoke(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {
            return true;
        }
    }
}
