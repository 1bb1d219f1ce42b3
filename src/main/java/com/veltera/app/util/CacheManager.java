/*
 * Keeps decoded bitmaps in memory under string keys, in one shared LruCache reached through
 * getInstance, with each entry weighed by its byte count.
 */
package com.veltera.app.util;

import android.graphics.Bitmap;

/** 内存里的图片缓存，按字节数淘汰最久未用的图片。 */
public class CacheManager {
    private static CacheManager instance;

    private final LruCache<String, Bitmap> cache;

    private CacheManager() {
        // The budget is one eighth of the heap limit, capped to fit the int argument; a 256 MB
        // limit gives 32 MB.
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) instance = new CacheManager();
        return instance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return;
        cache.put(key, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
