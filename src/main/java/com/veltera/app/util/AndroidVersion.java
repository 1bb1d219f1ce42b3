/*
 * Returns the running device's SDK_INT for version checks such as the one in FileProviderCompat.
 */
package com.veltera.app.util;

import android.os.Build;

/** 设备的 API 级别。 */
public class AndroidVersion {

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
