package com.veltera.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.FileProviderCompat;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.LanzouResolver;
import com.veltera.app.util.MimeTypes;
import com.veltera.app.util.StorageUtil;
import com.veltera.app.util.StoragePermissionHelper;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class AppDetailActivity extends BaseActivity {

    private static ExecutorService executor = Executors.newFixedThreadPool(2);

    // ---------- 主数据 ----------
    private String appId;

    // ---------- 主 UI ----------
    private TextView titleView;
    private TextView androidVersionView;
    private TextView descriptionView2;
    private TextView priceView;
    private LinearLayout buttonRow;
    private TextView downloadButton2;
    private ProgressBar downloadProgressBar;
    private TextView cancelHintView;
    private ViewGroup container;
    private TextView commentsTitle;
    private TextView commentStatusView;
    private TextView commentEmptyView;
    // 下载状态，-1 为初始状态
    private int downloadState = -1;
    private int buttonIndex = -1;
    private String pendingUrl = null;
    private boolean contentReady = false;

    // ---------- 截屏查看 ----------
    private ArrayList<String> screenshotUrls = new ArrayList<>();
    private boolean imagesLoaded = false;      // 是否加载过竖图（决定最终排列方式）
    private boolean imagesDirty = false;       // 是否加载过横图
    private int currentImageIndex = 0;         // 当前最高竖图高度
    private final HashSet<ImageView> loadedImageViews = new HashSet<>();

    // ---------- 下载管理 ----------
    private boolean isDownloading = false;
    private boolean busy2 = false;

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

    // ---------- 评论 ----------
    private boolean commentsExhausted = false;
    private int deletedCommentId = 0;
    private List<VelteraApi.Comment> comments = new ArrayList<VelteraApi.Comment>();
    private int commentPage2 = 1;
    private int commentPageCount = 1;
    private boolean commentsEnd = false;
    private volatile int commentRequestId = 0;

    // =========================================================================
    //  评论加载
    // =========================================================================

    private void loadComments(final int targetId, final int pageIndex, final int requestId) {
        // 逐页拉取全部评论，全部拉完后一次性渲染
        VelteraApi.loadComments(targetId, pageIndex, 500, new VelteraApi.CommentListCallback() {
            public void onLoaded(final List<VelteraApi.Comment> result, final int total,
                    final int currentPage, final int totalPages) {
                // List and view state is touched only on the UI thread. The requestId check drops
                // results from a superseded load.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // 防止旧请求在切换 app 后写入新页面
                        if (requestId != commentRequestId) return;

                        // Pages are merged in order because the next page is requested only after
                        // this one is appended. Page size is 500.
                        for (VelteraApi.Comment c : result) comments.add(c);

                        if (currentPage < totalPages) {
                            // The same requestId is passed on, so a newer load started mid-chain
                            // still discards every later page of this one.
                            loadComments(targetId, currentPage + 1, requestId);
                            return;
                        }

                        // Everything arrives in one pass, so the paging fields go back to their
                        // single-page values.
                        commentsEnd = false;

                        commentPage2 = 1;
                        commentPageCount = 1;
                        commentsExhausted = false;

                        // 一次性渲染完成
                        commentStatusView.setVisibility(View.GONE);
                        if (commentsTitle != null) {
                            commentsTitle.setText(
                                getString(R.string.comments) + " (" + total + ")");
                        }
                        buildCommentList();
                        if (comments.size() == 0) {
                            commentStatusView.setText(R.string.comment_empty);
                            commentStatusView.setVisibility(View.VISIBLE);
                        }

                        // deletedCommentId is set before a reload. Only after every page has
                        // arrived can its absence prove the delete worked.
                        if (deletedCommentId > 0) {
                            // 重新加载后仍能找到被删评论 → 删除失败
                            boolean found = (findItemById(deletedCommentId) != null);
                            // Cleared before the toast so a later reload does not report the same
                            // delete again.
                            deletedCommentId = 0;
                            Toast.makeText(AppDetailActivity.this,
                                found ? R.string.comment_delete_failed : R.string.comment_delete_success,
                                Toast.LENGTH_SHORT).show();
                        }
                        commentEmptyView.setVisibility(View.GONE);
                    }
                });
            }

            public void onError(final String msg) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (requestId != commentRequestId) return;
                        commentsEnd = false;
                        String clean = cleanErrorMessage(msg, "network:");
                        // With nothing loaded the error shows inline. Otherwise a toast keeps the
                        // comments already merged, including earlier pages of this chain, on
                        // screen.
                        if (comments.size() == 0) {
                            commentStatusView.setText(getString(R.string.comment_load_failed_prefix)
                                + ": " + clean);
                            commentStatusView.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(AppDetailActivity.this,
                                getString(R.string.comment_load_failed_prefix) + ": " + clean,
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    // =========================================================================
    //  下载进度显示（更新按钮上的百分比）
    // =========================================================================

    private void showDownloadProgress(int progress, long loaded, long total) {
        String text;
        if (progress < 0) {
            text = getString(R.string.downloading);
        } else if (progress >= 100) {
            text = "100%";
        } else if (total >= 4 * 1024 * 1024 && loaded > 0) {
            // One decimal place for files of 4 MiB or more. Example: 5,000,000 of 8,388,608 bytes
            // gives 596, shown as "59.6%". The long multiply keeps loaded * 1000 from overflowing
            // int.
            long pct = loaded * 1000L / total;
            text = (pct / 10) + "." + (pct % 10) + "%";
        } else {
            text = progress + "%";
        }
        if (downloadButton2 != null) {
            downloadButton2.setVisibility(View.VISIBLE);
            downloadButton2.setText(text);
        }
        if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
        if (cancelHintView != null) cancelHintView.setVisibility(View.GONE);
    }

    private void startDownload(final int btnIndex, String url) {
        if (url != null && url.length() > 0) {
            openDownloadLink(url);
        } else {
            checkLoginAndDownload(btnIndex, false);
        }
    }

    private void resolveDownloadLink(final int btnIndex, final String url, final boolean fromApi) {
        // Refuses to start while a download or resolve is already running.
        if (isDownloading || busy2) return;
        if (downloadButton2 != null) {
            downloadButton2.setVisibility(View.VISIBLE);
            downloadButton2.setText(R.string.download_resolving);
        }
        // Network and JSON work stay off the UI thread. onLanzouResolved and showLanzouFallback
        // are called from this thread.
        new Thread(new Runnable() {
            public void run() {
                String fileUrl = "";
                boolean serverOk = false;

                // The server step runs only for API buttons with a real index. Otherwise
                // resolution goes straight to the local resolver.
                if (fromApi && btnIndex >= 0) {
                    try {
                        SharedPreferences prefs =
                            getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                        String apiKey = prefs.getString("api_key", "");
                        ArrayList<String> headers = new ArrayList<String>();
                        // The header list holds alternating name and value entries. The key is
                        // sent only when one is stored.
                        if (apiKey != null && apiKey.length() > 0) {
                            headers.add("API-Key");
                            headers.add(apiKey);
                        }
                        StringBuilder params = new StringBuilder();
                        params.append("app_id=").append(URLEncoder.encode(appId, "UTF-8"));
                        params.append("&btn_index=").append(btnIndex);
                        String body = HttpUtil.post(
                            VelteraApi.getBaseUrl() + "/api/download.php",
                            params.toString(), headers);

                        JSONObject json = new JSONObject(body);
                        if (json.optInt("code") == 200) {
                            serverOk = true;
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                fileUrl = data.optString("download_url", "");
                            }
                            // -1 means the server sent no balance, and the stored coins are left
                            // unchanged.
                            int coinsLeft = -1;
                            if (data != null) coinsLeft = data.optInt("coins_left", -1);
                            if (coinsLeft >= 0) {
                                prefs.edit().putInt("coins", coinsLeft).commit();
                            }
                            // When the server hands back a Lanzou link, fileUrl is cleared so the
                            // local resolver below runs on the original url argument, not the
                            // returned link. serverOk stays true, so no download count is reported
                            // for that case.
                            if (fileUrl.length() > 0 && isLanzouUrl(fileUrl)) {
                                // 后端返回蓝奏链接：改由本地解析
                                fileUrl = "";
                            } else {
                                serverOk = true;
                            }
                        }
                    } catch (Throwable t) {
                        // If the failure comes after a 200 code, serverOk stays true and no count
                        // is reported.
                        Log.w("Download", "server lanzou resolve failed", t);
                        fileUrl = "";
                    }

                    // 服务端未成功处理时上报下载计数
                    if (!serverOk) {
                        reportDownloadCount();
                    }
                }

                if (fileUrl.length() > 0) {
                    onLanzouResolved(fileUrl);
                    return;
                }

                String resolvedUrl = null;
                try {
                    resolvedUrl = LanzouResolver.resolveDownloadUrl(url, null, AppDetailActivity.this);
                } catch (Throwable t) {
                    Log.w("Download", "local lanzou resolve failed", t);
                    resolvedUrl = "";
                }
                // A null or empty local result both fall back to showLanzouFallback with the
                // original url.
                if (resolvedUrl != null && resolvedUrl.length() > 0) {
                    onLanzouResolved(resolvedUrl);
                } else {
                    showLanzouFallback(url);
                }
            }
        }).start();
    }

    // =========================================================================
    //  评论回复递归收集
    // =========================================================================

    private void collectReplies(int parentId, Map<Integer, List<VelteraApi.Comment>> repliesByParent,
                                List<VelteraApi.Comment> visibleComments, int depth,
                                HashSet<Integer> seenIds) {
        // The depth cap is what ends recursion if a reply chain loops back on itself. seenIds is
        // only recorded here, never consulted.
        if (depth > 12) return;
        List<VelteraApi.Comment> replies = repliesByParent.get(Integer.valueOf(parentId));
        if (replies == null) return;
        // Depth-first order, so each reply is followed directly by its own replies.
        for (VelteraApi.Comment reply : replies) {
            seenIds.add(Integer.valueOf(reply.id));
            visibleComments.add(reply);
            collectReplies(reply.id, repliesByParent, visibleComments, depth + 1, seenIds);
        }
    }

    // =========================================================================
    //  下载按钮点击处理
    // =========================================================================

    private void handleDownloadButton(int btnIndex, JSONObject btn) {
        // A null button does nothing.
        if (btn != null) {
            String text      = btn.optString("text", "");
            String type      = btn.optString("type", "");
            String url       = btn.optString("url", "");
            int coins        = btn.optInt("coins", 0);
            boolean isPurchased = btn.optBoolean("is_purchased", false);
            // 有 is_unlocked 时以其为准，否则看 is_purchased
            boolean hasUnlock         = btn.has("is_unlocked");
            boolean isUnlocked        = btn.optBoolean("is_unlocked", false);
            boolean needPay           = btn.optBoolean("need_pay", false);

            boolean needCoin;
            if (isCoinType(type, text) || needPay) {
                if (hasUnlock) {
                    // When is_unlocked is present it alone decides, and is_purchased and the local
                    // purchase record are ignored. coins 0 never asks for payment.
                    needCoin = !isUnlocked && coins > 0;
                } else {
                    needCoin = coins > 0 && !isPurchased && !isButtonPurchased(btnIndex);
                }
                if (needCoin) {
                    showPurchaseDialog(btnIndex, coins);
                } else {
                    // Coin buttons that need no payment still require an API key.
                    checkLoginAndDownload(btnIndex, true);
                    return;
                }
            } else {
                String linkUrl = parseKind(btn);
                if (linkUrl.length() > 0) {
                    if (isExternalHost(linkUrl)) {
                        // Share links wait for storage permission. pendingUrl and buttonIndex are
                        // stored first so the permission result can continue the same download.
                        if (isShareLink(url)) {
                            buttonIndex = btnIndex;
                            pendingUrl = url;
                            if (!StoragePermissionHelper.hasStoragePermission(this)) {
                                StoragePermissionHelper.requestStoragePermission(this);
                            } else {
                                startDownloadFor(url);
                            }
                        } else {
                            startDownload(btnIndex, url);
                        }
                    } else {
                        if (url != null && url.length() > 0) {
                            pendingUrl = url;
                            buttonIndex = btnIndex;
                            if (!StoragePermissionHelper.hasStoragePermission(this)) {
                                StoragePermissionHelper.requestStoragePermission(this);
                            } else {
                                startDownloadFor(pendingUrl);
                            }
                        } else {
                            checkLoginAndDownload(btnIndex, false);
                        }
                    }
                    return;
                }
                checkLoginAndDownload(btnIndex, false);
                return;
            }
        }
    }

    private void checkLoginAndDownload(int btnIndex, boolean needLogin) {
        // Clears any link from an earlier button so a permission result continues through
        // requestDownloadUrl for buttonIndex.
        pendingUrl = null;
        SharedPreferences prefs =
            getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        String apiKey = prefs.getString("api_key", "");
        // 只有 needLogin 时才检查登录，否则直接尝试
        if (needLogin && (apiKey == null || apiKey.length() == 0)) {
            Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
        } else {
            buttonIndex = btnIndex;
            if (!StoragePermissionHelper.hasStoragePermission(this)) {
                StoragePermissionHelper.requestStoragePermission(this);
            } else {
                requestDownloadUrl(btnIndex);
            }
        }
    }

    // =========================================================================
    //  兼容方法
    // =========================================================================

    private static void setInputTypeCompat(EditText input, int inputType) {
        // setInputType is looked up at runtime. Where the call fails, input type 0 removes the key
        // listener to make the field read-only, and any other value gets a plain text listener.
        // Fallback errors are ignored.
        try {
            java.lang.reflect.Method m =
                EditText.class.getMethod("setInputType", new Class[]{int.class});
            m.invoke(input, Integer.valueOf(inputType));
        } catch (Throwable e1) {
            try {
                if (inputType == 0) {
                    input.setKeyListener(null);
                } else {
                    input.setKeyListener(TextKeyListener.getInstance());
                }
            } catch (Throwable e2) {
            }
        }
    }

    // =========================================================================
    //  截图缩放
    // =========================================================================

    private void scaleScreenshot(ImageView imageView, Bitmap result) {
        if (imageView != null && result != null && result.getWidth() > 0 && result.getHeight() > 0) {
            int w = result.getWidth();
            int h = result.getHeight();
            int newWidth;
            int newHeight;
            boolean fillWidth;
            // Once both portrait and landscape shots are seen, every shot takes the tallest
            // portrait height. Example: 1920x1080 at height 600 becomes 1066 wide. Anything wider
            // than the screen minus 24dp is capped and cropped.
            if (imagesLoaded && imagesDirty && currentImageIndex > 0) {
                // 竖图和横图都出现过：统一用 currentImageIndex 作为高度
                newHeight = currentImageIndex;
                newWidth = Math.max(1, (int) ((float) w / (float) h * (float) newHeight));
                // 超出屏幕宽度时限制宽度并裁剪
                if (container instanceof FlowLayout) {
                    int maxWidth = getResources().getDisplayMetrics().widthPixels - dpToPixels(24);
                    if (maxWidth > 0 && newWidth > maxWidth) {
                        newWidth = maxWidth;
                        fillWidth = true;
                    } else {
                        fillWidth = false;
                    }
                } else {
                    fillWidth = false;
                }
            } else {
                // 保持比例，宽度固定 100dp
                newWidth = dpToPixels(100);
                newHeight = Math.max(dpToPixels(20), (int) ((float) h / (float) w * (float) newWidth));
                fillWidth = false;
            }

            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // Without layout params the size stays as is, but the scale type is still applied.
            if (lp != null) {
                lp.width = newWidth;
                lp.height = newHeight;
                imageView.setLayoutParams(lp);
            }
            imageView.setScaleType(fillWidth ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        }
    }

    private void showScreenshot(ImageView imageView, Bitmap bitmap, boolean watch) {
        imageView.setImageBitmap(bitmap);
        // With watch false only the bitmap is set. Any exception below leaves the bitmap shown at
        // its old size.
        if (watch && bitmap != null && bitmap.getWidth() > 0) {
            try {
                loadedImageViews.add(imageView);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // A square bitmap sets neither flag.
                if (h > w) {
                    imagesLoaded = true;
                    int scaledH = Math.max(dpToPixels(20), (int) ((float) h / (float) w * (float) dpToPixels(100)));
                    // Uses the same formula as the fixed-width branch of scaleScreenshot, so the
                    // shared height equals the tallest portrait thumbnail. It only grows.
                    if (scaledH > currentImageIndex) currentImageIndex = scaledH;
                } else if (w > h) {
                    imagesDirty = true;
                }

                // After both orientations appear, all thumbnails are handled together by
                // releaseThumbnails instead of resizing this one.
                if (imagesLoaded && imagesDirty) {
                    // 竖图和横图都出现过
                    releaseThumbnails();
                } else {
                    scaleScreenshot(imageView, bitmap);
                }
            } catch (Throwable t) {
            }
        }
    }

    // =========================================================================
    //  截图轮播 / 全屏查看
    // =========================================================================

    private void showScreenshotAt(ImageView iv, TextView counter, int idx, ImageZoomTouchListener zoomListener) {
        // Out-of-range indexes are ignored. The counter below is 1-based.
        if (idx < 0 || idx >= screenshotUrls.size()) return;
        String url = screenshotUrls.get(idx);
        Log.d("Screenshot", "loading: " + url);
        showImage(url, iv);
        counter.setText((idx + 1) + " / " + screenshotUrls.size());
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (zoomListener != null) zoomListener.reset();
        // 预加载相邻图片
        if (idx - 1 >= 0) prefetchImage(screenshotUrls.get(idx - 1), 0);
        if (idx + 1 < screenshotUrls.size()) prefetchImage(screenshotUrls.get(idx + 1), 0);
    }

    // =========================================================================
    //  评论操作：复制 / 删除评论
    // =========================================================================

    private void showCommentActions(final VelteraApi.Comment comment) {
        String[] items = {
            getString(R.string.comment_copy),
            getString(R.string.download_manager_delete)
        };
        new AlertDialog.Builder(BaseActivity.wrapWithTheme(this))
            .setTitle(R.string.comment_actions_title)
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // Indexes follow the order of items: 0 copies, 1 deletes.
                    if (which == 0) {
                        copyPackageName(comment);
                    } else if (which == 1) {
                        deleteComment(comment);
                    }
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void openDownloadedFile(String fileName) {
        // fileName is appended straight to the directory string, so that string must end with a
        // separator.
        File file = new File(StorageUtil.getDownloadDir(this) + fileName);
        if (!file.isFile()) {
            Toast.makeText(this, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
            // A missing file returns the button to its initial state.
            downloadState = -1;
            updateActionButton();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProviderCompat.getUriForFile(this, file),
                MimeTypes.getMimeType(file.getName().toLowerCase(Locale.US)));
            // The read grant lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
        }
    }
}
