/*
 * A TextView that enforces the android:maxWidth value read from its XML attributes during its own
 * measure pass. It also turns a key long-press into a long click.
 */
package com.veltera.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class BubbleTextView extends TextView {
    /**
     * Zero means no cap. This is also the value when the view is built with the context-only
     * constructor, which skips attribute reading.
     */
    private int maxWidth = 0;

    public BubbleTextView(Context context) {
        super(context);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        try {
            // If reading the attribute throws, maxWidth stays 0 and no cap is applied.
            TypedArray arr = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.maxWidth});
            maxWidth = arr.getDimensionPixelSize(0, 0);
            arr.recycle();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // The return value of performLongClick becomes the key event's handled flag.
        return performLongClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-measure with the width capped at maxWidth when it was exceeded
        if (maxWidth > 0 && getMeasuredWidth() > maxWidth) {
            // AT_MOST still lets shorter text measure narrower than the cap.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
