/*
 * Draws a circular, centre-cropped avatar with an optional square badge over it, placed and sized
 * as percentages of the circle's diameter. configure stores the URLs and badge layout, clears both
 * bitmaps and asks ImageLoader for each non-empty URL. Each load callback keeps its bitmap only if
 * the matching URL field is unchanged, then calls invalidate. onDraw reads whatever bitmaps are
 * current at draw time. When there is no usable avatar bitmap it draws a default picture, which is
 * cached in a static field shared by every instance.
 */
package com.veltera.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AvatarView extends ImageView {
    private String avatarUrl;
    private String badgeUrl;
    private Bitmap mainBitmap;
    private Bitmap badgeBitmap;
    /**
     * Badge side length as a percent of the circle's diameter; configure turns zero or negative
     * input into 100.
     */
    private float sizePercent = 100;
    /**
     * Badge offsets from the top-left of the centred square, as percents of the diameter; they are
     * not clamped, so values outside 0 to 100 move the badge past the circle's bounds.
     */
    private float offsetXPercent = 0;
    private float offsetYPercent = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF destRect = new RectF();
    /**
     * Holds the first non-recycled default bitmap obtained; loadDefaultBitmap looks it up again
     * only if it is null or recycled.
     */
    private static Bitmap defaultBitmap;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both bitmaps are cleared before the loads start, so until the callbacks arrive onDraw shows
     * the default picture and no badge. For example, size 30 with x 70 and y 0 gives a badge 30%
     * of the diameter wide, starting 70% across the top edge.
     */
    public void configure(String url, String badge, float size, float x, float y) {
        avatarUrl = url;
        badgeUrl = badge;
        sizePercent = size > 0 ? size : 100;
        offsetXPercent = x;
        offsetYPercent = y;
        mainBitmap = null;
        badgeBitmap = null;
        loadImages();
        invalidate();
    }

    public void setAvatar(String url) {
        // Shows an avatar with no badge and the default badge layout.
        configure(url, null, 100, 0, 0);
    }

    @Override
    public void setImageResource(int resId) {
        // resId is not used; with all fields cleared, onDraw falls back to the default picture.
        mainBitmap = null;
        badgeBitmap = null;
        avatarUrl = null;
        badgeUrl = null;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mainBitmap = bitmap;
        invalidate();
    }

    private void loadImages() {
        Context context = getContext();
        if (context == null) return;
        if (avatarUrl != null && avatarUrl.length() > 0) {
            // The URL is captured here so the callback can tell whether a later configure has
            // replaced it.
            final String url = avatarUrl;
            ImageLoader.getInstance().loadBitmap(context, avatarUrl, 0, new ImageLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // Ignore results for a URL that has since been replaced
                    if (bitmap != null && url.equals(avatarUrl)) {
                        mainBitmap = bitmap;
                        invalidate();
                    }
                }
            });
        }
        if (badgeUrl != null && badgeUrl.length() > 0) {
            final String badge = badgeUrl;
            ImageLoader.getInstance().loadBitmap(context, badgeUrl, 0, new ImageLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (bitmap != null && badge.equals(badgeUrl)) {
                        badgeBitmap = bitmap;
                        invalidate();
                    }
                }
            });
        }
    }

    /**
     * Returns null when the drawable is not a BitmapDrawable or the lookup throws; onDraw then
     * skips the circle.
     */
    private Bitmap loadDefaultBitmap() {
        if (defaultBitmap != null && !defaultBitmap.isRecycled()) return defaultBitmap;
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_avatar);
            if (drawable instanceof BitmapDrawable) {
                defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        } catch (Throwable ignored) {
        }
        return defaultBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;
        int diameter = Math.min(viewWidth, viewHeight);
        float centerX = viewWidth / 2.0f;
        float centerY = viewHeight / 2.0f;
        float radius = diameter / 2.0f;
        Bitmap source = mainBitmap;
        if (source == null || source.isRecycled()) {
            source = loadDefaultBitmap();
        }
        if (source != null && !source.isRecycled() && source.getWidth() > 0 && source.getHeight() > 0) {
            // Taking the larger ratio makes the image cover the whole circle, as in a centre crop.
            // For a 200x100 bitmap and a diameter of 100, the scale is max(0.5, 1) = 1, so the
            // image stays 200x100 and the translation shifts it 50 px left of the circle's square.
            float scale = Math.max(diameter / (float) source.getWidth(), diameter / (float) source.getHeight());
            float scaledWidth = scale * source.getWidth();
            float scaledHeight = scale * source.getHeight();
            matrix.reset();
            matrix.setScale(scale, scale);
            matrix.postTranslate(centerX - scaledWidth / 2.0f, centerY - scaledHeight / 2.0f);
            // CLAMP stretches edge pixels instead of repeating the image, and drawCircle limits
            // the painted area to the circle.
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(centerX, centerY, radius, paint);
            // The shader is cleared so that the badge, drawn with the same paint, shows its own
            // pixels.
            paint.setShader(null);
        }
        if (badgeBitmap != null && !badgeBitmap.isRecycled()) {
            float size = diameter * sizePercent / 100.0f;
            // The base is the left edge of the centred square. For a 200x100 view, the diameter is
            // 100 and the edge is at 50; an offset of 70 gives left = 120, and a size of 30 makes
            // the badge end at 150.
            float left = (viewWidth - diameter) / 2.0f + diameter * offsetXPercent / 100.0f;
            float top = (viewHeight - diameter) / 2.0f + diameter * offsetYPercent / 100.0f;
            destRect.set(left, top, left + size, top + size);
            canvas.drawBitmap(badgeBitmap, null, destRect, paint);
        }
    }
}
