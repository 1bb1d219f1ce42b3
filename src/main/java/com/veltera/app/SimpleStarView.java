/*
 * Custom view that draws a row of starCount five-pointed stars, each in a square starSizePx wide.
 * The first rating stars are filled with the on color and the rest with the off color. Setters
 * clamp their input and request a redraw. Size and count changes also request a re-measure, since
 * onMeasure sizes the view from those two values plus padding.
 */
package com.veltera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** 画一排五角星：前 rating 颗为金色，其余为灰色。 */
public class SimpleStarView extends View {
    private static final int COLOR_ON = 0xFFFFB300;
    private static final int COLOR_OFF = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int starCount = 5;
    private int rating = 0;
    private float starSizePx;

    public SimpleStarView(Context context) {
        this(context, null);
    }

    public SimpleStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default star size is 12dp.
        starSizePx = 12f * getResources().getDisplayMetrics().density;
    }

    public void setRating(int rating) {
        // Clamped to 0..starCount, so 7 with five stars becomes 5, and -1 becomes 0.
        this.rating = Math.max(0, Math.min(starCount, rating));
        invalidate();
    }

    public void setStarCount(int count) {
        this.starCount = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setStarSizeDp(float dp) {
        this.starSizePx = dp * getResources().getDisplayMetrics().density;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is one star per slot plus padding, e.g. 5 stars of 24px with 4px padding on each
        // side give 128px. resolveSize then respects the parent's limits.
        int w = (int) (starSizePx * starCount) + getPaddingLeft() + getPaddingRight();
        int h = (int) starSizePx + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = starSizePx;
        float top = getPaddingTop();
        for (int i = 0; i < starCount; i++) {
            float cx = getPaddingLeft() + size * i + size / 2f;
            float cy = top + size / 2f;
            float outer = size * 0.48f;
            float inner = outer * 0.4f;
            path.reset();
            // Ten vertices alternate between outer and inner radius, 36 degrees apart, starting
            // straight up at PI/2. y is subtracted because canvas y grows downward. outer is 0.48
            // of the slot, so neighbouring stars keep a small gap.
            for (int p = 0; p < 10; p++) {
                double a = Math.PI / 2 + p * Math.PI / 5;
                float r = (p % 2 == 0) ? outer : inner;
                float x = cx + (float) (r * Math.cos(a));
                float y = cy - (float) (r * Math.sin(a));
                if (p == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            paint.setColor(i < rating ? COLOR_ON : COLOR_OFF);
            canvas.drawPath(path, paint);
        }
    }
}
