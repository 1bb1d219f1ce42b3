/*
 * Loads images by URL from a memory cache, then a disk cache, then the network, and decodes them
 * downsampled by powers of two. The display methods tag the view with its URL and show either a
 * cached bitmap or a placeholder. On a miss they queue a LoadRequest in a per-URL pending list,
 * and only the first request for a URL schedules fetchAndDecode. That method drains the list,
 * fetches the bytes once, decodes and caches a bitmap per request, and posts each one to
 * mainHandler. loadBitmap is a separate path that skips merging and hands its result to a
 * callback.
 */
package com.veltera.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.veltera.app.util.CacheManager;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.ImageCache;
import com.veltera.app.util.ImageQualityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 统一图片加载器：
 * - 单例，复用同一个线程池
 * - 先读 CacheManager（内存），再读 ImageCache（磁盘），最后走网络
 * - 解码时按 View 的尺寸进行 inSampleSize 采样
 * - 同 URL 并发请求合并，只下载一次
 */
public class ImageLoader {
    /**
     * Created lazily by getInstance() under the class lock, so every caller shares the one pool,
     * handler and pending map.
     */
    private static ImageLoader instance;

    /**
     * Two worker threads serve both loadBitmap and the display path; further tasks wait in the
     * pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!(msg.obj instanceof LoadRequest)) return;
            LoadRequest req = (LoadRequest) msg.obj;
            ImageView v = req.viewRef != null ? req.viewRef.get() : null;
            // The view is updated only if it still exists, its tag still equals the request URL
            // and decoding produced a bitmap; a view retagged for another URL in the meantime,
            // such as a reused list row, keeps its newer image.
            if (v != null && v.getTag() != null && v.getTag().equals(req.url) && req.bitmap != null) {
                v.setImageBitmap(req.bitmap);
            }
        }
    };

    // 同 URL 合并请求（避免并发重复下载/解码）
    private static final Object lock = new Object();
    /**
     * Keyed by the raw URL rather than the cache key, so a thumbnail request and a full-size
     * request for the same URL share one download and are decoded separately. An entry lives from
     * the first request until fetchAndDecode removes it, and every access holds lock.
     */
    private static final HashMap<String, ArrayList<LoadRequest>> pendingRequests = new HashMap<String, ArrayList<LoadRequest>>();

