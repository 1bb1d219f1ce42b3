/*
 * Builds and shows custom-styled dialogs in code. Each public show method calls createDialog to
 * inflate a shared layout with a title, a content area and a button bar. It then fills the content
 * area with text, an input field or tappable rows, appends buttons to the bar, and calls
 * showDialog to display the dialog and size it to 86% of screen width. A DialogHolder carries the
 * dialog and its views between these helpers. Row and button clicks dismiss the dialog before
 * running the caller's callback, and the built Dialog is returned so callers can close it
 * themselves.
 */
package com.veltera.app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veltera.app.R;

import java.lang.reflect.Method;

public class DialogUtils {

    /** dp 转 px */
    private static int dpToPx(Context ctx, int dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Rounds rather than truncates, so 20dp at density 1.5 gives 30px, and 14dp at density
        // 2.625 gives 36.75, which becomes 37px.
        return Math.round(dp * density);
    }

    /**
     * Receives the zero-based position of the tapped row, and is called only after the dialog has
     * been dismissed.
     */
    public interface ItemCallback {
        void onItemSelected(int index);
    }

    /**
     * Receives the trimmed text of the input field when OK is tapped; the text is never null but
     * may be empty.
     */
    public interface TextCallback {
        void onTextConfirmed(String text);
    }

    /**
     * Shows a title and a plain message with one OK button that only dismisses; a null message
     * shows as empty text.
     */
    public static Dialog showMessageDialog(Context ctx, int titleRes, String message) {
        DialogHolder h = createDialog(ctx, ctx.getString(titleRes));

        TextView tv = new TextView(ctx);
        tv.setText(message == null ? "" : message);
        tv.setTextSize(15);
        tv.setTextColor(0xFFEEEEEE);
        tv.setPadding(dpToPx(ctx, 20), dpToPx(ctx, 4), dpToPx(ctx, 20), dpToPx(ctx, 18));
        h.contentLayout.addView(tv);

        addButton(ctx, h, ctx.getString(R.string.ok), 0xFF33B5E5, null);

        showDialog(ctx, h);
        return h.dialog;
    }

