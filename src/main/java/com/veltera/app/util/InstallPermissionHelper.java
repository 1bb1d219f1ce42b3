/*
 * Checks whether the app may install packages and, when it may not, asks the user to grant that
 * right in system settings. ensureInstallPermission consults canInstallPackages first and shows a
 * dialog only when that returns false; the user's choice in the dialog is never reported back to
 * the caller.
 */
package com.veltera.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.veltera.app.BaseActivity;
import com.veltera.app.R;

import java.lang.reflect.Method;

/**
 * Utility for requesting the "install unknown apps" permission on Android 8.0+.
 */
public class InstallPermissionHelper {

    public static boolean ensureInstallPermission(final Activity activity) {
        if (canInstallPackages(activity)) {
            return true;
        }
        // The dialog is built on the context returned by BaseActivity.wrapWithTheme; Cancel has no
        // listener and only closes it.
        new AlertDialog.Builder(BaseActivity.wrapWithTheme(activity))
                .setTitle(R.string.install_need_permission_title)
                .setMessage(R.string.install_need_permission_message)
                .setPositiveButton(R.string.install_need_permission_go, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        try {
                            // Opens this app's own entry in the unknown-sources settings; if that
                            // screen cannot be started, the general application settings open
                            // instead, and a failure there is dropped.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        } catch (Throwable ignored) {
                            // Fallback: open general app settings page
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                activity.startActivity(intent);
                            } catch (Throwable ignoredFallback) {
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Returned right after the dialog is shown, whatever the user picks, so false only means
        // not granted yet; call again once the user is back from settings.
        return false;
    }

    /**
     * Checks if the app can install packages (Android 8.0+).
     */
    public static boolean canInstallPackages(Context context) {
        // Before Android 8.0 there is no per-app install permission, so the answer is true.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.O) {
            return true;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // Looked up by reflection; a null result counts as not allowed.
            Method m = pm.getClass().getMethod("canRequestPackageInstalls");
            Object result = m.invoke(pm);
            return result != null && ((Boolean) result).booleanValue();
        } catch (Throwable ignored) {
            // Assume allowed when the check itself fails
            return true;
        }
    }
}