    private ImageLoader() {
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    // Bitmap 回调接口
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    // 异步加载指定 URL 为 Bitmap，并回调到主线程。
    public void loadBitmap(final Context context, final String url, final int reqWidth, final BitmapCallback cb) {
        if (cb == null) return;
        // Empty URLs and default-avatar URLs report null at once, on the caller's thread, without
        // touching any cache.
        if (url == null || url.length() == 0 || isDefaultAvatar(url)) {
            cb.onBitmapLoaded(null);
            return;
        }

        final Context appContext = context != null ? context.getApplicationContext() : null;
        // The "w<reqWidth>:" prefix keeps these bitmaps apart from display()'s thumbnails of the
        // same URL, which are capped at 256px.
        final String cacheKey = "w" + reqWidth + ":" + (appContext != null ? ImageQualityUtils.appendImageQuality(appContext, url) : url);
        int screenWidth = 0;
        if (appContext != null) {
            screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
        }
        final int screenWidthPx = screenWidth;

        Bitmap memBitmap = CacheManager.getInstance().get(cacheKey);
        // A memory hit is also delivered synchronously; only misses go to the pool and come back
        // later through mainHandler. Unlike the display path, concurrent calls here are not
        // merged.
        if (memBitmap != null && !memBitmap.isRecycled()) {
            cb.onBitmapLoaded(memBitmap);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap out = null;
                try {
                    // The disk cache is keyed by the plain URL, so bytes fetched for one width
                    // serve every other width; only the decoded bitmap is cached per width.
                    byte[] data = appContext != null ? ImageCache.getImage(appContext, url) : null;
                    if (data == null || data.length == 0) {
                        data = HttpUtil.getBytes(url);
                        if (data != null && data.length > 0 && appContext != null) {
                            ImageCache.putImage(appContext, url, data);
                        }
                    }
                    if (data != null && data.length > 0) {
                        // The decode limit is reqWidth when positive, else the screen width, else
                        // 480; for example, reqWidth 0 on a 720px-wide screen decodes to at most
                        // 720px per side.
                        int maxSize = reqWidth > 0 ? reqWidth : (screenWidthPx > 0 ? screenWidthPx : 480);
                        out = decodeToSize(data, maxSize);
                        if (out != null) {
                            CacheManager.getInstance().put(cacheKey, out);
                        }
                    }
                } catch (Throwable e) {
                    // Any failure, including OutOfMemoryError, leaves result null, and the
                    // callback still runs exactly once.
                    e.printStackTrace();
                }
                final Bitmap result = out;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onBitmapLoaded(result);
                    }
                });
            }
        });
    }

    // 不需要进度：直接显示默认图，异步更新真实图。
    public void display(String url, ImageView imageView) {
        displayWithPlaceholder(url, imageView, R.drawable.ic_launcher);
    }

    // 显示指定占位图
    public void displayWithPlaceholder(String url, ImageView imageView, int placeholderResId) {
        displayInternal(url, imageView, placeholderResId, false);
    }

    // 原图显示版本：缓存 key 不带画质档位，按当前 View 尺寸的 3 倍（至少 512）解码/采样。
    public void displayFullSize(String url, ImageView imageView) {
        displayFullSizeWithPlaceholder(url, imageView, R.drawable.ic_launcher);
    }

    public void displayFullSizeWithPlaceholder(String url, ImageView imageView, int placeholderResId) {
        displayInternal(url, imageView, placeholderResId, true);
    }

    private void displayInternal(String url, ImageView imageView, int placeholderResId, boolean fullSize) {
        // The tag is set first, before any early return, so results still in flight for the view's
        // previous URL fail the handler's tag check and are dropped.
        imageView.setTag(url);

        if (isDefaultAvatar(url)) {
            imageView.setImageResource(placeholderResId);
            return;
        }

        Context ctx = imageView.getContext();

        // 先查 CacheManager：缓存 key 带上图片质量档位（原图模式用 nosample: 前缀）
        String cacheKey;
        if (fullSize) {
            cacheKey = "nosample:" + url;
        } else {
            cacheKey = ImageQualityUtils.appendImageQuality(ctx, url);
        }
        Bitmap cached = CacheManager.getInstance().get(cacheKey);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        // 先放占位
        imageView.setImageResource(placeholderResId);

        LoadRequest req = new LoadRequest();
        req.url = url;
        req.key = cacheKey;
        req.viewRef = new WeakReference<ImageView>(imageView);
        req.noSample = fullSize;
        try {
            // Sizes are read now, on the calling thread; an unmeasured view gives 0 here, and
            // decodeSampled then falls back to the screen width or 128.
            req.viewWidth = imageView.getWidth();
            req.viewHeight = imageView.getHeight();
            req.screenWidth = imageView.getResources().getDisplayMetrics().widthPixels;
        } catch (Throwable ignored) {
        }
        try {
            req.qualityLevel = ImageQualityUtils.getQualityLevel(ctx);
        } catch (Throwable ignored) {
            req.qualityLevel = 2;
        }
        try {
            req.appContext = ctx != null ? ctx.getApplicationContext() : null;
        } catch (Throwable ignored) {
        }

        boolean needDispatch = false;
        // Only the request that creates the URL's list dispatches a task; later ones join the list
        // and are served by that same fetch.
        synchronized (lock) {
            ArrayList<LoadRequest> pending = pendingRequests.get(url);
            if (pending == null) {
                pending = new ArrayList<LoadRequest>();
                pending.add(req);
                pendingRequests.put(url, pending);
                needDispatch = true;
            } else {
                pending.add(req);
            }
        }

        if (needDispatch) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fetchAndDecode(url);
                }
            });
        }
    }

    /**
     * Matches either the literal marker text or the given percent-escaped sequence; the URL is
     * uppercased first so that lowercase hex escapes match too.
     */
    private static boolean isDefaultAvatar(String url) {
        if (url == null) return false;
        return url.indexOf("默认头像") != -1 || url.toUpperCase().indexOf("%E9%BB%98%E8%AE%A4%E5%A4%B4%E5%83%8F") != -1;
    }

    private void fetchAndDecode(final String url) {
        ArrayList<LoadRequest> reqs;
        synchronized (lock) {
            // The list is taken out before any I/O, so a request arriving during the download
            // starts a new list and a new fetch instead of being lost.
            reqs = pendingRequests.remove(url);
        }
        if (reqs == null || reqs.isEmpty()) return;

        Context appContext = reqs.get(0).appContext;
        try {
            byte[] data = appContext != null ? ImageCache.getImage(appContext, url) : null;
            if (data == null || data.length == 0) {
                data = HttpUtil.getBytes(url);
                if (data != null && data.length > 0 && appContext != null) {
                    ImageCache.putImage(appContext, url, data);
                }
            }
            // When neither disk nor network returns bytes, every request in the batch is dropped
            // and its view keeps the placeholder.
            if (data == null || data.length == 0) return;

            // 逐请求回调（每个请求可能尺寸不同，分别解码）
            for (int i = 0; i < reqs.size(); i++) {
                LoadRequest req = reqs.get(i);
                Bitmap bitmap = decodeSampled(req, data);
                if (bitmap != null) {
                    // Each request is decoded to its own target size; requests that share a key
                    // overwrite each other's cache entry in list order.
                    CacheManager.getInstance().put(req.key, bitmap);
                }
                // A view that has already been garbage-collected gets no message, though its
                // bitmap is still cached above.
                if (req.viewRef != null && req.viewRef.get() != null) {
                    req.bitmap = bitmap;
                    Message msg = mainHandler.obtainMessage();
                    msg.obj = req;
                    mainHandler.sendMessage(msg);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private Bitmap decodeSampled(LoadRequest req, byte[] data) {
        Bitmap out = null;
        try {
            // 第一遍：只读边界
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

            int targetPx;
            if (req.noSample) {
                // 原图模式：View 尺寸取不到时用屏幕宽度，目标为其 3 倍，至少 512
                int w = Math.max(req.viewWidth, req.viewHeight);
                if (w <= 0) w = req.screenWidth;
                // For example, a 300x200 view gives 900, an unmeasured view on a 720px screen
                // gives 2160, and when the screen width is also 0 the floor of 512 applies.
                targetPx = w * 3;
                if (targetPx < 512) targetPx = 512;
            } else {
                // 基于 View 尺寸选择采样目标尺寸
                int w = Math.max(req.viewWidth, req.viewHeight);
                // Unmeasured views use 128 before the quality adjustment, and the result is capped
                // at 256.
                if (w <= 0) w = 128;
                targetPx = ImageQualityUtils.computeTargetSize(w, req.qualityLevel);
                // 上限 256
                if (targetPx > 256) targetPx = 256;
            }

            // 计算 inSampleSize
            int sample = 1;
            // The sample doubles until both divided sides fit: a 2000x1500 image with target 256
            // goes through 1, 2 and 4 to 8, giving 250x187.
            while ((bounds.outWidth / sample) > targetPx || (bounds.outHeight / sample) > targetPx) {
                sample *= 2;
            }

            // 第二遍解码
            bounds.inJustDecodeBounds = false;

            // 防止极端情况下 OOM；解码失败时加大采样重试
            for (int i = 0; i < 5; i++) {
                try {
                    // There are at most five attempts, and each OutOfMemoryError or null result
                    // doubles the sample, so starting from 8 the tries are 8, 16, 32, 64 and 128,
                    // with null returned if all of them fail.
                    bounds.inSampleSize = sample;
                    out = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                } catch (OutOfMemoryError e) {
                    sample *= 2;
                    continue;
                }
                if (out != null) break;
                sample *= 2;
            }
        } catch (Throwable e) {
            out = null;
        }
        return out;
    }

    // 解码到不超过 maxPx 宽高的 bitmap（只缩小不放大）
    private Bitmap decodeToSize(byte[] data, int maxPx) {
        Bitmap out = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

            // 计算采样率
            int sample = 1;
            // This is the same power-of-two search against maxPx: a 1080x1920 image with maxPx 480
            // stops at 4, giving 270x480, because a side equal to the limit fits.
            while ((bounds.outWidth / sample) > maxPx || (bounds.outHeight / sample) > maxPx) {
                sample *= 2;
            }

            bounds.inJustDecodeBounds = false;
            for (int i = 0; i < 5; i++) {
                try {
                    bounds.inSampleSize = sample;
                    out = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                } catch (OutOfMemoryError e) {
                    sample *= 2;
                    continue;
                }
                if (out != null) break;
                sample *= 2;
            }
        } catch (Throwable e) {
            out = null;
        }
        return out;
    }

    /**
     * A per-view snapshot taken on the calling thread, so workers never read the view; bitmap is
     * filled in by fetchAndDecode and read by mainHandler.
     */
    static class LoadRequest {
        String url;
        String key;
        WeakReference<ImageView> viewRef;
        Bitmap bitmap;
        boolean noSample;
        int viewWidth;
        int viewHeight;
        int screenWidth;
        int qualityLevel = 2;

        Context appContext;
    }
}
