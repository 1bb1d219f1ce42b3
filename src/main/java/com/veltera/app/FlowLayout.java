/*
 * A ViewGroup that places children left to right and starts a new row when the next child, margins
 * included, would pass the right padding. onMeasure measures each child that is not GONE and sizes
 * the group from its widest row and the sum of its row heights. onLayout repeats the same wrapping
 * walk with the measured sizes, so both passes must keep the same wrap rule. Children need
 * MarginLayoutParams, which the generate and check overrides provide.
 */
package com.veltera.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
        // With FOCUS_AFTER_DESCENDANTS the group itself takes focus only when no child wants it.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get wrap_content on both axes and zero margins.
        return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(this.getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /** Any other params given with a child are turned into MarginLayoutParams for the same cast. */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = this.getPaddingLeft();
        final int paddingRight = this.getPaddingRight();
        final int paddingTop = this.getPaddingTop();
        int x = paddingLeft;
        int y = paddingTop;
        int rowHeight = 0;
        // Row width comes from the bounds assigned to this group.
        final int width = r - l;

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            final int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            final int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // For example, width 200 with padding 10 on each side: a 100-wide child at x=10 ends
            // at 110, and the next one would end at 210, past 190, so it wraps. The x >
            // paddingLeft test keeps a child wider than the row from leaving an empty row; it sits
            // alone and overflows.
            if (x + childWidth > width - paddingRight && x > paddingLeft) {
                x = paddingLeft;
                y += rowHeight;
                rowHeight = 0;
            }

            child.layout(x + lp.leftMargin, y + lp.topMargin,
                    x + lp.leftMargin + child.getMeasuredWidth(),
                    y + lp.topMargin + child.getMeasuredHeight());
            x += childWidth;
            // A row is as tall as its tallest child, margins included, and that height is added to
            // y on the next wrap.
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingLeft = this.getPaddingLeft();
        final int paddingRight = this.getPaddingRight();
        final int paddingTop = this.getPaddingTop();
        final int paddingBottom = this.getPaddingBottom();
        int x = paddingLeft;
        int y = paddingTop;
        int maxRowWidth = 0;
        int rowHeight = 0;

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // measureChild subtracts only this group's padding, and the margins are added on top
            // just below.
            this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            if (x + childWidth > sizeWidth - paddingRight && x > paddingLeft) {
                // A row's width is recorded just before it wraps; x already includes the left
                // padding.
                maxRowWidth = x > maxRowWidth ? x : maxRowWidth;
                x = paddingLeft;
                y += rowHeight;
                rowHeight = 0;
            }
            x += childWidth;
            rowHeight = childHeight > rowHeight ? childHeight : rowHeight;
        }

        // The last row never wrapped, so its width is compared here before the right padding is
        // added.
        int finalWidth = x > maxRowWidth ? x : maxRowWidth;
        finalWidth += paddingRight;
        int finalHeight = y + rowHeight + paddingBottom;

        // An EXACTLY width replaces the computed width, AT_MOST caps it, and UNSPECIFIED keeps the
        // computed value; the height below follows the same rules.
        if (modeWidth == MeasureSpec.EXACTLY) {
            finalWidth = sizeWidth;
        } else if (modeWidth == MeasureSpec.AT_MOST) {
            finalWidth = Math.min(finalWidth, sizeWidth);
        }
        if (modeHeight == MeasureSpec.AT_MOST) {
            finalHeight = Math.min(finalHeight, sizeHeight);
        } else if (modeHeight == MeasureSpec.EXACTLY) {
            finalHeight = sizeHeight;
        }

        this.setMeasuredDimension(finalWidth, finalHeight);
    }
}