    public static Dialog showInputDialog(final Context ctx, int titleRes, String hint, int inputType, String initialText, final TextCallback callback) {
        final DialogHolder h = createDialog(ctx, ctx.getString(titleRes));

        // Inflated with the content layout as parent but not attached, so the row layout's own
        // params are resolved before the addView below.
        View input = LayoutInflater.from(ctx).inflate(R.layout.holo_dialog_input, h.contentLayout, false);
        final EditText et = (EditText) input.findViewById(R.id.et_dialog_input);
        if (hint != null) et.setHint(hint);
        if (initialText != null) et.setText(initialText);
        // A zero inputType leaves the layout's default input settings untouched.
        if (inputType != 0) applyInputType(et, inputType);
        // Selecting all on focus lets typing replace the initial text; if the call throws, the
        // dialog is still built.
        try {
            et.setSelectAllOnFocus(true);
        } catch (Throwable t) {
        }
        h.contentLayout.addView(input);

        // Cancel is appended before OK, so it comes first in the button bar.
        addButton(ctx, h, ctx.getString(R.string.cancel), 0xFFAAAAAA, null);
        addButton(ctx, h, ctx.getString(R.string.ok), 0xFF33B5E5, new Runnable() {
            @Override
            public void run() {
                // Read at click time, after addButton has already dismissed the dialog;
                // surrounding whitespace is trimmed, so "  abc " is delivered as "abc".
                String value = et.getText() == null ? "" : et.getText().toString().trim();
                if (callback != null) callback.onTextConfirmed(value);
            }
        });

        // Sets the window to show the soft keyboard, through a reflective call made before
        // showDialog so the mode is in place when the window first appears; any failure keeps the
        // default keyboard behaviour.
        try {
            Window w = h.dialog.getWindow();
            if (w != null) {
                Method m = Window.class.getMethod("setSoftInputMode", int.class);
                m.invoke(w, WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        } catch (Throwable ignore) {
        }
        showDialog(ctx, h);
        return h.dialog;
    }

    /**
     * Works like showMessageDialog but adds Cancel; onConfirm runs only for OK, after dismissal,
     * and may be null.
     */
    public static Dialog showConfirmDialog(Context ctx, int titleRes, String message, final Runnable onConfirm) {
        DialogHolder h = createDialog(ctx, ctx.getString(titleRes));

        TextView tv = new TextView(ctx);
        tv.setText(message == null ? "" : message);
        tv.setTextSize(15);
        tv.setTextColor(0xFFEEEEEE);
        tv.setPadding(dpToPx(ctx, 20), dpToPx(ctx, 4), dpToPx(ctx, 20), dpToPx(ctx, 18));
        h.contentLayout.addView(tv);

        addButton(ctx, h, ctx.getString(R.string.cancel), 0xFFAAAAAA, null);
        addButton(ctx, h, ctx.getString(R.string.ok), 0xFF33B5E5, onConfirm);

        showDialog(ctx, h);
        return h.dialog;
    }

    /**
     * Marks the row whose index equals checked, so a value such as -1 leaves every radio
     * unchecked. items must be non-null, and tapping any row, the checked one included, dismisses
     * and reports its index.
     */
    public static Dialog showSingleChoiceDialog(Context ctx, int titleRes, String[] items, int checked, final ItemCallback callback) {
        DialogHolder h = createDialog(ctx, ctx.getString(titleRes));

        for (int i = 0; i < items.length; i++) {
            RadioButton rb = addChoiceRow(ctx, h, items[i], false);
            rb.setChecked(i == checked);
            // Must run right after the row is added, because bindItemClick attaches to whichever
            // child is currently last in the content layout.
            bindItemClick(ctx, h, i, callback);
        }

        addButton(ctx, h, ctx.getString(R.string.cancel), 0xFFAAAAAA, null);

        showDialog(ctx, h);
        return h.dialog;
    }

    /**
     * Builds the same rows as the single-choice dialog with their radios hidden, so it works as a
     * plain tappable menu.
     */
    public static Dialog showListDialog(Context ctx, int titleRes, String[] items, final ItemCallback callback) {
        DialogHolder h = createDialog(ctx, ctx.getString(titleRes));

        for (int i = 0; i < items.length; i++) {
            addChoiceRow(ctx, h, items[i], true);
            bindItemClick(ctx, h, i, callback);
        }

        addButton(ctx, h, ctx.getString(R.string.cancel), 0xFFAAAAAA, null);

        showDialog(ctx, h);
        return h.dialog;
    }

    /**
     * The icon and secondary-text arrays may be null or shorter than items; a missing entry just
     * hides that part of the row. A null items array gives a dialog with no rows.
     */
    public static Dialog showIconListDialog(Context ctx, int titleRes, String[] items, int[] iconResIds, String[] secondaryTexts, String footerText, int selectedIndex, final ItemCallback callback) {
        DialogHolder h = createDialog(ctx, ctx.getString(titleRes));

        int n = items == null ? 0 : items.length;
        for (int i = 0; i < n; i++) {
            View row = LayoutInflater.from(ctx).inflate(R.layout.holo_dialog_icon_row, h.contentLayout, false);
            ImageView iv = (ImageView) row.findViewById(R.id.iv_icon_row_icon);
            if (iv != null) {
                // An icon id of 0 counts as no icon, and GONE rather than INVISIBLE lets the text
                // move into the freed space.
                if (iconResIds != null && i < iconResIds.length && iconResIds[i] != 0) {
                    iv.setImageResource(iconResIds[i]);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setImageDrawable(null);
                    iv.setVisibility(View.GONE);
                }
            }
            TextView tv = (TextView) row.findViewById(R.id.tv_icon_row_text);
            if (tv != null) {
                tv.setText(items[i] == null ? "" : items[i]);
                // Only the row whose index equals selectedIndex gets the accent color; pass -1 to
                // highlight none.
                tv.setTextColor(i == selectedIndex ? 0xFF33B5E5 : 0xFFEEEEEE);
            }
            TextView tp = (TextView) row.findViewById(R.id.tv_icon_row_price);
            if (tp != null) {
                String sec = (secondaryTexts != null && i < secondaryTexts.length) ? secondaryTexts[i] : null;
                if (sec == null || sec.length() == 0) {
                    tp.setVisibility(View.GONE);
                } else {
                    tp.setVisibility(View.VISIBLE);
                    tp.setText(sec);
                    // Secondary text containing the given substring gets one color, and any other
                    // secondary text gets another.
                    tp.setTextColor(sec.indexOf("金币") != -1 ? 0xFFFFD24A : 0xFFAAAAAA);
                }
            }
            h.contentLayout.addView(row);
            bindItemClick(ctx, h, i, callback);
        }

        // Added before Cancel, so the footer comes ahead of the button in the bar and takes the
        // leftover width.
        addFooterText(ctx, h, footerText);

        addButton(ctx, h, ctx.getString(R.string.cancel), 0xFFAAAAAA, null);

        showDialog(ctx, h);
        return h.dialog;
    }

    /**
     * Inflates one choice row, appends it to the content area and returns its radio so the caller
     * can set its checked state; hideRadio makes the radio GONE for plain lists.
     */
    private static RadioButton addChoiceRow(Context ctx, DialogHolder h, String text, boolean hideRadio) {
        View row = LayoutInflater.from(ctx).inflate(R.layout.holo_dialog_choice_row, h.contentLayout, false);
        TextView tv = (TextView) row.findViewById(R.id.tv_choice_text);
        tv.setText(text);
        RadioButton rb = (RadioButton) row.findViewById(R.id.rb_choice);
        if (hideRadio) rb.setVisibility(View.GONE);
        h.contentLayout.addView(row);
        return rb;
    }

    private static DialogHolder createDialog(Context ctx, CharSequence title) {
        DialogHolder h = new DialogHolder();
        h.dialog = new Dialog(ctx);
        // The custom layout supplies its own title view, so the platform title bar is turned off;
        // this has to happen before setContentView.
        h.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        h.rootView = LayoutInflater.from(ctx).inflate(R.layout.holo_dialog, null);
        h.dialog.setContentView(h.rootView);
        if (h.dialog.getWindow() != null) {
            // A transparent window background lets the layout's own background show without the
            // default dialog frame behind it.
            h.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTitle = (TextView) h.rootView.findViewById(R.id.tv_dialog_title);
        tvTitle.setText(title == null ? "" : title);

        // Later helpers add rows to contentLayout and buttons to buttonBar, so both ids must exist
        // in the dialog layout.
        h.contentLayout = (LinearLayout) h.rootView.findViewById(R.id.dialog_content);
        h.buttonBar = (LinearLayout) h.rootView.findViewById(R.id.dialog_button_bar);
        return h;
    }

    private static void showDialog(Context ctx, DialogHolder h) {
        try {
            // If show throws a RuntimeException, the method returns without sizing the window, and
            // the caller still gets the dialog that was never shown.
            h.dialog.show();
        } catch (RuntimeException e) {
            return;
        }
        Window w = h.dialog.getWindow();
        if (w != null) {
            // Width is set after show to 86% of the screen width in pixels: 1080px gives 928.8,
            // and the int cast makes it 928. Height follows the content.
            int width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.86f);
            w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private static void bindItemClick(final Context ctx, final DialogHolder h, final int index, final ItemCallback callback) {
        h.contentLayout.getChildAt(h.contentLayout.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                h.dialog.dismiss();
                if (callback != null) callback.onItemSelected(index);
            }
        });
    }

    /**
     * Appends a bold, padded, clickable text view to the bar. Every button dismisses the dialog
     * before running onClick, so a null onClick gives a plain close button.
     */
    private static void addButton(final Context ctx, final DialogHolder h, String text, int textColor, final Runnable onClick) {
        TextView btn = new TextView(ctx);
        btn.setText(text);
        btn.setTextSize(15);
        btn.setTextColor(textColor);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        int pad = dpToPx(ctx, 14);
        btn.setPadding(pad, dpToPx(ctx, 8), pad, dpToPx(ctx, 8));
        btn.setBackgroundResource(R.drawable.title_item_selector);
        btn.setClickable(true);
        btn.setFocusable(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                h.dialog.dismiss();
                if (onClick != null) onClick.run();
            }
        });

        // The 4dp left margin separates consecutive buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dpToPx(ctx, 4);
        btn.setLayoutParams(lp);
        h.buttonBar.addView(btn);
    }

