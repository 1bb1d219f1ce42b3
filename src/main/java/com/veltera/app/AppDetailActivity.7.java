package com.veltera.app;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.veltera.app.model.DownloadOption;
import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.LinkUtils;
import com.veltera.app.util.MediaScanHelper;
import com.veltera.app.util.StorageUtil;
import com.veltera.app.util.StoragePermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class AppDetailActivity extends BaseActivity {

    // ---- Download ----
    private TextView downloadButton2;
    private ProgressBar downloadProgressBar;
    private TextView downloadStatusView;
    private LinearLayout buttonRow;
    private RelativeLayout actionLayout;
    private LinearLayout actionPanel;
    private TextView cancelHintView;
    private TextView pauseButton;
    private boolean paused = false;
    private boolean isDownloading = false;
    private boolean busy2 = false;
    private String filePath = null;
    private String apkPath = null;
    private String currentUrl;

    // ---- State ----
    private String appId;
    private String appName;
    private int downloadState = -1;
    private final Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            updateActionButton();
            handler.postDelayed(this, 10000);
        }
    };
    private boolean busy = false;
    private int buttonIndex = -1;
    private int scrollStep = 0;
    private boolean autoScrolling = false;
    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (autoScrolling && contentView != null) {
                contentView.scrollBy(0, scrollStep);
                handler.postDelayed(this, 40);
            }
        }
    };

    private void resetDownloadButton() {
        if (downloadButton2 != null && !busy) {
            downloadButton2.setText(R.string.download);
            downloadButton2.setEnabled(true);
        }
    }

    // ---- Views ----
    private TextView titleView;
    private TextView subtitleView;
    private TextView infoView;
    private ArrayList<String> screenshotUrls = new ArrayList<String>();
    private boolean imagesLoaded = false;

    private static class OptionEntry {
        final DownloadOption option;
        final int index;
        final boolean selected;

        OptionEntry(DownloadOption option, int index, boolean selected) {
            this.option = option;
            this.index = index;
            this.selected = selected;
        }
    }

    // ---- Helpers ----
    private int dpToPx(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (dp * d + 0.5f);
    }

    private void showDownloadProgress() {
        if (downloadButton2 != null) {
            downloadButton2.setVisibility(View.VISIBLE);
            downloadButton2.setText(R.string.downloading);
        }
        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
        if (cancelHintView != null)
            cancelHintView.setVisibility(View.GONE);
    }

    private void startDownload(String url) {
        String appName2Log = appName;
        Log.d("Download", "startDownload: appName=" + appName2Log + " appId=" + appId);
        Log.d("Download", "rawUrl=" + url);

        if (is123PanUrl(url)) {
            currentUrl = url;
            LinkUtils.openLink(this, currentUrl);
            return;
        }

        int storageError = StorageUtil.checkStorage(this);
        if (storageError != 0) {
            Toast.makeText(this, getString(storageError), Toast.LENGTH_LONG).show();
            return;
        }

        isDownloading = true;
        paused = false;
        busy2 = false;

        // Prepare file name
        String fileName = (appName != null && appName.length() > 0 ? appName : "app")
                + "_" + appId
                + getFileExtension(url);
        // Sanitize filename
        fileName = fileName.replaceAll("[/\\\\:*?\"<>|]", "_");
        apkPath = fileName;

        Log.d("Download", "fileName=" + fileName);

        File tempFile = new File(StorageUtil.getDownloadDir(this) + fileName + ".tmp");
        Log.d("Download", "tempFilePath=" + tempFile.getAbsolutePath());

        if (tempFile.exists()) {
            Log.d("Download", "deleting existing temp file");
            tempFile.delete();
        }

        String encodedUrl = HttpUtil.encodeUrl(url);
        Log.d("Download", "encodedUrl=" + encodedUrl);

        DownloadService.enqueueDownload(this, appId, encodedUrl, fileName, appName);

        // Update UI to show downloading state
        buttonRow.setVisibility(View.GONE);
        downloadStatusView.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        actionPanel.setVisibility(View.GONE);
        pauseButton.setText(R.string.download_pause);
        actionLayout.setEnabled(true);
        showDownloadProgress();
        saveDownloadProgress(0);
    }

    private void resetProgressView() {
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
            downloadProgressBar.setIndeterminate(false);
        }
        if (downloadButton2 != null) {
            downloadButton2.setVisibility(View.VISIBLE);
        }
        if (cancelHintView != null) {
            cancelHintView.setVisibility(View.GONE);
        }
    }

    private void scrollToPosition(int y) {
        if (!autoScrolling || scrollStep != y) {
            scrollStep = y;
            autoScrolling = true;
            handler.removeCallbacks(autoScrollTask);
            handler.post(autoScrollTask);
        }
    }

    // ---- Save screenshot to device ----
    private void saveScreenshot(final String imageUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filename = "screenshot_" + System.currentTimeMillis() + ".jpg";
                    HttpURLConnection conn = HttpUtil.openConnection(imageUrl, "GET", null);
                    conn.connect();
                    InputStream is = conn.getInputStream();

                    File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/appmarket");
                    if (!dir.exists())
                        dir.mkdirs();
                    final File outFile = new File(dir, filename);

                    FileOutputStream fos = new FileOutputStream(outFile);
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.close();
                    is.close();
                    conn.disconnect();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 通知 MediaStore 扫描
                            MediaScanHelper.scanMediaFile(AppDetailActivity.this, outFile.getAbsolutePath());
                            Toast.makeText(AppDetailActivity.this,
                                    getString(R.string.screenshot_saved_prefix) + ": " + outFile.getAbsolutePath(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (final Exception e) {
                    Log.e("Screenshot", "save failed", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppDetailActivity.this,
                                    getString(R.string.save_failed_prefix) + ": " + cleanErrorMessage(e.getMessage(), null),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    // ---- Report download count to server ----
    private void reportDownloadCount() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            final String apiKey = prefs.getString("api_key", "");
            final int btnIndex = buttonIndex;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        java.util.ArrayList<String> headers = new java.util.ArrayList<String>();
                        if (apiKey != null && apiKey.length() > 0) {
                            headers.add("API-Key");
                            headers.add(apiKey);
                        }
                        StringBuilder body = new StringBuilder();
                        body.append("app_id=").append(java.net.URLEncoder.encode(appId, "UTF-8"));
                        body.append("&btn_index=").append(btnIndex);

                        HttpUtil.postForm(VelteraApi.getBaseUrl() + "/api/download.php",
                                body.toString(), headers);
                    } catch (Throwable e) {
                        Log.e("Download", "report download count failed", e);
                    }
                }
            }).start();
        } catch (Throwable e) {
            // ignore
        }
    }

    // ---- Screenshot Viewer ----
    private void showScreenshotViewer(int startIndex) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.dialog_screenshot_viewer);
        dialog.getWindow().setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);
        // 全屏：隐藏状态栏
        dialog.getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_screenshot_display);
        final TextView counterText = (TextView) dialog.findViewById(R.id.tv_screenshot_counter);
        final TextView btnSave = (TextView) dialog.findViewById(R.id.btn_screenshot_save);
        final View btnClose = dialog.findViewById(R.id.btn_screenshot_close);
        final View btnPrev = dialog.findViewById(R.id.btn_screenshot_prev);
        final View btnNext = dialog.findViewById(R.id.btn_screenshot_next);

        final int[] currentIdx = { startIndex };
        final ImageZoomTouchListener zoomListener = new ImageZoomTouchListener(imageView);
        imageView.setOnTouchListener(zoomListener);

        showScreenshotAt(imageView, counterText, currentIdx[0], zoomListener);

        // Swipe callbacks
        final Runnable swipeLeft = new Runnable() {
            @Override
            public void run() {
                if (currentIdx[0] > 0) {
                    currentIdx[0]--;
                    showScreenshotAt(imageView, counterText, currentIdx[0], zoomListener);
                }
            }
        };
        final Runnable swipeRight = new Runnable() {
            @Override
            public void run() {
                if (currentIdx[0] < screenshotUrls.size() - 1) {
                    currentIdx[0]++;
                    showScreenshotAt(imageView, counterText, currentIdx[0], zoomListener);
                }
            }
        };

        // Inject swipe callbacks into zoom listener
        zoomListener.setSwipeListeners(swipeRight, swipeLeft);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 上一张/下一张按钮点击
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeLeft.run();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeRight.run();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScreenshot(screenshotUrls.get(currentIdx[0]));
            }
        });

        imageView.setOnTouchListener(zoomListener);

        // Key listener for arrow nav, zoom, close
        dialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(android.content.DialogInterface d, int keyCode, android.view.KeyEvent event) {
                if (event.getAction() != android.view.KeyEvent.ACTION_DOWN)
                    return false;

                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    // First BACK releases focus from buttons
                    if (hasDpadNavigation()) {
                        android.view.View focused = dialog.getWindow().getDecorView().findFocus();
                        boolean isBtn = focused != null && (
                            focused == btnClose || focused == btnSave ||
                            focused == btnPrev || focused == btnNext);
                        if (isBtn) {
                            focused.clearFocus();
                            return true; // consume BACK, second BACK will close
                        }
                    }
                    // Not focused on buttons → fall through, Dialog default closes
                    return false;
                }

                android.view.View focused = dialog.getWindow().getDecorView().findFocus();
                boolean btnFocused = focused != null && (
                    focused == btnClose || focused == btnSave ||
                    focused == btnPrev || focused == btnNext);

                switch (keyCode) {
                    case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
                    case android.view.KeyEvent.KEYCODE_ENTER:
                        if (btnFocused) {
                            focused.performClick();
                            return true;
                        }
                        btnSave.requestFocus();
                        return true;
                    case android.view.KeyEvent.KEYCODE_DPAD_UP:
                        if (btnFocused) {
                            focused.clearFocus();
                            return true;
                        }
                        zoomListener.zoomTo(1.25f);
                        return true;
                    case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                        if (btnFocused) {
                            return false;
                        }
                        zoomListener.zoomTo(0.8f);
                        return true;
                    case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                        if (btnFocused) {
                            android.view.View nextFocus = focused.focusSearch(
                                android.view.View.FOCUS_LEFT);
                            if (nextFocus != null && nextFocus != focused)
                                nextFocus.requestFocus();
                            return true;
                        }
                        swipeLeft.run();
                        return true;
                    case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (btnFocused) {
                            android.view.View nextFocus = focused.focusSearch(
                                android.view.View.FOCUS_RIGHT);
                            if (nextFocus != null && nextFocus != focused)
                                nextFocus.requestFocus();
                            return true;
                        }
                        swipeRight.run();
                        return true;
                }
                return false;
            }
        });

        dialog.show();
        DeviceUtil.disableForceDark(dialog.getWindow().getDecorView());
    }

    // No-op.
    private void handleUrlUpdate(String url) {}

    // ---- Utility ----

    private int dpToPixels(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private String getApiKeyPrefix() {
        try {
            SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            String key = prefs.getString("api_key", "");
            if (key == null || key.length() == 0) return "";
            return key.length() > 12 ? key.substring(0, 12) : key;
        } catch (Throwable e) {
            return "";
        }
    }

    private void clearDownloadPrefs() {
        getSharedPreferences("download_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("downloading", false)
                .putInt("progress", 0)
                .putString("app_id", null)
                .putString("file_name", null)
                .commit();
    }

    // ---- Button click handlers ----
    private void togglePause() {
        if (paused) {
            // Resume download
            Log.d("Download", "togglePause: resuming download");
            paused = false;
            pauseButton.setText(R.string.download_pause);
            DownloadService.setTaskPaused(appId, false);
            Toast.makeText(this, R.string.continue_download, Toast.LENGTH_SHORT).show();
        } else {
            // Pause download
            Log.d("Download", "togglePause: pausing download");
            paused = true;
            pauseButton.setText(R.string.download_resume);
            DownloadService.setTaskPaused(appId, true);
            Toast.makeText(this, R.string.download_paused, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleButtonClick() {
        if (isDownloading || busy2) {
            return;
        }

        Log.d("Download", "handleButtonClick: isDownloading=" + isDownloading + " appId=" + appId);

        // Check storage permission first
        if (!StoragePermissionHelper.hasStoragePermission(this)) {
            Log.d("Download", "no storage permission, requesting (SDK_INT=" + Build.VERSION.SDK + ")");
            StoragePermissionHelper.requestStoragePermission(this);
            return;
        }

        // Read saved credentials for potential web login
        SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        prefs.getString("api_key", "");
        final String userEmail = prefs.getString("username", "");
        final String userPass = prefs.getString("password", "");
        final String baseUrl = VelteraApi.getBaseUrl();
        final String dlUrl = baseUrl + "/download.php?app_id=" + appId + "&btn=1";

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // Step 1: Establish session by visiting the site
                    long t1 = System.currentTimeMillis();
                    Log.d("Download", "step 1: establishing session via " + baseUrl + "/login.php");
                    conn = HttpUtil.openConnection(baseUrl + "/login.php", "GET", null);
                    conn.setInstanceFollowRedirects(false);
                    conn.connect();
                    int sessionResp = conn.getResponseCode();
                    Log.d("Download", "step 1 done, response=" + sessionResp);
                    conn.disconnect();

                    // Step 2: If web login credentials saved, login via web to establish session
                    if (userEmail.length() > 0 && userPass.length() > 0) {
                        Log.d("Download", "step 2: web login via " + baseUrl + "/login.php");
                        String loginBody = "email=" + java.net.URLEncoder.encode(userEmail, "UTF-8")
                                + "&password=" + java.net.URLEncoder.encode(userPass, "UTF-8");
                        conn = HttpUtil.openConnection(baseUrl + "/login.php", "POST", null);
                        conn.setInstanceFollowRedirects(false);
                        conn.setDoOutput(true);
                        java.io.OutputStream os = conn.getOutputStream();
                        os.write(loginBody.getBytes("UTF-8"));
                        os.flush();
                        os.close();

                        int loginResp = conn.getResponseCode();
                        Log.d("Download", "step 2 done, response=" + loginResp);

                        // Follow login redirect
                        if (loginResp == 302) {
                            String loc = conn.getHeaderField("Location");
                            Log.d("Download", "login redirect to: " + loc);
                            conn.disconnect();
                            conn = HttpUtil.openConnection(loc.startsWith("http") ? loc : baseUrl + "/" + loc, "GET", null);
                            conn.setInstanceFollowRedirects(false);
                            conn.connect();
                            int rr = conn.getResponseCode();
                            Log.d("Download", "login redirect response=" + rr);
                            conn.disconnect();
                            conn = null;
                        }
                    }
                    long t2 = System.currentTimeMillis();
                    Log.d("Download", "auth setup done (" + (t2 - t1) + "ms)");

                    // Step 3: Resolve download URL via redirect
                    Log.d("Download", "step 3: resolving download redirect: " + dlUrl);
                    conn = HttpUtil.openConnection(dlUrl, "GET", null);
                    conn.setInstanceFollowRedirects(false);
                    conn.connect();

                    int dlResp = conn.getResponseCode();
                    long t3 = System.currentTimeMillis();
                    Log.d("Download", "redirect response (" + (t3 - t2) + "ms): code=" + dlResp);

                    String location = null;
                    if (dlResp == 301 || dlResp == 302 || dlResp == 303 || dlResp == 307 || dlResp == 308) {
                        location = conn.getHeaderField("Location");
                        Log.d("Download", "redirect Location (raw): " + location);
                        try {
                            Log.d("Download", "redirect Location bytes: " +
                                    java.util.Arrays.toString(location != null
                                            ? location.getBytes("ISO-8859-1") : new byte[0]));
                        } catch (Exception e) {
                        }
                        // HttpURLConnection decoded UTF-8 as ISO-8859-1 (each byte → char),
                        // convert back: bytes → UTF-8 string to restore Chinese characters
                        if (location != null) {
                            // Only fix if looks like raw UTF-8 bytes misinterpreted as ISO-8859-1
                            // Heuristic: any char > 0xFF means already decoded properly
                            boolean needsFix = true;
                            for (int ci = 0; ci < location.length(); ci++) {
                                if (location.charAt(ci) > 0xFF) {
                                    needsFix = false;
                                    break;
                                }
                            }
                            if (needsFix) {
                                try {
                                    byte[] locBytes = location.getBytes("ISO-8859-1");
                                    location = new String(locBytes, "UTF-8");
                                    Log.d("Download", "redirect Location (fixed): " + location);
                                } catch (Exception e) {
                                    Log.e("Download", "encoding fix failed", e);
                                }
                            } else {
                                Log.d("Download", "redirect Location already decoded, skipping fix");
                            }
                        }
                    }

                    if (location != null && location.length() > 0) {
                        // Make absolute URL if needed
                        if (!location.startsWith("http")) {
                            int idx = baseUrl.indexOf("/", 8);
                            String siteBase = idx > 0 ? baseUrl.substring(0, idx) : baseUrl;
                            location = siteBase + "/" + location;
                        }
                        final String directUrl = location;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startDownload(directUrl);
                            }
                        });
                    } else {
                        Log.e("Download", "no redirect location, response=" + dlResp);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AppDetailActivity.this,
                                        R.string.download_url_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (final Exception e) {
                    Log.e("Download", "resolve redirect failed", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppDetailActivity.this,
                                    getString(R.string.network_error) + ": " + cleanErrorMessage(e.getMessage(), null),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();

    }
}
