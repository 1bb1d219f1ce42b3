/*
 * Mirrors package install, replace and removal broadcasts into the app's own state. The package
 * name is cut from the intent data, InstalledPackageStore is updated, and an installed flag is
 * written to preferences. An app-specific broadcast then tells other components which package
 * changed.
 */
package com.veltera.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String dataString = intent.getDataString();
        String packageName = null;
        // Data has the form package:<name>. For example, package:com.example.game yields
        // com.example.game, and anything else is ignored.
        if (dataString != null && dataString.startsWith("package:")) {
            packageName = dataString.substring("package:".length());
        }
        if (packageName == null || packageName.length() == 0) {
            return;
        }

        InstalledPackageStore store = InstalledPackageStore.getInstance(context);

        boolean installed;
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            installed = true;
            store.addPackage(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            installed = false;
            store.removePackage(packageName);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            installed = true;
            store.addPackage(packageName);
        } else {
            return;
        }

        // Each side effect has its own catch, so a failed preference write still lets the
        // broadcast go out. commit writes synchronously before returning.
        try {
            SharedPreferences p = context.getSharedPreferences("package_names", Context.MODE_PRIVATE);
            p.edit().putBoolean("installed:" + packageName, installed).commit();
        } catch (Throwable ignored) {
        }

        try {
            Intent i = new Intent("com.veltera.app.PACKAGE_CHANGED");
            i.putExtra("package_name", packageName);
            i.putExtra("installed", installed);
            context.sendBroadcast(i);
        } catch (Throwable ignored) {
        }
    }
}
