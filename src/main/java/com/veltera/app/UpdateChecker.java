/*
 * Checks a server for a newer app build and offers it in a dialog. The start-up path runs only
 * when the auto_check_update preference is on. Both paths send the installed version name and code
 * to VelteraApi, then decide on the UI thread whether to show the dialog. The dialog's download
 * button checks storage permission, derives a file name from the URL and hands the download to
 * DownloadService. Only manual checks report a missing update or an error with a toast; automatic
 * checks stay silent.
 */
package com.veltera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Toast;

import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.StoragePermissionHelper;

/**
 * 版本更新检测工具类
 * 使用 VelteraApi 获取服务器数据
 */
public class UpdateChecker {
    
    /**
     * 检查是否启用自动检测更新
     */
    public static boolean isAutoCheckEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        // The preference defaults to on when it has never been set.
        return prefs.getBoolean("auto_check_update", true);
    }
    
    /**
     * 应用启动时检查（根据设置自动检查）
     */
    public static void checkForUpdatesOnStart(final Activity activity) {
        if (!isAutoCheckEnabled(activity)) {
            return;
        }
        checkForUpdates(activity, false);
    }
    
    /**
     * 检查更新（可手动触发）
     */
    public static void checkForUpdates(final Activity activity, final boolean manual) {
        final String currentVersion = getVersionName(activity);
        final int currentVersionCode = getVersionCode(activity);
        
        // Both callback outcomes are moved to the UI thread with runOnUiThread before any dialog
        // or toast is shown.
        VelteraApi.checkUpdate(currentVersion, currentVersionCode, new VelteraApi.UpdateCallback() {
            @Override
            public void onLoaded(final VelteraApi.UpdateInfo info) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean showDialog;
                        // 服务器给出版本号时按版本号比较，否则按服务器的 needUpdate 标记
                        if (info.versionCode > 0) {
                            // For example, a server code of 1200 against an installed 1100 shows
                            // the dialog, while a server code of 0 or less defers to needUpdate.
                            showDialog = info.versionCode > currentVersionCode;
                        } else {
                            showDialog = info.needUpdate;
                        }
                        
                        if (showDialog) {
                            showUpdateDialog(activity, info, currentVersion);
                        } else if (manual) {
                            Toast.makeText(activity, R.string.update_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onError(final String errorMsg) {
                // Errors from an automatic check are dropped without any message.
                if (manual) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg = activity.getString(R.string.update_check_failed_prefix) + ": " + errorMsg;
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }
    
    private static String getVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName is read through reflection on the public field; any failure or an empty
            // name falls back to the fixed string below.
            Object versionNameObj = pi.getClass().getField("versionName").get(pi);
            if (versionNameObj != null && versionNameObj.toString().length() > 0) {
                return versionNameObj.toString();
            }
        } catch (Exception e) {
            // ignore
        }
        return "1.1.4";
    }
    
    private static int getVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is read the same way; any exception, including a failed cast, returns
            // the fixed fallback code.
            Object obj = pi.getClass().getField("versionCode").get(pi);
            return ((Integer) obj).intValue();
        } catch (Exception e) {
            return 1145; // 读取失败时的默认版本号
        }
    }
    
    private static void showUpdateDialog(final Activity activity, final VelteraApi.UpdateInfo info, final String currentVersion) {
        // The callback can arrive after the user has left, so a finishing activity gets no dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        
        StringBuilder msg = new StringBuilder();
        // The server version text falls back to versionCode, and the file size falls back to "?".
        String serverVersion = info.version != null && info.version.length() > 0 ? info.version : String.valueOf(info.versionCode);
        String sizeText = info.fileSize != null && info.fileSize.length() > 0 ? info.fileSize : "?";
        msg.append(activity.getString(R.string.update_info_template, serverVersion, currentVersion, sizeText));
        
        if (info.updateLog != null && info.updateLog.size() > 0) {
            msg.append("\n\n").append(activity.getString(R.string.update_log_title)).append(":\n");
            for (int i = 0; i < info.updateLog.size(); i++) {
                msg.append(info.updateLog.get(i));
                // Log entries are joined with newlines, with none after the last entry.
                if (i < info.updateLog.size() - 1) {
                    msg.append("\n");
                }
            }
        }
        
        if (info.forceUpdate) {
            msg.append("\n\n").append(activity.getString(R.string.update_force_tip));
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.wrapWithTheme(activity));
        String title = info.updateTitle != null && info.updateTitle.length() > 0 ? info.updateTitle : activity.getString(R.string.check_update);
        builder.setTitle(title);
        builder.setView(DeviceUtil.createScrollableText(activity, msg));
        builder.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload(activity, info.downloadUrl);
            }
        });
        
        // A forced update gets no Later button and cannot be cancelled with Back or an outside
        // touch, which leaves only the download button.
        if (!info.forceUpdate) {
            builder.setNegativeButton(R.string.update_later, null);
        }
        
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!info.forceUpdate);
        dialog.show();
        // The override has to follow show(), because getButton returns null until the dialog has
        // been shown.
        if (info.forceUpdate) {
            // The dialog's own button listener would dismiss it; a forced update stays open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownload(activity, info.downloadUrl);
                }
            });
        }
    }

    private static void startDownload(Activity activity, String downloadUrl) {
        try {
            if (downloadUrl == null || downloadUrl.length() == 0) {
                // A missing URL is reported with the check-failed text alone.
                Toast.makeText(activity, R.string.update_check_failed_prefix, Toast.LENGTH_SHORT).show();
                return;
            }

            // 1. 检查存储权限
            if (!StoragePermissionHelper.hasStoragePermission(activity)) {
                // Without permission, the request is started and this tap ends without
                // downloading.
                StoragePermissionHelper.requestStoragePermission(activity);
                Toast.makeText(activity, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
                return;
            }

            // 2. 尝试从 downloadUrl 提取更友好的文件名（不影响实际下载地址）
            String fileName = downloadUrl;
            // Query and path are stripped for the name, e.g. "a/b/app.apk?v=2" gives "app.apk"; a
            // URL ending in "/" gives "veltera_update.apk".
            int qIndex = fileName.indexOf('?');
            if (qIndex >= 0) {
                fileName = fileName.substring(0, qIndex);
            }
            int slashIndex = fileName.lastIndexOf('/');
            if (slashIndex >= 0) {
                fileName = fileName.substring(slashIndex + 1);
            }
            if (fileName.length() == 0) {
                fileName = "veltera_update.apk";
            }
            // 简单清理非法字符
            fileName = fileName.replaceAll("[/\\\\:*?\"<>|]", "_");

            // 3. 交给 DownloadService 下载
            String encodedUrl = HttpUtil.encodeUrl(downloadUrl);
            String folder = "update";
            String title = activity.getString(R.string.app_name);

            DownloadService.enqueueDownload(activity, folder, encodedUrl, fileName, title);

            Toast.makeText(activity, R.string.update_download_started, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            String msg = activity.getString(R.string.update_check_failed_prefix) + ": " + e.getMessage();
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }
}
