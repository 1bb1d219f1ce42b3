package com.veltera.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.LinkUtils;
import com.veltera.app.util.MimeTypes;
import com.veltera.app.util.StorageUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDetailActivity extends BaseActivity {

    private String appId;
    private String appName;
    private String appVersion;

    private ArrayList<String> pendingKeys = new ArrayList<String>();

    private RelativeLayout actionLayout;
    private LinearLayout buttonRow;
    private TextView downloadStatusView;

    private LinearLayout actionPanel;
    private TextView pauseButton;
    private TextView downloadButton2;
    private TextView titleView;
    private TextView summaryView;
    private TextView noteView;

    private JSONArray buttons;
    private int downloadState = -1;

    private String currentUrl;
    private String filePath = null;
    private String filePathName = null;
    private String apkPath = null;

    // 每 10 秒刷新一次安装按钮状态
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshInstallButton();
            // Reposts itself after each run, so the refresh repeats every 10 s until it is removed
            // from handler.
            handler.postDelayed(this, 10000L);
        }
    };

    private final ArrayList<Integer> matchingIndices = new ArrayList<>();
    private int firstIndex = -1;
    private boolean installReady = false;
    private int pendingButtonIndex = -1;
    private String pendingLink = null;

    // state
    private boolean busy = false;
    private boolean commentsLoaded = false;
    private boolean isDownloading = false;

    private boolean paused = false;

    private List<VelteraApi.Comment> comments = new ArrayList<>();
    private int myRating = 0;

    private static class ReplyTarget {
        final VelteraApi.Comment comment;
        final int position;
        final boolean expanded;
        ReplyTarget(VelteraApi.Comment comment, int position, boolean expanded) {
            this.comment = comment;
            this.position = position;
            this.expanded = expanded;
        }
    }

    private void doCancelDownload() {
        Log.d("Download", "doCancelDownload: appId=" + appId + " appName=" + appName);
        // While busy is true, refreshInstallButton does nothing and reconcileDownloadState skips
        // its live-task branch. This keeps them from redrawing the UI halfway through the cancel.
        busy = true;
        isDownloading = false;
        paused = false;
        downloadStatusView.setVisibility(View.GONE);
        buttonRow.setVisibility(View.GONE);
        actionPanel.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        actionLayout.setEnabled(true);
        resetProgressView();
        resetDownloadButton();
        clearDownloadPrefs();
        // Uses the same character replacement as restoreDownloadState, so both arrive at the same
        // .tmp name. For example, appName "My:App" with appId "42" gives "My_App_42.apk", and the
        // partial file is "My_App_42.apk.tmp".
        String fileName = (apkPath != null ? apkPath : appName + "_" + appId + ".apk")
                .replaceAll("[/\\\\:*?\"<>|]", "_");
        File partial = new File(StorageUtil.getDownloadDir(this) + fileName + ".tmp");
        if (partial.exists()) {
            partial.delete();
        }
        DownloadService.cancelDownload(appId);
        // Cleared only after prefs, the partial file and the service task are all gone, so the
        // next refresh sees an idle state.
        busy = false;
        Toast.makeText(this, R.string.download_cancelled, Toast.LENGTH_SHORT).show();
    }

    // ── 状态恢复 ──────────────────────────────────────────────

    /**
     * 根据磁盘文件与 DownloadService 的任务状态校正下载界面；
     * 没有可校正的内容时交给 restoreDownloadState。
     */
    private void reconcileDownloadState() {
        SharedPreferences prefs = getSharedPreferences("download_prefs", 0);
        boolean prefsDown = prefs.getBoolean("downloading", false);
        String prefsAppId = prefs.getString("app_id", null);
        // Only a record for this appId counts. For any other app prefsFileName stays null and the
        // completion check below is skipped.
        boolean boundToMe = prefsDown && prefsAppId != null && prefsAppId.equals(appId);
        String prefsFileName = boundToMe ? prefs.getString("file_name", null) : null;
        String dir = StorageUtil.getDownloadDir(this);

        // 磁盘已有完成文件 → 直接展示安装按钮
        if (prefsFileName != null && prefsFileName.length() > 0
                && DownloadService.isValidDownload(new File(dir + prefsFileName))) {
            Log.d("Download", "reconcileDownloadState: complete, restore -> " + prefsFileName);
            isDownloading = false;
            busy = false;
            paused = false;
            SharedPreferences files = getSharedPreferences("apk_files", 0);
            // Recording the name under apk_files lets refreshInstallButton find the file later. It
            // must happen before clearDownloadPrefs removes file_name.
            files.edit().putString(appId, prefsFileName).commit();
            clearDownloadPrefs();
            resetProgressView();
            downloadStatusView.setVisibility(View.GONE);
            buttonRow.setVisibility(View.GONE);
            actionPanel.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
            return;
        }

        // Applies only when this screen believes a download is running and no cancel is in
        // progress.
        if (isDownloading && !busy) {
            // With no task in DownloadService the saved state is stale. The leftover .tmp file is
            // removed and the button returns to download.
            if (!DownloadService.isTaskActive(appId)) {
                Log.d("Download", "reconcileDownloadState: no live task, reset to idle");
                isDownloading = false;
                paused = false;
                clearDownloadPrefs();
                if (prefsFileName != null && prefsFileName.length() > 0) {
                    File leftover = new File(dir + prefsFileName + ".tmp");
                    if (leftover.exists()) {
                        // A failed delete is ignored; the reset goes ahead regardless.
                        try { leftover.delete(); } catch (Throwable t) { }
                    }
                }
                resetProgressView();
                resetDownloadButton();
            } else {
                // Progress comes from prefs and defaults to 0 when none was stored.
                showProgress(prefs.getInt("progress", 0));
            }
            return;
        }

        // Reached when there is no finished file and no live download on this screen.
        restoreDownloadState();
    }

    private void showProgress(int percent) {
        updateProgress(percent, -1L, -1L);
    }

    private boolean isLanzouShareUrl(String url) {
        if (url == null || url.length() == 0) return false;
        String u = url.toLowerCase();
        // The match is case-insensitive. It is true only for a URL containing "lanzo" that has
        // neither "/file/" nor "/down" in it, i.e. a share page rather than a direct link.
        return (u.indexOf("lanzou") != -1 || u.indexOf("lanzo") != -1)
                && u.indexOf("/file/") == -1
                && u.indexOf("/down") == -1;
    }

    private String buttonPrefKey(int index) {
        // Produces keys such as "k1:42:0" for prefix "k1", appId "42" and index 0.
        return getApiKeyPrefix() + ":" + appId + ":" + index;
    }

    /**
     * 按 download_prefs 中记录的文件恢复状态：
     * 已下载完成、仍在下载中，或需要重新下载。
     */
    private void restoreDownloadState() {
        Log.d("Download", "restoreDownloadState: appId=" + appId + " isDownloading=" + isDownloading + " isCancelling=" + busy);

        SharedPreferences prefs = getSharedPreferences("download_prefs", 0);
        boolean isDown = prefs.getBoolean("downloading", false);
        String downAppId = prefs.getString("app_id", null);
        Log.d("Download", "restoreDownloadState: prefs={downloading=" + isDown + " app_id=" + downAppId + "}");

        // 本地磁盘下载恢复
        if (isDown && downAppId != null && downAppId.equals(appId)) {
            int percent = prefs.getInt("progress", 0);
            String fileName = prefs.getString("file_name", "");
            Log.d("Download", "restoreDownloadState: found existing download, progress=" + percent + " fileName=" + fileName);
            // 恢复文件路径
            String appName = (this.appName != null && this.appName.length() > 0) ? this.appName : "app";
            String fallback = appName + "_" + appId + ".apk";
            String restoredName = (fileName != null && fileName.length() > 0) ? fileName : fallback;
            restoredName = restoredName.replaceAll("[/\\\\:*?\"<>|]", "_");
            // apkPath is set even when file_name is empty. The disk checks below run only when a
            // stored name exists.
            apkPath = restoredName;
            Log.d("Download", "restoreDownloadState: currentFileName restored -> " + apkPath);
            if (fileName != null && fileName.length() != 0) {
                String dir = StorageUtil.getDownloadDir(this);
                File filePartial = new File(dir + fileName + ".tmp");
                // 检查文件是否完整(可能下载完了但没记录)
                File fileFull = new File(dir + fileName);
                if (DownloadService.isValidDownload(fileFull)) {
                    // 在 apk_files 记录文件名
                    if (fileName.length() > 0) {
                        SharedPreferences saved = getSharedPreferences("apk_files", 0);
                        saved.edit().putString(appId, fileName).commit();
                    }
                    isDownloading = false;
                    busy = false;
                    paused = false;
                    clearDownloadPrefs();
                    return;
                }
                // 下载进行中，恢复显示
                if (filePartial.exists() && filePartial.length() > 0) {
                    isDownloading = true;
                    paused = false;
                    busy = false;
                    buttonRow.setVisibility(View.GONE);
                    downloadStatusView.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.GONE);
                    actionPanel.setVisibility(View.GONE);
                    pauseButton.setText(R.string.download_pause);
                    actionLayout.setEnabled(true);
                    showProgress(percent);
                    Toast.makeText(this, getString(R.string.retry_later_prompt) + " " + percent + "%",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // 文件既不完整也不在传 → 重置按钮供重新下载
                isDownloading = false;
                busy = false;
                paused = false;
                clearDownloadPrefs();
                buttonRow.setVisibility(View.VISIBLE);
                downloadStatusView.setVisibility(View.GONE);
                resetProgressView();
                return;
            }
        }

    }

    // ── Lanzou / URL 解析 ──────────────────────────────────────────────

    /**
     * 蓝奏云解析出直链后，在 UI 线程用该链接继续下载。
     */
    private void onLanzouResolved(final String resolvedUrl) {
        // An empty result is ignored and the UI is left as it is.
        if (resolvedUrl == null || resolvedUrl.length() == 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                currentUrl = resolvedUrl;
                Log.d("Download", "lanzou resolved: " + resolvedUrl);
                startDownload(resolvedUrl);
            }
        });
    }

    private long lastScanTime = 0;

    private String scanDownloadedPackageName() {
        long now = System.currentTimeMillis();
        // Scans at most once per 30 s. Inside that window it returns "", the same as "not found".
        // With the 10 s refresh this means at most one scan every third tick.
        if (now - lastScanTime < 30000) return "";
        // The time is stored before scanning, so a scan that throws is throttled too.
        lastScanTime = now;
        try {
            String dir = StorageUtil.getDownloadDir(this);
            File dirFile = new File(dir);
            File[] files = dirFile.listFiles();
            // listFiles returns null when the directory is missing or cannot be read.
            if (files == null) return "";
            String target = appId == null ? "" : appId.toLowerCase(Locale.US);
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (name == null) continue;
                String lower = name.toLowerCase(Locale.US);
                if (lower.endsWith(".tmp")) continue;
                int dot = lower.lastIndexOf('.');
                if (dot < 0) continue;
                String ext = lower.substring(dot);
                if (ext.equals(".tmp")) continue;
                if (!MimeTypes.hasKnownExtension(ext)) continue;
                // The name must end in "_<appId><ext>", compared case-insensitively; "Foo_42.APK"
                // matches appId "42". The first valid hit in listing order wins.
                if (lower.endsWith("_" + target + ext)) {
                    if (DownloadService.isValidDownload(files[i])) {
                        Log.d("Download", "scanDownloadedPackageName: hit -> " + name);
                        return name;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w("Download", "scan download dir failed", t);
        }
        return "";
    }

    /**
     * 蓝奏云解析彻底失败时在 UI 线程调用：
     *  - 同步把分享 URL 写入剪贴板
     *  - 弹对话框让用户选择用浏览器打开或取消（自己去其他工具下载粘贴进来即可）
     */
    private void showLanzouFallback(final String url) {
        runOnUiThread(new Runnable() {
            public void run() {
                resetDownloadButton();
                boolean copied = false;
                try {
                    DeviceUtil.copyToClipboard(AppDetailActivity.this, url);
                    copied = true;
                } catch (Throwable t) {
                    Log.w("Download", "copy lanzou share url failed", t);
                }
                // The copy result picks the message: one for a link already on the clipboard, a
                // plain fallback hint otherwise.
                final boolean copiedOk = copied;
                try {
                    new AlertDialog.Builder(wrapWithTheme(AppDetailActivity.this))
                            .setTitle(R.string.lanzou_resolve_failed)
                            .setMessage(copiedOk
                                    ? R.string.lanzou_link_copied_hint
                                    : R.string.lanzou_fallback_dialog_hint)
                            .setPositiveButton(R.string.lanzou_open_in_browser_btn,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int w) {
                                            try {
                                                LinkUtils.openLink(AppDetailActivity.this, url);
                                            } catch (Throwable t) {
                                                Log.w("Download", "open lanzou share page failed", t);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } catch (Throwable t) {
                    Log.w("Download", "show lanzou fallback dialog failed", t);
                    // If the dialog cannot be shown, the share page is opened in the browser
                    // directly.
                    openLanzouInBrowser(url);
                }
            }
        });
    }

    // ── 下载按钮更新 ──────────────────────────────────────────────

    private boolean isButtonPurchased(int index) {
        try {
            String key = buttonPrefKey(index);
            // A key starting with ':' has no prefix part. Such keys are never read here and never
            // written by markButtonPurchased.
            if (key.startsWith(":")) return false;
            SharedPreferences prefs = getSharedPreferences("purchased_buttons", 0);
            return prefs.getBoolean(key, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 未在下载时，根据已下载的文件把按钮切换为安装 / 打开；
     * 没有可用文件时恢复为下载按钮。
     */
    private void refreshInstallButton() {
        // Does nothing while downloading or cancelling, so the progress UI is left alone.
        if (!isDownloading && !busy) {
            actionLayout.setVisibility(View.GONE);
            actionPanel.setVisibility(View.GONE);
            buttonRow.setVisibility(View.GONE);
            downloadStatusView.setVisibility(View.GONE);
            resetProgressView();
            String saved = getSharedPreferences("apk_files", 0).getString(appId, "");
            if (saved == null) {
                saved = "";
            }
            String fileName;
            // The directory is scanned only when apk_files has no name for this app. A hit is
            // saved so later ticks skip the scan.
            if (saved.length() == 0 && (fileName = scanDownloadedPackageName()).length() > 0) {
                getSharedPreferences("apk_files", 0).edit().putString(appId, fileName).commit();
            } else {
                fileName = saved;
            }
            if (fileName != null && fileName.length() > 0) {
                String path;
                // Reuses the built path while the file name is unchanged.
                if (filePath != null && fileName.equals(filePathName)) {
                    path = filePath;
                } else {
                    path = StorageUtil.getDownloadDir(this) + fileName;
                    filePath = path;
                    filePathName = fileName;
                }
                if (DownloadService.isValidDownload(new File(path))) {
                    String lower = fileName.toLowerCase(Locale.US);
                    boolean isApk = lower.endsWith(".apk");
                    boolean isZip = lower.endsWith(".zip");
                    // 2 means apk, 3 means zip, 5 means any other file; 0 below means no usable
                    // file.
                    int state;
                    if (isApk) {
                        state = 2;
                    } else if (isZip) {
                        state = 3;
                    } else {
                        state = 5;
                    }
                    // The button is reset only when the state changes, so the 10 s ticks do not
                    // keep rewriting it.
                    if (downloadState != state) {
                        downloadState = state;
                        installReady = true;
                        if (downloadButton2 != null) {
                            downloadButton2.setText(isApk ? R.string.install
                                    : isZip ? R.string.open_zip : R.string.open_app);
                            downloadButton2.setBackgroundResource(R.drawable.holo_btn_blue);
                            downloadButton2.setEnabled(true);
                        }
                        actionLayout.setEnabled(true);
                    }
                    // Returns even when the state is unchanged, so a valid file never falls
                    // through to the download reset.
                    return;
                }
            }
            if (downloadState != 0) {
                downloadState = 0;
                installReady = false;
                if (downloadButton2 != null) {
                    downloadButton2.setBackgroundResource(R.drawable.holo_btn_blue);
                }
                resetDownloadButton();
            }
        }
    }

    private void markButtonPurchased(int index) {
        try {
            String key = buttonPrefKey(index);
            // Same rule as isButtonPurchased: unprefixed keys are not stored. Failures are
            // ignored.
            if (key.startsWith(":")) return;
            SharedPreferences prefs = getSharedPreferences("purchased_buttons", 0);
            prefs.edit().putBoolean(key, true).commit();
        } catch (Throwable t) { }
    }

    private void openLanzouInBrowser(final String url) {
        runOnUiThread(new Runnable() {
            public void run() {
                resetDownloadButton();
                try {
                    LinkUtils.openLink(AppDetailActivity.this, url);
                    Toast.makeText(AppDetailActivity.this, R.string.lanzou_open_in_browser,
                            Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    Log.w("Download", "open lanzou share page failed", t);
                    Toast.makeText(AppDetailActivity.this, R.string.lanzou_resolve_failed,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private String getFileExtension(String url) {
        try {
            int q = url.indexOf('?');
            String path = q >= 0 ? url.substring(0, q) : url;
            int slash = path.lastIndexOf('/');
            if (slash >= 0) path = path.substring(slash + 1);
            int dot = path.lastIndexOf('.');
            // dot > 0 skips names that start with a dot, and the upper bound skips a trailing dot.
            // "dir/App.ZIP?x=1" gives ".zip". ".tmp", unknown extensions, no extension or a null
            // url all give ".apk".
            if (dot > 0 && dot < path.length() - 1) {
                String ext = path.substring(dot).toLowerCase(Locale.US);
                if (ext.equals(".tmp")) return ".apk";
                if (MimeTypes.hasKnownExtension(ext)) return ext;
            }
        } catch (Throwable ignored) { }
        return ".apk";
    }

    // 百度、夸克、迅雷、阿里、天翼、移动等网盘分享链接
    private boolean isCloudDriveUrl(String url) {
        if (url == null || url.length() == 0) return false;
        String u = url.toLowerCase();
        return u.indexOf("pan.baidu.com") != -1
                || u.indexOf("yun.baidu.com") != -1
                || u.indexOf("pan.quark.cn") != -1
                || u.indexOf("pan.xunlei.com") != -1
                || u.indexOf("aliyundrive.com") != -1
                || u.indexOf("alipan.com") != -1
                || u.indexOf("cloud.189.cn") != -1
                || u.indexOf("caiyun.139.com") != -1;
    }

    /**
     * 取应用包名:
     *   1. SharedPreferences "package_names" 中缓存的包名
     *   2. 其次用 appVersion 字段
     *   3. 都无效 → 空字符串
     */
    private String resolvePackageName() {
        try {
            SharedPreferences m = getSharedPreferences("package_names", 0);
            String cached = m.getString(appId, "");
            // Values containing '/' and the literal text "null" are rejected; appVersion below is
            // checked the same way.
            if (cached != null && cached.length() > 0 &&
                    cached.indexOf('/') < 0 && !"null".equals(cached)) return cached;
        } catch (Throwable t) {}
        if (appVersion != null && appVersion.length() > 0 &&
                appVersion.indexOf('/') < 0 && !"null".equals(appVersion)) return appVersion;
        return "";
    }

    private void requestDownloadUrl(final int buttonIndex) {
        SharedPreferences prefs = getSharedPreferences("user_prefs", 0);
        final String apiKey = prefs.getString("api_key", "");
        // The request runs off the UI thread. Every UI change goes back through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Headers are passed as name, value pairs in order, and only when an api_key
                    // is stored.
                    ArrayList<String> headers = new ArrayList<String>();
                    if (apiKey != null && apiKey.length() > 0) {
                        headers.add("API-Key");
                        headers.add(apiKey);
                    }
                    StringBuilder body = new StringBuilder();
                    // A null appId makes URLEncoder throw; the catch below reports it.
                    body.append("app_id=").append(URLEncoder.encode(appId, "UTF-8"));
                    body.append("&btn_index=").append(buttonIndex);
                    String response = HttpUtil.post(
                            VelteraApi.getBaseUrl() + "/api/download.php",
                            body.toString(), headers);
                    final JSONObject resp = new JSONObject(response);
                    // A missing code reads as 0 and takes the failure branch.
                    final int code = resp.optInt("code");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (code == 200) {
                                JSONObject data = resp.optJSONObject("data");
                                String url = data != null ? data.optString("download_url", "") : "";
                                String msg = resp.optString("msg", "");
                                // coins_left is -1 when absent, so the stored coin count is kept.
                                int coinsLeft = data != null ? data.optInt("coins_left", -1) : -1;
                                if (coinsLeft >= 0) {
                                    prefs.edit().putInt("coins", coinsLeft).commit();
                                }
                                // A plain "success" message is not shown.
                                if (msg.length() > 0 && !"success".equals(msg)) {
                                    Toast.makeText(AppDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                                // With an empty download_url only the optional message appears;
                                // nothing is opened.
                                if (url.length() > 0) {
                                    // 持久化该按钮已用金币购买
                                    try {
                                        JSONObject selBtn = buttons != null
                                                ? buttons.optJSONObject(buttonIndex) : null;
                                        String selText = selBtn != null ? selBtn.optString("text", "") : "";
                                        String selType = selBtn != null ? selBtn.optString("type", "") : "";
                                        // Only coin-type buttons are recorded as purchased, and
                                        // only after a URL was returned.
                                        if (isCoinType(selType, selText)) {
                                            markButtonPurchased(buttonIndex);
                                        }
                                    } catch (Throwable th) { }
                                    commentsLoaded = true;
                                    openDownload(url);
                                }
                            } else {
                                String raw = resp.optString("msg", "");
                                String cleaned = cleanErrorMessage(raw, null);
                                // 兜底过的 unknown_error 也不要直接展示
                                if (getString(R.string.unknown_error).equals(cleaned)) {
                                    cleaned = getString(R.string.download_url_unavailable);
                                }
                                Toast.makeText(AppDetailActivity.this, cleaned,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Also covers a failed request and a response that is not valid JSON.
                    final String err = cleanErrorMessage(e.getMessage(), null);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String cleaned = err;
                            // Here the generic text is shown as a network error instead.
                            if (getString(R.string.unknown_error).equals(cleaned)) {
                                cleaned = getString(R.string.network_error);
                            }
                            Toast.makeText(AppDetailActivity.this,
                                getString(R.string.download_url_unavailable) + ": " + cleaned,
                                Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    private boolean is123PanUrl(String url) {
        if (url == null || url.length() == 0) return false;
        String u = url.toLowerCase();
        // Plain substring checks, case-insensitive, anywhere in the URL.
        return u.indexOf("123pan.cn") != -1
                || u.indexOf("123pan.com") != -1
                || u.indexOf("pan.123") != -1
                || u.indexOf("share.123") != -1;
    }

    private void updateButtonList() {
        matchingIndices.clear();
        firstIndex = -1;
        installReady = false;
        if (buttons == null || buttons.length() == 0) {
            actionLayout.setVisibility(View.GONE);
            if (downloadButton2 != null) {
                downloadButton2.setText(R.string.download);
                downloadButton2.setEnabled(false);
            }
            return;
        }
        // 按状态值 1 → 3 的顺序收集按钮下标
        for (int p = 1; p <= 3; p++) {
            for (int i = 0; i < buttons.length(); i++) {
                int s = getDownloadState(i);
                if (s == p) matchingIndices.add(i);
            }
        }
        // With no match firstIndex falls back to 0.
        firstIndex = matchingIndices.isEmpty() ? 0 : matchingIndices.get(0);
        resetDownloadButton();
    }

    private boolean isButtonAvailable(int index) {
        JSONObject btn = getDownloadOption(index);
        if (btn == null) return false;
        String type = btn.optString("type", "");
        String text = btn.optString("text", "");
        // Coin and paid buttons are never available here; beyond that, only external-host kinds
        // count.
        if (isCoinType(type, text)) return false;
        if (btn.optBoolean("need_pay", false)) return false;
        // 按额外链接类型解析
        String kind = parseKind(btn);
        return isExternalHost(kind);
    }

    // ── 应用评分 ──────────────────────────────────────────────

    private void rateApp(final int rating) {
        SharedPreferences prefs = getSharedPreferences("user_prefs", 0);
        String apiKey = prefs.getString("api_key", "");

        if (apiKey.length() == 0) {
            Toast.makeText(this, R.string.app_rating_need_login, Toast.LENGTH_SHORT).show();
            return;
        }

        // One rating per screen: any non-zero myRating blocks another request.
        if (myRating > 0) {
            Toast.makeText(this, R.string.app_rating_already, Toast.LENGTH_SHORT).show();
            return;
        }

        // The stars update before the request; onError sets myRating back to 0.
        myRating = rating;
        refreshStarRating();

        int id;
        try {
            // appId must parse as an int to be sent.
            id = Integer.parseInt(appId);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.app_rating_failed_prefix, Toast.LENGTH_SHORT).show();
            return;
        }

        VelteraApi.rateApp(id, rating, apiKey, new VelteraApi.RatingCallback() {
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AppDetailActivity.this,
                            R.string.app_rating_success, Toast.LENGTH_SHORT).show();
                        loadRatingInfo();
                    }
                });
            }

            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        myRating = 0;
                        refreshStarRating();
                        String cleaned = cleanErrorMessage(message, "network:");
                        Toast.makeText(AppDetailActivity.this,
                            getString(R.string.app_rating_failed_prefix) + ": " + cleaned, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void openDownloadLink(String link) {
        if (link == null || link.length() == 0) return;
        String url = link;
        // The link goes to the clipboard before it is opened, so it is still available if the open
        // does not help.
        DeviceUtil.copyToClipboard(this, url);
        currentUrl = link;
        LinkUtils.openLink(this, link);
    }

    private VelteraApi.Comment findItemById(int id) {
        // Returns the first comment with that id, or null if none has it.
        for (VelteraApi.Comment c : comments) if (c.id == id) return c;
        return null;
    }
}
