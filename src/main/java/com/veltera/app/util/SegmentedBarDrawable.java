/*
 * Draws evenly spaced vertical bars, one for each false entry in segments. After them it draws a
 * final bar that is either full height or cut off at fillHeight, plus a horizontal stroke from
 * that bar to the right edge. Every shape uses one paint, so setAlpha and setColorFilter affect
 * them all.
 */
package com.veltera.app.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SegmentedBarDrawable extends Drawable {
    private final boolean[] segments;
    private final boolean partialLast;
    private final float stepWidth;
    private final float barWidth;
    private final float fillHeight;
    private final Paint paint = new Paint();

    public SegmentedBarDrawable(boolean[] segments, boolean partialLast,
                                float stepWidth, float barWidth, float fillHeight, int color) {
        // A null array becomes empty, so only the final bar and its stroke are drawn.
        this.segments = segments != null ? segments : new boolean[0];
        this.partialLast = partialLast;
        this.stepWidth = stepWidth;
        this.barWidth = barWidth;
        this.fillHeight = fillHeight;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float top = 0;
        float bottom = b.height();
        if (bottom <= 0 || b.width() <= 0) {
            return;
        }
        // Bar i is centred at i * stepWidth + w, so it spans [i * stepWidth, i * stepWidth +
        // barWidth]. With step 10 and width 4, bar 2 covers 20..24.
        float w = barWidth / 2f;
        // The partial height is clamped so the cut-off bar and the stroke stay inside the bounds.
        float fillTop = Math.min(fillHeight, bottom);
        for (int i = 0; i < segments.length; i++) {
            if (!segments[i]) {
                float x = i * stepWidth + w;
                canvas.drawRect(x - w, top, x + w, bottom, paint);
            }
        }
        // The final bar sits at index segments.length. With 3 segments, step 10 and width 4, its
        // centre is 32 and it spans 30..34.
        float x = segments.length * stepWidth + w;
        canvas.drawRect(x - w, top, x + w, partialLast ? fillTop : bottom, paint);
        // The horizontal stroke is barWidth thick, centred on fillTop, and runs from the final
        // bar's centre to the right edge.
        canvas.drawRect(x, fillTop - w, b.width(), fillTop + w, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
