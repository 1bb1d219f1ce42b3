/*
 * Asks the system media scanner to index one file path so the file appears in media listings.
 */
package com.veltera.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Method;

public class MediaScanHelper {

    public static void scanMediaFile(Context ctx, String filePath) {
        try {
            // MediaScannerConnection.scanFile is called reflectively with no MIME types and no
            // listener. If any step throws, the scan-file broadcast with a file Uri is sent
            // instead, and any failure there is ignored too.
            Class<?> connCls = Class.forName("android.media.MediaScannerConnection");
            Method m = connCls.getMethod("scanFile", new Class[]{Context.class, String[].class, String[].class,
                    Class.forName("android.media.MediaScannerConnection$OnScanCompletedListener")});
            m.invoke(null, new Object[]{ctx, new String[]{filePath}, null, null});
        } catch (Throwable ignore) {
            try {
                Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                scanIntent.setData(Uri.fromFile(new File(filePath)));
                ctx.sendBroadcast(scanIntent);
            } catch (Throwable ignoreBroadcast) {
            }
        }
    }
}