    private static void addFooterText(Context ctx, DialogHolder h, String text) {
        // Null or empty footer text adds nothing.
        if (text == null || text.length() == 0) return;
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(11);
        t.setTextColor(0xFF33B5E5);
        t.setMaxLines(2);
        t.setPadding(dpToPx(ctx, 10), 0, dpToPx(ctx, 6), 0);
        // Zero width with weight 1 makes the footer take the width the buttons leave, and the
        // two-line limit keeps long text from growing the bar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT, 1);
        lp.gravity = Gravity.CENTER_VERTICAL;
        t.setLayoutParams(lp);
        h.buttonBar.addView(t);
    }

    /**
     * Calls setInputType reflectively first, and only if that throws does it approximate the
     * requested type.
     */
    private static void applyInputType(EditText et, int inputType) {
        try {
            Method m = EditText.class.getMethod("setInputType", int.class);
            m.invoke(et, inputType);
        } catch (Throwable ignore) {
            try {
                int cls = inputType & InputType.TYPE_MASK_CLASS;
                // In the approximation, any password variation bit masks the text. Otherwise
                // numbers accept digits only, phone uses dialer keys, and other classes keep the
                // default listener.
                int var = inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD;
                if (var != 0) {
                    et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else if (cls == InputType.TYPE_CLASS_NUMBER) {
                    et.setKeyListener(DigitsKeyListener.getInstance());
                } else if (cls == InputType.TYPE_CLASS_PHONE) {
                    et.setKeyListener(DialerKeyListener.getInstance());
                }
                // The fallback path always forces a single line, whatever type was requested.
                et.setSingleLine(true);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Filled once by createDialog, then passed to each helper so they can reach the dialog and its
     * views.
     */
    private static class DialogHolder {
        Dialog dialog;
        View rootView;
        LinearLayout contentLayout;
        LinearLayout buttonBar;
    }
}
