/*
 * Paints a button-style background into its bounds: a vertical linear gradient from the start
 * color at the top to the end color at the bottom, a one-pixel gray border whose shade depends on
 * the selected flag, and, only when not selected, a faint white fade along the top and bottom
 * edges. The colors and the flag are fixed in the constructor, and draw() rebuilds every shader
 * from the current bounds on each call.
 */
package com.veltera.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class GradientBackgroundDrawable extends Drawable {
    private int startColor;
    private int endColor;
    private boolean selected;
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint topHighlightPaint;
    private Paint bottomHighlightPaint;

    public GradientBackgroundDrawable(int startColor, int endColor, boolean selected) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.selected = selected;
        
        // 主渐变填充画笔
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // 边框画笔 - 未选中状态使用更浅的边框
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setColor(selected ? 0xFF2E2E2E : 0xFF3A3A3A); // 选中与未选中使用不同深浅的灰色边框
        
        // 高光画笔 - 用于顶部高光效果
        topHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // 底部渐变效果
        bottomHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty or inverted bounds draw nothing, which also keeps the gradients below from
        // spanning zero height.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        
        // 绘制主渐变背景
        fillPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, fillPaint);
        
        // 绘制边框
        canvas.drawRect(bounds, strokePaint);
        
        // 如果不是选中状态，添加立体效果
        if (!selected) {
            // 顶部高光渐变
            float highlightHeight = bounds.height() * 0.35f;
            // The top fade covers 35% of the height: for 100px bounds it runs from white at alpha
            // 0x30 at the top edge to fully transparent 35px down.
            topHighlightPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.top + highlightHeight, 
                    0x30FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + highlightHeight, topHighlightPaint);
            
            // 底部淡白色渐变
            float shadowHeight = bounds.height() * 0.3f;
            // The bottom band mirrors it over the last 30% of the height, fading from transparent
            // up to white at alpha 0x1E at the bottom edge.
            bottomHighlightPaint.setShader(new LinearGradient(0, bounds.bottom - shadowHeight, 0, bounds.bottom,
                    0x00FFFFFF, 0x1EFFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds.left, bounds.bottom - shadowHeight, bounds.right, bounds.bottom, bottomHighlightPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // 不需要实现
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // 不需要实现
    }

    @Override
    public int getOpacity() {
        // Opacity is reported as opaque, and setAlpha and setColorFilter apply nothing, so drawing
        // always uses the colors given to the constructor.
        return PixelFormat.OPAQUE;
    }
}
