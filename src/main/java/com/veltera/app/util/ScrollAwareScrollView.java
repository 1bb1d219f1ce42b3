/*
 * A ScrollView that calls one optional listener after every scroll-position change, without
 * passing the offsets. Setting a new listener replaces the old one, and null stops the callbacks.
 */
package com.veltera.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollAwareScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrolled();
    }

    private OnScrollListener scrollListener;

    public ScrollAwareScrollView(Context context) {
        super(context);
    }

    public ScrollAwareScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollAwareScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so the view's scroll state is already updated when the listener reads
        // it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled();
        }
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }
}
