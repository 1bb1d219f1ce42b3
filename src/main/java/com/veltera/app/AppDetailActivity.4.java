package com.veltera.app;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.veltera.app.Comment;
import com.veltera.app.util.BadgeText;
import com.veltera.app.util.CacheManager;
import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.ImageCache;
import com.veltera.app.util.ImageQualityUtils;
import com.veltera.app.util.JsonUtils;
import com.veltera.app.util.LinkUtils;
import com.veltera.app.util.MemberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDetailActivity extends BaseActivity {

    private static AtomicInteger nextRequestId = new AtomicInteger();

    private ArrayList<String> screenshotUrls = new ArrayList<>();
    private ArrayList<ImageView> imageViews = new ArrayList<>();

    private String appId;

    private int submitterId;
    private String appName, appVersion;
    private TextView titleView, descriptionView2, androidVersionView, categoryView, archView,
            categoriesView, descriptionView, appIdView;

    private String lastQuery = "", submitterAvatar = "", errorText = "", installText = "";
    private int errorCode;

    private TextView priceView;


    private LinearLayout buttonRow;

    private JSONArray buttons = null;

    private int buttonIndex = -1;

    private ImageButton cancelButton;
    private boolean collected;

    private ImageButton tipButton;
    private TextView tipText;
    private boolean alreadyDownloaded;

    private View loadingView, contentView, bottomBar;
    private TextView downloadButton2;
    private TextView pauseButton;
    private ImageView iconView;
    private TextView ratingCountView;

    private int cursorX = 0;
    private int commentPage = 0;
    private boolean contentReady = false;
    private int scrollStep = 0;
    private boolean imagesLoaded = false;
    private int myRating = 0;

    private EditText commentInput;
    private LinearLayout galleryContainer;

    private static class ReplyTarget {
        final Comment comment;
        final int position;
        final boolean expanded;
        ReplyTarget(Comment comment, int position, boolean expanded) {
            this.comment = comment;
            this.position = position;
            this.expanded = expanded;
        }
    }

    private static java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newFixedThreadPool(2);

    private void showImage(final String imageUrl, final ImageView view) {
        showImageSized(imageUrl, view, 0, true);
    }

    private void showImageSized(final String imageUrl, final ImageView view, final int maxWidth,
                                final boolean useQuality) {
        showImageScaled(imageUrl, view, maxWidth, useQuality, false);
    }

    private void showImageScaled(final String imageUrl, final ImageView view, final int maxWidth,
                                 final boolean useQuality, final boolean opticalBounds) {
        // The view is tagged with its URL so the async callback can tell whether the view was
        // rebound to another image before loading finished.
        view.setTag(imageUrl);
        // The key includes maxWidth, so the same URL at different widths is cached as separate
        // bitmaps.
        final String cacheKey = buildSlotKey(imageUrl, maxWidth);
        Bitmap mem = CacheManager.getInstance().get(cacheKey);
        if (mem != null) {
            showScreenshot(view, mem, opticalBounds);
            return;
        }
        // While the full image loads, the 100dp version is shown if cached, or else the launcher
        // icon as a placeholder.
        Bitmap thumb = CacheManager.getInstance().get(buildSlotKey(imageUrl, dpToPixels(100)));
        if (thumb != null) {
            showScreenshot(view, thumb, opticalBounds);
        } else {
            view.setImageResource(R.drawable.ic_launcher);
        }

        loadImageToCache(imageUrl, maxWidth, useQuality, new Runnable() { @Override public void run() {
            // The image is applied only if the tag still matches this URL. Otherwise the view now
            // belongs to a different image.
            if (view.getTag() != null && view.getTag().equals(imageUrl)) {
                Bitmap bitmap = CacheManager.getInstance().get(cacheKey);
                if (bitmap != null) showScreenshot(view, bitmap, opticalBounds);
            }
        }});
    }

    /**
     * 预热图片缓存，不绑定 View，图片加载完成后自动存入 CacheManager
     */
    private void prefetchImage(String url, int targetWidth) {
        // A null or empty URL is ignored. An already cached key queues no work.
        if (url == null || url.length() == 0) return;
        String cacheKey = buildSlotKey(url, targetWidth);
        if (CacheManager.getInstance().get(cacheKey) != null) return;
        // 加载完成后存入 CacheManager
        loadImageToCache(url, targetWidth, true, null);
    }

    /**
     * 将图片加载到 CacheManager，加载完成后执行回调
     */
    private void loadImageToCache(final String url, final int targetWidth,
                                  final boolean scaleToQuality, final Runnable onLoaded) {
        final String cacheKey = buildSlotKey(url, targetWidth);
        // A static two-thread pool shared by all instances, so at most two image loads run at once
        // and work outlives this activity.
        executor.execute(new Runnable() { @Override public void run() {
            java.io.File tempFileToDelete = null;
            try {
                // The disk cache is read first. The network is used only when it has no data.
                byte[] data = ImageCache.getImage(AppDetailActivity.this, url);
                if (data == null || data.length == 0) {
                    Exception lastException = null;
                    boolean downloaded = false;
                    // At most three download attempts, 500 ms apart. On the third failure the
                    // exception is rethrown to the outer catch, so no onLoaded callback runs.
                    for (int attempt = 0; attempt < 3 && !downloaded; attempt++) {
                        // Each attempt gets a new temp name built from the URL hash, the time and
                        // a process-wide counter. This keeps concurrent loads of the same URL from
                        // sharing a file.
                        tempFileToDelete = new java.io.File(getCacheDir(),
                                "scr_" + Math.abs(url.hashCode()) + "_" + System.currentTimeMillis() + "_"
                                        + nextRequestId.incrementAndGet() + ".img");
                        try {
                            java.net.HttpURLConnection conn = HttpUtil.openConnection(url, "GET", null);
                            conn.connect();
                            java.io.InputStream in = conn.getInputStream();
                            java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFileToDelete);
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                fos.write(buffer, 0, n);
                            }
                            fos.close();
                            in.close();
                            conn.disconnect();
                            downloaded = true;
                        } catch (Exception ex) {
                            lastException = ex;
                            // A failed attempt deletes its partial file, so a later read never
                            // sees half-written data.
                            if (tempFileToDelete != null) {
                                tempFileToDelete.delete();
                                tempFileToDelete = null;
                            }
                            if (attempt >= 2) throw lastException;
                            try { Thread.sleep(500); } catch (InterruptedException ignored) {
                                // Do Nothing
                            }
                        }
                    }
                    // Bytes are read back from the temp file and stored in the disk cache only
                    // when non-empty.
                    if (downloaded && tempFileToDelete != null) {
                        // 从文件读取缓存数据
                        data = HttpUtil.readBytes(new java.io.FileInputStream(tempFileToDelete));
                        if (data != null && data.length > 0) {
                            ImageCache.putImage(AppDetailActivity.this, url, data);
                        }
                    } else {
                        if (tempFileToDelete != null) tempFileToDelete.delete();
                        return;
                    }
                }
                if (data == null || data.length == 0) {
                    if (tempFileToDelete != null) tempFileToDelete.delete();
                    return;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A bounds-only decode reads the dimensions without allocating pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                int targetSize = targetWidth;
                // A targetWidth of 0 or less means screen width, with 480 when that can't be read.
                if (targetSize <= 0) {
                    try {
                        targetSize = getResources().getDisplayMetrics().widthPixels;
                    } catch (Exception e) {
                        // Do Nothing
                    }
                }
                if (targetSize <= 0) targetSize = 480;
                // Quality level 1 is used when scaling to the quality setting is off.
                int qualityLevel = scaleToQuality
                        ? ImageQualityUtils.getQualityLevel(AppDetailActivity.this)
                        : 1;
                int maxSize = ImageQualityUtils.computeSampleSize(targetSize,
                        qualityLevel);
                int sampleSize = 1;
                // Power-of-two sample size, doubled until both edges fit within maxSize. For
                // example, a 2000x1200 image with maxSize 600 gives 2000/2 = 1000 (too big), then
                // 2000/4 = 500 and 1200/4 = 300, so sampleSize is 4.
                while (opts.outWidth / sampleSize > maxSize || opts.outHeight / sampleSize > maxSize) {
                    sampleSize *= 2;
                }
                opts.inJustDecodeBounds = false;
                Bitmap bitmap = null;
                // Up to five decode tries. Each OutOfMemoryError or null result doubles the sample
                // size, so 4 can grow to 8, 16, 32 and 64. If all five fail, nothing is cached.
                for (int attempt = 0; attempt < 5; attempt++) {
                    try {
                        opts.inSampleSize = sampleSize;
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    } catch (OutOfMemoryError e) {
                        sampleSize *= 2;
                        continue;
                    }
                    if (bitmap != null) break;
                    sampleSize *= 2;
                }
                if (bitmap != null) CacheManager.getInstance().put(cacheKey, bitmap);
                // The callback is posted even when decoding gave no bitmap. The callback rechecks
                // the cache for that reason.
                if (onLoaded != null) runOnUiThread(onLoaded);
                if (tempFileToDelete != null) {
                    tempFileToDelete.delete();
                    tempFileToDelete = null;
                }
            } catch (Throwable e) {
                Log.e("Screenshot", "load error: " + url, e);
            } finally {
                if (tempFileToDelete != null) tempFileToDelete.delete();
            }
        }});
    }

    /**
     * Hidden comments are dropped first, so the last flag lands on the last visible comment. Every
     * entry gets position 1.
     */
    private void addCommentItems(List<Comment> comments) {
        ArrayList<Comment> visible = new ArrayList<>();
        for (int i = 0; i < comments.size(); i++) {
            if (!comments.get(i).hidden) {
                visible.add(comments.get(i));
            }
        }
        for (int i = 0; i < visible.size(); i++) {
            listItems.add(new ReplyTarget(visible.get(i), 1, i == visible.size() - 1));
        }
    }

    private void setCollected(boolean isCollected) {
        this.collected = isCollected;
        if (cancelButton != null)
            cancelButton.setImageResource(isCollected ? R.drawable.ic_collected
                    : R.drawable.ic_collection);
    }

    /**
     * The tip button is shown and enabled only when not yet downloaded and tipping is allowed.
     */
    private void setTipState(boolean downloaded, boolean canTip, int tipTotal) {
        this.alreadyDownloaded = downloaded;
        if (tipButton != null) {
            tipButton.setImageResource(downloaded ? R.drawable.ic_tip_done : R.drawable.ic_tip);
            boolean show = !downloaded && canTip;
            tipButton.setVisibility(show ? View.VISIBLE : View.GONE);
            tipButton.setEnabled(show);
        }
        if (tipText != null) {
            String prefix = downloaded ? getString(R.string.tip_done)
                    : getString(R.string.tip_support);
            tipText.setText(prefix + "，" + getString(R.string.tip_total, tipTotal));
        }
    }

    private boolean isFocusTarget(View v) {
        if (v == null) return false;

        if (v == pauseButton || v == priceView) return true;

        if (buttonRow != null && isDescendantOf(v, buttonRow)) return true;

        return false;
    }

    /**
     * Walks the whole ancestor chain, not just the direct parent. The parent itself does not count
     * as its own descendant.
     */
    private boolean isDescendantOf(View child, ViewGroup parent) {
        if (child == null || parent == null) return false;
        android.view.ViewParent p = child.getParent();
        while (p != null) {
            if (p == parent) return true;
            p = p.getParent();
        }
        return false;
    }

    /**
     * Reports D-pad style navigation only on devices with no touchscreen. Any touch-capable
     * configuration returns false.
     */
    private boolean hasDpadNavigation() {
        try {
            android.content.res.Configuration cfg = getResources().getConfiguration();
            if (cfg.touchscreen != android.content.res.Configuration.TOUCHSCREEN_NOTOUCH) {
                return false;
            }
            return cfg.navigation == android.content.res.Configuration.NAVIGATION_DPAD
                    || cfg.navigation == android.content.res.Configuration.NAVIGATION_TRACKBALL
                    || cfg.navigation == android.content.res.Configuration.NAVIGATION_WHEEL;
        } catch (Throwable ignored) {
            // Do Nothing
        }
        return false;
    }

    /**
     * The action bar is shown only outside touch mode. If the root view can't be read, the mode
     * counts as non-touch and the bar is shown.
     */
    private void updateTouchMode() {
        if (bottomBar == null)
            return;
        boolean touchMode = false;
        try {
            View root = findViewById(android.R.id.content);
            touchMode = root != null && root.isInTouchMode();
        } catch (Throwable th) {
            // Do Nothing
        }
        setActionBarVisible(!touchMode);
    }

    /**
     * Priority order is download, pause, price, then the first eligible child of buttonRow.
     * Returns null when none is shown, focusable and enabled.
     */
    private View findFocusTarget() {
        if (downloadButton2 != null && downloadButton2.isShown() && downloadButton2.isFocusable()
                && downloadButton2.isEnabled())
            return downloadButton2;
        if (pauseButton != null && pauseButton.isShown() && pauseButton.isFocusable() && pauseButton.isEnabled())
            return pauseButton;
        if (priceView != null && priceView.isShown() && priceView.isFocusable() && priceView.isEnabled())
            return priceView;
        if (buttonRow != null) {
            for (int i = 0; i < buttonRow.getChildCount(); i++) {
                View v = buttonRow.getChildAt(i);
                if (v != null && v.isShown() && v.isFocusable() && v.isEnabled())
                    return v;
            }
        }
        return null;
    }

    private String getFocusedViewName() {
        try {
            View v = getCurrentFocus();
            return v == null ? "null" : v.getClass().getSimpleName();
        } catch (Throwable t) {
            return "err";
        }
    }

    /**
     * An explicit price_tag wins. Coin options clamp coins to 1..8, so 0 shows as "[金币1]" and 12
     * as "[金币8]". Every other option shows as free.
     */
    private String getPriceTag(int index) {
        JSONObject btn = getDownloadOption(index);
        if (btn == null) return "";
        String priceTag = btn.optString("price_tag", "");
        if (priceTag != null && priceTag.length() > 0) return priceTag;
        if (isCoinType(btn.optString("type", ""), btn.optString("text", ""))) {
            int coins = btn.optInt("coins", 0);
            if (coins < 1) coins = 1;
            if (coins > 8) coins = 8;
            return "[金币" + coins + "]";
        }
        return "[免费]";
    }

    /**
     * Before content is ready this only shows the cursor. The position is clamped so bottomBar
     * stays inside root: with root 800 wide and bar 200 wide, cursorX stays within 0..600.
     * commentPage serves as the vertical coordinate.
     */
    private void scrollContent(int dx, int dy) {
        View root = findViewById(android.R.id.content);
        if (root == null) return;
        if (!contentReady) {
            showCursor();
            return;
        }
        if (bottomBar == null) return;
        int w = bottomBar.getWidth();
        int h = bottomBar.getHeight();
        int maxX = root.getWidth() - w;
        if (maxX < 0) maxX = 0;
        int maxY = root.getHeight() - h;
        if (maxY < 0) maxY = 0;
        cursorX = Math.max(0, Math.min(maxX, cursorX + dx));
        commentPage = Math.max(0, Math.min(maxY, commentPage + dy));
        applyCursorPosition();
        updateAutoScroll();
    }

    /**
     * Empty or null content copies nothing and shows no toast.
     */
    private void copyPackageName(Comment comment) {
        try {
            String id = comment.content != null ? comment.content : "";
            if (id.length() > 0) {
                DeviceUtil.copyToClipboard(this, id);
                Toast.makeText(this, R.string.message_copied, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Do Nothing
        }
    }

    private final ArrayList<ReplyTarget> listItems = new ArrayList<>();

    private void bindDetails(JSONObject app) {
        final Resources res = getResources();
        appName = app.optString("title", getString(R.string.unknown));
        String appDesc = app.optString("description", "");
        String androidVer = app.optString("system_requirements", "");
        String fileSize = app.optString("file_size", "");
        String arch = app.optString("architecture", "");
        app.optInt("downloads", 0);
        app.optDouble("rating_avg", 0);
        int ratingCount = app.optInt("rating_count", 0);
        if (ratingCountView != null) ratingCountView.setText("(" + ratingCount + ")");
        int myRating = app.optInt("my_rating", 0);
        // The stored rating is overwritten only by a positive server value, so a 0 never clears a
        // rating already set here.
        if (myRating > 0) { this.myRating = myRating; refreshStarRating(); }
        appVersion = app.optString("package_name", "");

        // submitter
        JSONObject submitter = app.optJSONObject("submitter");
        // Submitter fields are reset before reading, so values from a previously bound app never
        // carry over when "submitter" is absent.
        lastQuery = getString(R.string.unknown);
        submitterAvatar = "";
        submitterId = 0;
        errorCode = 0;
        errorText = "";
        installText = "";
        if (submitter != null) {
            submitterId = submitter.optInt("id", 0);
            lastQuery = submitter.optString("nickname", getString(R.string.unknown));
            submitterAvatar = submitter.optString("avatar", "");
            errorCode = MemberUtils.getMemberType(submitter);
            errorText = JsonUtils.optNonBlankString(submitter, "member_expire", "");
            installText = BadgeText.getVerifyBadge(submitter);
        }

        // categories
        JSONArray cats = app.optJSONArray("categories");
        StringBuilder catSb = new StringBuilder();
        if (cats != null) {
            for (int i = 0; i < cats.length(); i++) {
                if (i > 0) catSb.append(" / ");
                catSb.append(cats.optString(i, ""));
            }
        }

        // Download buttons - stored as JSON objects
        this.buttons = app.optJSONArray("download_buttons");
        updateButtonList();

        // Screenshots
        JSONArray screenshots = app.optJSONArray("screenshots");
        // Screenshot URLs are replaced only when the response has a non-empty list. Entries may be
        // plain strings or objects with "url"; empty ones are skipped.
        if (screenshots != null && screenshots.length() > 0) {
            screenshotUrls.clear();
            for (int i = 0; i < screenshots.length(); i++) {
                String url = "";
                Object item = screenshots.opt(i);
                if (item instanceof String) {
                    url = (String) item;
                } else if (item instanceof JSONObject) {
                    url = ((JSONObject) item).optString("url", "");
                }
                if (url.length() > 0) {
                    // The "http" prefix check also matches https. Other paths are joined to the
                    // base URL with "/".
                    if (!url.startsWith("http")) {
                        url = VelteraApi.getBaseUrl() + "/" + url;
                    }
                    screenshotUrls.add(url);

                }
            }
            if (screenshotUrls.size() > 0) {
                populateImageStrip();
            }
        }

        // description
        titleView.setText(appName);
        descriptionView2.setText(appDesc);
        LinkUtils.linkify(descriptionView2);
        androidVersionView.setText(androidVer);
        categoryView.setText(res.getString(R.string.label_size) + ": " + fileSize);
        archView.setText(res.getString(R.string.device_filter_arch) + ": " + arch);
        descriptionView.setText(buildUploaderLabel(res));
        appIdView.setText(res.getString(R.string.label_app_id) + ": " + appId);

        if (catSb.length() > 0) {
            categoriesView.setText(catSb.toString());
            categoriesView.setTextColor(0xFFF39C12);
        } else {
            categoriesView.setText(R.string.type_ported);
            categoriesView.setTextColor(0xFFF39C12); // ORANGE
        }

        String iconUrl = app.optString("icon_url", "");
        // With no icon URL, iconView keeps whatever image it already has.
        if (iconUrl.length() != 0) {
            ImageLoader.getInstance().displayFullSize(iconUrl, iconView);
        }

        // Content becomes visible before comments start loading.
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        checkReplyFocus();
        updateActionButton();
        loadComments();
    }

    /**
     * Null or empty names return false without a query. Any lookup exception counts as not
     * installed.
     */
    private boolean isPackageInstalled(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    private boolean isCoinType(String type, String text) {
        return "coin".equals(type) || "2".equals(type);
    }

    /**
     * The method is looked up by reflection. False means it couldn't be found or invoked, so
     * callers can fall back.
     */
    private boolean setSoftInputShown(boolean shown) {
        if (commentInput == null) {
            return false;
        }
        try {
            java.lang.reflect.Method method = TextView.class.getMethod("setShowSoftInputOnFocus",
                    Boolean.TYPE);
            method.invoke(commentInput, Boolean.valueOf(shown));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The name is the option text before the first '['. For example, "Download [免费]" gives
     * "Download". A bracket at index 0 keeps the whole text. An empty result falls back to the
     * button text.
     */
    private String getDisplayName(int i) {
        String text = getOptionText(i);
        int bracket = text.indexOf('[');
        String name = bracket > 0 ? text.substring(0, bracket) : text;
        name = name.trim();
        if (name.length() == 0) {
            name = getDownloadButtonText(i);
        }
        return name;
    }
}
