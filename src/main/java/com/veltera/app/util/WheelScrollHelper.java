/*
 * Turns mouse-wheel (ACTION_SCROLL) motion events into scrolling of list and scroll views, from
 * HONEYCOMB_MR1 upward. An activity is hooked through its decor view: the target is found first by
 * walking up from the focused view, and failing that by taking the largest scrollable visible view
 * under the content area. A single view can be hooked instead, and then it scrolls only itself.
 * Both paths turn the axis value into a signed delta, check that the target can still move that
 * way, and scroll by a third of its size per wheel unit, never less than 48 px. Every step catches
 * Throwable and reports the event as unhandled.
 */
package com.veltera.app.util;

import android.app.Activity;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * 鼠标滚轮滚动辅助
 *
 * 通过 View.setOnGenericMotionListener 监听滚轮事件，
 * 并滚动 ListView / ScrollView / HorizontalScrollView 等可滚动控件。
 * 滚动量按控件尺寸与滚轮幅度计算，最少 48px。
 */
public final class WheelScrollHelper {

    /**
     * 为整个 Activity 注册窗口级滚轮拦截
     */
    public static void enableWheelScroll(final Activity activity) {
        if (activity == null) return;
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.HONEYCOMB_MR1) return;
        // setOnGenericMotionListener replaces any generic-motion listener already set on the decor
        // view.
        WheelScroller.hookWindowWheel(activity);
    }

    /**
     * 为指定 View 注册滚轮拦截
     */
    public static void enableWheelScroll(View root) {
        if (root == null) return;
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.HONEYCOMB_MR1) return;
        // The listener scrolls root itself only, so hooking a container that is not a list or
        // scroll view has no effect.
        WheelScroller.hookViewWheel(root);
    }

    /** 内部类：滚轮处理逻辑 */
    private static final class WheelScroller {

        /** 获取滚轮增量（依次尝试 VSCROLL、SCROLL、WHEEL 轴）；轴值向下为负，取反后正值表示向下 */
        private static float getWheelDelta(final MotionEvent event) {
            // Tries the next axis only when the previous one reads exactly 0. The negation makes
            // positive mean down, or right for a HorizontalScrollView; for example, VSCROLL -1
            // gives a delta of +1, which scrolls down.
            float delta = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (delta == 0f) {
                delta = event.getAxisValue(MotionEvent.AXIS_SCROLL);
            }
            if (delta == 0f) {
                delta = event.getAxisValue(MotionEvent.AXIS_WHEEL);
            }
            return -delta;
        }

        /** 根据焦点向上遍历查找可滚动控件 */
        private static View findScrollableFromFocus(Activity activity, float delta) {
            try {
                // Climbs from the focused view through its parents until one can scroll in the
                // wheel's direction. It stops at a parent that is not a ViewGroup, and a null
                // focus returns null.
                View focused = activity.getCurrentFocus();
                while (focused != null) {
                    if (canScrollInDirection(focused, delta)) {
                        return focused;
                    }
                    ViewParent parent = focused.getParent();
                    if (parent instanceof ViewGroup) {
                        focused = (ViewGroup) parent;
                        continue;
                    }
                    focused = null;
                }
            } catch (Throwable t) {
                // 忽略异常
            }
            return null;
        }

        /** 在内容区遍历所有可滚动子控件，取尺寸最大的一个 */
        private static View findScrollableChild(View root, float delta) {
            // Takes the largest candidate that can move: width for horizontal views, height for
            // the rest. The strict > keeps the earlier view in traversal order when sizes tie.
            if (!(root instanceof ViewGroup)) return null;
            try {
                ArrayList<View> scrollers = new ArrayList<View>();
                collectScrollables((ViewGroup) root, scrollers);
                View best = null;
                int bestSize = -1;
                for (int i = 0; i < scrollers.size(); i++) {
                    View v = scrollers.get(i);
                    if (!canScrollInDirection(v, delta)) continue;
                    int size = (v instanceof HorizontalScrollView) ? v.getWidth() : v.getHeight();
                    if (size > bestSize) {
                        bestSize = size;
                        best = v;
                    }
                }
                return best;
            } catch (Throwable t) {
                // 忽略异常
            }
            return null;
        }

        /** 在窗口 DecorView 上注册滚轮拦截 */
        static void hookWindowWheel(final Activity activity) {
            try {
                View decorView = activity.getWindow().getDecorView();
                if (decorView == null) return;
                decorView.setOnGenericMotionListener(
                        new View.OnGenericMotionListener() {
                            @Override
                            public boolean onGenericMotion(View v, MotionEvent event) {
                                // Returning true consumes the event; false lets normal dispatch go
                                // on.
                                return handleWindowMotion(activity, event);
                            }
                        });
            } catch (Throwable t) {
                // 忽略异常
            }
        }

        /** 给指定 View 注册滚轮拦截 */
        static void hookViewWheel(View root) {
            try {
                root.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                    @Override
                    public boolean onGenericMotion(View v, MotionEvent event) {
                        return handleViewMotion(v, event);
                    }
                });
            } catch (Throwable t) {
                // 忽略异常
            }
        }

        /** 递归收集 ViewGroup 下所有可见的可滚动子控件 */
        private static void collectScrollables(ViewGroup parent, ArrayList<View> out) {
            // Does not descend into a scrollable once it is found, so nested scrollables inside it
            // are never collected. Subtrees that are GONE or INVISIBLE are skipped.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE) continue;
                if (child instanceof AbsListView
                        || child instanceof ScrollView
                        || child instanceof HorizontalScrollView) {
                    out.add(child);
                } else if (child instanceof ViewGroup) {
                    collectScrollables((ViewGroup) child, out);
                }
            }
        }

        /** 处理窗口级滚轮事件 */
        static boolean handleWindowMotion(final Activity activity, final MotionEvent event) {
            // Only wheel events are handled; everything else returns false so the window can
            // process it.
            if (event.getAction() != MotionEvent.ACTION_SCROLL) return false;

            try {
                float delta = getWheelDelta(event);
                if (delta == 0f) return false;

                // 方式1: 从焦点向上遍历
                View target = findScrollableFromFocus(activity, delta);

                // 方式2: 遍历内容区所有可滚动控件（找尺寸最大的）
                if (target == null) {
                    // android.R.id.content is the frame that holds the activity's own layout.
                    View content = activity.findViewById(android.R.id.content);
                    target = findScrollableChild(content, delta);
                }

                if (target == null) return false;

                scrollByAmount(target, delta);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        /** 判断 ScrollView / ViewGroup 是否可以在给定方向滚动 */
        private static boolean canScrollVertically(View v, boolean down) {
            // Down is possible while the last child's bottom plus the bottom padding lies below
            // the visible bottom; up is possible whenever scrollY > 0. For example, height 800,
            // scrollY 0 and child bottom 1200 give 1200 > 800, so down is possible.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                try {
                    if (vg.getChildCount() == 0) return false;
                    if (down) {
                        View child = vg.getChildAt(vg.getChildCount() - 1);
                        return (child.getBottom() + vg.getPaddingBottom())
                                > (vg.getScrollY() + vg.getHeight());
                    } else {
                        return vg.getScrollY() > 0;
                    }
                } catch (Throwable t) {
                    return false;
                }
            }
            return false;
        }

        /** 判断 AbsListView 是否可以在给定方向滚动 */
        private static boolean canScrollVertically(final AbsListView listView, final boolean down) {
            try {
                int count = listView.getCount();
                if (count <= 0) return false;

                if (down) {
                    int last = listView.getLastVisiblePosition();
                    if (last < count - 1) return true;
                    int childCount = listView.getChildCount();
                    if (childCount > 0) {
                        View lastChild = listView.getChildAt(childCount - 1);
                        return lastChild.getBottom() > listView.getHeight() - listView.getPaddingBottom();
                    }
                } else {
                    int first = listView.getFirstVisiblePosition();
                    if (first > 0) return true;
                    if (listView.getChildCount() > 0) {
                        View firstChild = listView.getChildAt(0);
                        return firstChild.getTop() < listView.getPaddingTop();
                    }
                }
            } catch (Throwable t) {
                // 忽略异常
            }
            // An empty list, no laid-out children, or an exception all count as not scrollable.
            return false;
        }

        /** 判断 View 是否可以在给定滚轮方向上滚动 */
        private static boolean canScrollInDirection(View v, float delta) {
            if (v == null) return false;
            if (v.getVisibility() != View.VISIBLE) return false;
            // A zero delta would count as up, but both callers return earlier on zero.
            boolean down = delta > 0;
            if (v instanceof AbsListView) {
                return canScrollVertically((AbsListView) v, down);
            }
            if (v instanceof ScrollView) {
                // v is typed View here, so this calls the ViewGroup overload, not the AbsListView
                // one.
                return canScrollVertically(v, down);
            }
            if (v instanceof HorizontalScrollView) {
                // For horizontal views a positive, downward-wheel delta means scrolling right.
                return canScrollHorizontally(v, down);
            }
            return false;
        }

        /** 在 View 级别处理滚轮事件 */
        private static boolean handleViewMotion(View v, MotionEvent event) {
            if (v == null || event == null) return false;
            if (event.getAction() != MotionEvent.ACTION_SCROLL) return false;

            try {
                float delta = getWheelDelta(event);
                if (delta == 0f) return false;

                if (!canScrollInDirection(v, delta)) return false;

                scrollByAmount(v, delta);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        /** 判断 HorizontalScrollView / ViewGroup 是否可以在水平方向滚动 */
        private static boolean canScrollHorizontally(View v, boolean right) {
            // The horizontal twin of the ViewGroup check: it compares the last child's right edge
            // plus the right padding with scrollX + width.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                try {
                    if (vg.getChildCount() == 0) return false;
                    if (right) {
                        View child = vg.getChildAt(vg.getChildCount() - 1);
                        return (child.getRight() + vg.getPaddingRight())
                                > (vg.getScrollX() + vg.getWidth());
                    } else {
                        return vg.getScrollX() > 0;
                    }
                } catch (Throwable t) {
                    return false;
                }
            }
            return false;
        }

        /** 滚动计算出的距离；AbsListView 平滑滚动失败时退回 setSelection */
        private static void scrollByAmount(View target, float delta) {
            int amount = computeScrollAmount(target, delta);
            if (amount == 0) return;
            try {
                if (target instanceof AbsListView) {
                    AbsListView list = (AbsListView) target;
                    // Scrolls smoothly over 180 ms. If this throws, the catch block below moves
                    // the selection by one item instead.
                    list.smoothScrollBy(amount, 180);
                } else if (target instanceof HorizontalScrollView) {
                    HorizontalScrollView sv = (HorizontalScrollView) target;
                    // Horizontal views scroll along x with the same signed amount.
                    sv.smoothScrollBy(amount, 0);
                } else if (target instanceof ScrollView) {
                    ScrollView sv = (ScrollView) target;
                    sv.smoothScrollBy(0, amount);
                }
            } catch (Throwable t) {
                try {
                    if (target instanceof AbsListView) {
                        AbsListView list = (AbsListView) target;
                        int pos = list.getFirstVisiblePosition();
                        list.setSelection(pos + (delta > 0 ? 1 : -1));
                    }
                } catch (Throwable t2) {
                    // 忽略异常
                }
            }
        }

        /** 按控件尺寸的三分之一乘以滚轮幅度计算滚动量，最少 48px */
        private static int computeScrollAmount(View target, float delta) {
            // A third of the view's height, or width for horizontal views, times the wheel
            // magnitude, rounded, with a floor of 48. For example, height 900 at magnitude 1 gives
            // 300, height 90 gives 30 and so 48, and height 600 at delta -2 gives -400.
            int viewSize = (target instanceof HorizontalScrollView)
                    ? target.getWidth() : target.getHeight();
            float intensity = Math.abs(delta);

            // A negative size is clamped to 0, which then falls to the 48 px floor.
            int base = Math.max(viewSize, 0);
            int amount = Math.round(base * intensity / 3f);

            if (amount < 48) amount = 48;
            return delta > 0 ? amount : -amount;
        }
    }
}
