/*
 * Fills its bounds with repeating horizontal bands: a light band of stripeH pixels, then a dark
 * band of stripeGap pixels, both sized from the screen density passed in.
 */
package com.veltera.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** 水平条纹 Drawable：半透明白条与半透明黑条交替。 */
public class StripeDrawable extends Drawable {
    private Paint fillPaint;
    private Paint stripePaint;
    private int stripeH; // 白条高度
    private int stripeGap; // 黑条高度

    public StripeDrawable(float density) {
        fillPaint = new Paint();
        fillPaint.setColor(0x0DFFFFFF); // 约5%白
        stripePaint = new Paint();
        stripePaint.setColor(0x0D000000); // 约5%纯黑
        // Each height is rounded to the nearest pixel and kept at least 1, so density 2 gives 4
        // and 8 pixels. This keeps the period positive so the draw loops end.
        stripeH = Math.max(1, (int)(2 * density + 0.5f));
        stripeGap = Math.max(1, (int)(4 * density + 0.5f));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.width() <= 0 || b.height() <= 0) return;
        // 绘制白条（白条高度 + 黑条高度 = 一组）
        int stripeY = b.top;
        int groupH = stripeH + stripeGap;
        while (stripeY < b.bottom) {
            // The last band is clipped to the bottom edge; with a 12-pixel period, white covers
            // offsets 0 to 4 and dark covers 4 to 12.
            canvas.drawRect(b.left, stripeY, b.right, Math.min(stripeY + stripeH, b.bottom), fillPaint);
            stripeY += groupH;
        }
        // 在白条之间绘制黑条
        int sy = b.top + stripeH;
        while (sy < b.bottom) {
            canvas.drawRect(b.left, sy, b.right, Math.min(sy + stripeGap, b.bottom), stripePaint);
            sy += groupH;
        }
    }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}
}
