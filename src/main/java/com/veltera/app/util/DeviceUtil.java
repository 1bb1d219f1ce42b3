/*
 * Adapts app views to small and round screens and wraps a few Android calls whose availability
 * depends on the API level. getScaleFactor derives a shrink factor from screen height;
 * createScrollableText applies it directly, and scaleViewTree and scaleDialog walk a view tree to
 * shrink text, padding, sizes and margins. The round-screen helpers do not check the screen shape
 * themselves; they only rewrite layout params, gravity or visibility of views found by resource id
 * or through a parent. Newer calls are reached by reflection or through a nested class, and most
 * methods catch Throwable so a failure ends them quietly or returns a default.
 */
package com.veltera.app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veltera.app.R;

/**
 * Device-level utilities for screen scaling, round screen layout, clipboard
 * and Android compatibility helpers.
 */
public class DeviceUtil {

    /**
     * Keeps the android.content.ClipboardManager reference in a separate class,
     * so it is only loaded on API 11+.
     */
    private static class ClipboardHelper {
        /**
         * Returns true whenever setPrimaryClip does not throw; a service object of another type
         * fails the cast here, and the caller catches that.
         */
        static boolean copyText(Object cm, String text) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) cm;
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            return true;
        }
    }

    /**
     * Compute scale factor based on screen resolution and DPI.
     * Returns a value between 0.6 and 1.0 for screens smaller than 480pt height.
     */
    public static float getScaleFactor(Context ctx) {
        // Converts the pixel height to dp and divides by 480, clamped to [0.6, 1.0]: 800 px at
        // density 2.0 gives 400 dp and 0.833; 960 px at 2.0 gives exactly 1.0; 200 px at 1.0 gives
        // 0.417, raised to 0.6. Taller screens are never scaled up.
        try {
            float density = ctx.getResources().getDisplayMetrics().density;
            // Guards the division below; a zero or negative density means no scaling.
            if (density <= 0) return 1.0f;
            int height = ctx.getResources().getDisplayMetrics().heightPixels;
            float dp = Math.round(height / density);
            float ratio = dp / 480f;
            return Math.max(0.6f, Math.min(1.0f, ratio));
        } catch (Throwable e) { /* ignore */ }
        // Reached only when reading the display metrics throws, as with a null context.
        return 1.0f;
    }

    /**
     * Wrap a view in a ScrollView with wheel scroll support, limited to 70% screen height.
     */
    public static View wrapInScrollView(Context ctx, View content) {
        // The height cap cannot be set at once because the child's height is unknown until layout,
        // so the limit is kept in the view's tag and a posted task compares it with the measured
        // child height.
        final android.widget.ScrollView sv = new android.widget.ScrollView(ctx);
        sv.addView(content, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
        WheelScrollHelper.enableWheelScroll(sv);
        try {
            int screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
            // Example: a screen 1000 px tall gives a 700 px limit.
            final int maxHeight = (int) (screenHeight * 0.7f);
            sv.setTag(Integer.valueOf(maxHeight));
        } catch (Throwable e) { /* ignore */ }
        // Posting defers the check to a later pass of the UI message queue, after the view has had
        // a chance to be measured; a child not yet measured reports 0 and the height is left
        // alone.
        sv.post(new Runnable() {
            @Override public void run() {
                try {
                    int mh = 0;
                    Object tag = sv.getTag();
                    // A missing or non-Integer tag leaves mh at 0, which skips the cap.
                    if (tag instanceof Integer) mh = (Integer) tag;
                    if (mh > 0 && sv.getChildCount() > 0) {
                        int ch = sv.getChildAt(0).getMeasuredHeight();
                        // Only content taller than the limit is capped; with a 900 px child and a
                        // 700 px limit the ScrollView is fixed at 700 px and the rest scrolls,
                        // while shorter content keeps its wrap-content height.
                        if (ch > mh) {
                            android.view.ViewGroup.LayoutParams lp =
                                    sv.getLayoutParams();
                            lp.height = mh;
                            sv.setLayoutParams(lp);
                        }
                    }
                } catch (Throwable e) { /* ignore */ }
            }
        });
        return sv;
    }

    /**
     * Create a scrollable TextView with scaled text size, padding, and URL support.
     */
    public static View createScrollableText(Context ctx, CharSequence text) {
        try {
            // Every size below is multiplied by the same factor: at 0.8 the text is 12.8 sp, the
            // extra line spacing 4.8 px and the padding 16 px sideways and 8 px vertically, since
            // setPadding takes raw pixels.
            final float scale = getScaleFactor(ctx);
            final TextView tv = new TextView(ctx);
            tv.setText(text);
            // Only Spanned text can carry URL spans, so plain strings skip the link handling.
            if (text instanceof android.text.Spanned) {
                LinkUtils.replaceUrlSpans(tv, (android.text.Spanned) text);
            }
            tv.setTextColor(0xFFCCCCCC);
            tv.setTextSize(16.0f * scale);
            tv.setLineSpacing(6.0f * scale, 1.0f);
            tv.setPadding((int)(20.0f * scale), (int)(10.0f * scale),
                          (int)(20.0f * scale), (int)(10.0f * scale));
            final ScrollView sv = new ScrollView(ctx);
            sv.addView(tv, new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
            WheelScrollHelper.enableWheelScroll(sv);
            try {
                int screenHeight = ctx.getResources()
                        .getDisplayMetrics().heightPixels;
                // Sixty percent of screen height here, tighter than the seventy percent used by
                // wrapInScrollView.
                final int maxHeight = (int) (screenHeight * 0.6f);
                // Gives the ScrollView layout params before it has a parent, so the posted task
                // has params to edit.
                sv.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
                sv.setTag(Integer.valueOf(maxHeight));
            } catch (Throwable e) { /* ignore */ }
            // Same deferred cap as in wrapInScrollView, reading the limit back from the tag.
            sv.post(new Runnable() {
                @Override public void run() {
                    try {
                        int mh = 0;
                        Object tag = sv.getTag();
                        if (tag instanceof Integer) mh = (Integer) tag;
                        if (mh > 0 && sv.getChildCount() > 0) {
                            int ch = sv.getChildAt(0).getMeasuredHeight();
                            if (ch > mh) {
                                android.view.ViewGroup.LayoutParams lp =
                                        sv.getLayoutParams();
                                lp.height = mh;
                                sv.setLayoutParams(lp);
                            }
                        }
                    } catch (Throwable e) { /* ignore */ }
                }
            });
            return sv;
        } catch (Throwable e) {
            // If any step above throws, a plain unscaled TextView without scrolling or link
            // handling is returned instead, so the caller always receives a view.
            TextView fallback = new TextView(ctx);
            fallback.setText(text);
            fallback.setTextColor(0xFFCCCCCC);
            fallback.setTextSize(16);
            return fallback;
        }
    }

    /**
     * Check if the screen is round (circular).
     * Uses two detection methods:
     * 1. WindowInsets.isRound() — API 23+
     * 2. Configuration.isScreenRound() — API 23+
     */
    public static boolean isRoundScreen(View view) {
        if (view == null) return false;

        // Method 1: WindowInsets.isRound() — API 23+
        try {
            // Looked up by reflection so the code links on API levels without getRootWindowInsets;
            // there getMethod throws and control falls to the second check. The insets are null
            // while the view is not attached to a window.
            Object insets = View.class.getMethod("getRootWindowInsets").invoke(view);
            if (insets != null) {
                Object round = insets.getClass().getMethod("isRound").invoke(insets);
                android.util.Log.d("DeviceUtil",
                        "isRound: WindowInsets.isRound()=" + round);
                // A false or null answer is not final; the configuration check below still runs.
                if (Boolean.TRUE.equals(round)) return true;
            }
        } catch (Throwable e) {
            android.util.Log.d("DeviceUtil",
                    "isRound: WindowInsets error=" + e);
        }

        // Method 2: Configuration.isScreenRound() — API 23+
        try {
            Object config = view.getResources().getConfiguration();
            Object round = Configuration.class.getMethod("isScreenRound")
                    .invoke(config);
            android.util.Log.d("DeviceUtil",
                    "isRound: Configuration.isScreenRound()=" + round);
            // The configuration answer is returned as it is, true or false, without reaching the
            // final fallback.
            return Boolean.TRUE.equals(round);
        } catch (Throwable e) {
            android.util.Log.d("DeviceUtil",
                    "isRound: Configuration error=" + e);
        }

        // Reached only when the second lookup throws.
        return false;
    }

    /**
     * Shrink the sort tabs to their content width on round screens.
     */
    public static void collapseSortTabs(Activity act) {
        try {
            // A null activity or a layout without the tabs view returns with nothing changed.
            if (act == null) return;
            View v = act.findViewById(R.id.ll_sort_tabs);
            if (v == null) return;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Only a view laid out by a LinearLayout is changed; with weight 0 and wrap-content
            // width it stops taking the row's leftover space and keeps just its content width.
            if (lp instanceof android.widget.LinearLayout.LayoutParams) {
                android.widget.LinearLayout.LayoutParams llp =
                        (android.widget.LinearLayout.LayoutParams) lp;
                llp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                llp.weight = 0;
                v.setLayoutParams(llp);
            }
        } catch (Throwable e) {
            android.util.Log.d("DeviceUtil",
                    "collapseSortTabsForRoundScreen: error=" + e);
        }
    }

    /**
     * Center the title bar on round screens.
     */
    public static void centerTitleBar(View searchBar) {
        try {
            if (searchBar == null) return;
            // The passed view is hidden first, then its siblings in a LinearLayout parent are
            // rewritten: TextViews become click targets forwarding to it and all other siblings
            // are hidden.
            searchBar.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) searchBar.getParent();
            // With a parent that is not a LinearLayout no sibling is touched, so only the passed
            // view ends up hidden.
            if (parent instanceof LinearLayout) {
                LinearLayout parentLayout = (LinearLayout) parent;
                for (int i = 0; i < parentLayout.getChildCount(); i++) {
                    View child = parentLayout.getChildAt(i);
                    if (child == searchBar) continue;
                    // Title texts forward their clicks to the hidden view
                    if (child instanceof TextView) {
                        final TextView title = (TextView) child;
                        title.setClickable(true);
                        title.setFocusable(true);
                        // A final copy is needed for the anonymous listener; a click on any title
                        // calls performClick on the hidden view.
                        final View searchBarRef = searchBar;
                        title.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                try { searchBarRef.performClick(); } catch (Throwable e) { /* ignore */ }
                            }
                        });
                    } else {
                        // Hide the other children to keep the title centered
                        child.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Throwable e) {
            android.util.Log.d("DeviceUtil",
                    "centerTitleBarForRoundScreen: error=" + e);
        }
    }

    /**
     * Center the search EditText and history links/texts on round screens.
     */
    public static void centerSearchForRoundScreen(Activity act) {
        try {
            if (act == null) return;
            // Centers the text inside the search field; a view with that id that is not an
            // EditText is left alone.
            View searchView = act.findViewById(R.id.et_search);
            if (searchView instanceof EditText) {
                EditText et = (EditText) searchView;
                et.setGravity(Gravity.CENTER);
            }
            // Center the first row of the history panel
            View historyPanel = act.findViewById(R.id.history_panel);
            if (historyPanel instanceof ViewGroup) {
                ViewGroup panel = (ViewGroup) historyPanel;
                for (int i = 0; i < panel.getChildCount(); i++) {
                    View child = panel.getChildAt(i);
                    // Only the first LinearLayout child of the panel is handled; children of other
                    // types before it are skipped and the break stops after it.
                    if (child instanceof LinearLayout) {
                        LinearLayout row = (LinearLayout) child;
                        row.setGravity(Gravity.CENTER);
                        for (int j = 0; j < row.getChildCount(); j++) {
                            View item = row.getChildAt(j);
                            // The cast assumes children of a LinearLayout carry LinearLayout
                            // params; any other type throws and the outer catch ends the whole
                            // method.
                            android.widget.LinearLayout.LayoutParams ilp =
                                    (android.widget.LinearLayout.LayoutParams)
                                    item.getLayoutParams();
                            // Weighted items fill the row's width and leave nothing for gravity to
                            // center, so they switch to wrap-content with weight 0; unweighted
                            // items stay as they are.
                            if (ilp != null && ilp.weight > 0) {
                                ilp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                ilp.weight = 0;
                                item.setLayoutParams(ilp);
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            android.util.Log.d("DeviceUtil",
                    "centerSearchTextsForRoundScreen: error=" + e);
        }
    }

    /**
     * Recursively scale a view and all its children.
     */
    public static void scaleViewTree(View view, float scale) {
        try {
            // A factor of 0.999 or above counts as no change and the walk is skipped; a null view
            // ends that branch.
            if (view == null || scale >= 0.999f) return;

            // Mark as already processed to avoid double scaling
            if ("veltera_scaled".equals(view.getTag())) return;
            // A view already marked is skipped with its whole subtree, so a second call on the
            // same root does nothing: 20 px text at 0.8 becomes 16 px once, not 12.8 px after two
            // calls.
            view.setTag("veltera_scaled");

            // Scale this view
            scaleView(view, scale);

            // Recurse into children
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Each child is visited with the same factor, so nested groups shrink to any
                // depth.
                for (int i = 0; i < group.getChildCount(); i++) {
                    scaleViewTree(group.getChildAt(i), scale);
                }
            }
        } catch (Throwable e) {
            android.util.Log.d("DeviceUtil", "scaleViewTree: error=" + e);
        }
    }

    /**
     * Scale a single view's text size, padding, and layout params.
     */
    private static void scaleView(View view, float scale) {
        try {
            if (view == null) return;

            // Scale text size for TextView and EditText
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                // getTextSize returns pixels, so the new size is set in pixel units to avoid a
                // second density conversion: 40 px at scale 0.8 becomes 32 px.
                float textSize = tv.getTextSize();
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize * scale);
            }

            if (view instanceof EditText) {
                EditText et = (EditText) view;
                // An EditText is also a TextView, so this reads the size already scaled above; its
                // vertical padding is reset to 35% of it and then scaled again with the other
                // padding below: 32 px text gives 11 px, then 9 px at 0.8.
                float textSize = et.getTextSize();
                // Vertical padding proportional to the text size
                int minPad = Math.max(0, Math.round(textSize * 0.35f));
                view.setPadding(view.getPaddingLeft(), minPad, view.getPaddingRight(), minPad);
            }

            // Scale layout params (width, height, margins)
            android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                // Scale fixed width/height
                if (lp.width > 0) lp.width = Math.max(1, Math.round(lp.width * scale));
                if (lp.height > 0) lp.height = Math.max(1, Math.round(lp.height * scale));

                // Apply to the view
                view.setLayoutParams(lp);
            }

            // Scale padding
            int padLeft   = Math.round(view.getPaddingLeft() * scale);
            int padTop    = Math.round(view.getPaddingTop() * scale);
            int padRight  = Math.round(view.getPaddingRight() * scale);
            int padBottom = Math.round(view.getPaddingBottom() * scale);
            // Unlike sizes and margins, padding has no 1 px floor, so a 1 px padding at 0.4
            // becomes 0.
            view.setPadding(padLeft, padTop, padRight, padBottom);

            // Scale margins if ViewGroup.MarginLayoutParams
            if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
                android.view.ViewGroup.MarginLayoutParams mlp =
                        (android.view.ViewGroup.MarginLayoutParams) lp;
                // Margins follow the rule for sizes: only positive values change, each kept at
                // least 1 px, and negative margins are left as they are.
                if (mlp.leftMargin > 0) mlp.leftMargin = Math.max(1, Math.round(mlp.leftMargin * scale));
                if (mlp.topMargin > 0) mlp.topMargin = Math.max(1, Math.round(mlp.topMargin * scale));
                if (mlp.rightMargin > 0) mlp.rightMargin = Math.max(1, Math.round(mlp.rightMargin * scale));
                if (mlp.bottomMargin > 0) mlp.bottomMargin = Math.max(1, Math.round(mlp.bottomMargin * scale));
            }

            // Scale minimum height if set (API 16+)
            scaleMinimumHeight(view, scale);
        } catch (Throwable e) {
            android.util.Log.d("DeviceUtil", "scaleView: error=" + e);
        }
    }

    /**
     * Called through reflection, so where getMinimumHeight is missing the lookup throws and the
     * minimum height stays. Only a positive minimum is scaled, with a 1 px floor: 48 px at 0.75
     * becomes 36 px.
     */
    private static void scaleMinimumHeight(View view, float scale) {
        try {
            Object minH = View.class.getMethod("getMinimumHeight").invoke(view);
            if (minH instanceof Integer && ((Integer) minH).intValue() > 0) {
                int scaled = Math.max(1, Math.round(((Integer) minH).intValue() * scale));
                View.class.getMethod("setMinimumHeight", int.class).invoke(view, scaled);
            }
        } catch (Throwable e) { /* ignore */ }
    }

    /**
     * Scale an AlertDialog by recursively scaling all child views.
     */
    public static void scaleDialog(final android.app.AlertDialog dialog, final float scale) {
        try {
            if (dialog == null) return;
            final View root = dialog.getWindow().getDecorView();
            // The walk is posted so it runs later on the UI thread, once views added during the
            // current message are in the tree; the decor view is fetched again when the task runs.
            // A null window makes getWindow().getDecorView() throw, which is only logged.
            root.post(new Runnable() {
                @Override public void run() {
                    try {
                        scaleViewTree(dialog.getWindow().getDecorView(), scale);
                    } catch (Throwable e) {
                        android.util.Log.d("DeviceUtil", "scaleDialog: error=" + e);
                    }
                }
            });
        } catch (Throwable e) {
            android.util.Log.d("DeviceUtil", "scaleDialog: error=" + e);
        }
    }

    /**
     * Copy text to clipboard.
     */
    public static boolean copyToClipboard(Context ctx, String text) {
        try {
            // A null context or text returns false without touching the clipboard; otherwise the
            // result is true once the text has been handed over and false on any exception.
            if (ctx == null || text == null) return false;
            Object cmObj = ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB) {
                // Helper class is only loaded on API 11+
                return ClipboardHelper.copyText(cmObj, text);
            } else {
                // Below API 11 the text-only android.text.ClipboardManager imported above is used,
                // whose setText takes the string directly.
                ClipboardManager cm = (ClipboardManager) cmObj;
                cm.setText(text);
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Disable force dark mode for specific views (API 29+).
     */
    public static void disableForceDark(View v) {
        try {
            if (v == null) return;
            // Below API 29 nothing is done; above it the method is found by reflection, and any
            // failure leaves force dark as the system set it.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
                java.lang.reflect.Method m = View.class.getMethod("setForceDarkAllowed", boolean.class);
                m.invoke(v, Boolean.FALSE);
            }
        } catch (Throwable e) { /* ignore */ }
    }
}
