/*
 * Builds display text that puts a styled badge on a new line after an existing label, with the
 * badge taken from a JSON item's "verify_badge" field. getVerifyBadge cleans up that field,
 * appendBadgeFromJson passes the result to appendBadge, and appendBadge hands back the original
 * text unchanged when there is no badge to add.
 */
package com.veltera.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.veltera.app.R;

import org.json.JSONObject;

public class BadgeText {
    public static CharSequence appendBadge(Context context, CharSequence original, String badge) {
        // When nothing is appended the original object is returned as is, so the result can be
        // null if the original was null.
        if (context == null || badge == null || badge.length() == 0) {
            return original;
        }

        String prefix = (original == null) ? "" : original.toString();
        String fullText = prefix + "\n" + badge + " ";
        SpannableString spannable = new SpannableString(fullText);

        // start is the first badge character. For "Foo" plus badge "VIP", the text is "Foo\nVIP "
        // (length 8), so start = 8 - 3 - 1 = 4. end includes the trailing space, so the highlight
        // gets one character of padding on the right.
        int start = fullText.length() - badge.length() - 1;
        int end = fullText.length();

        spannable.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.holo_blue)),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(0xFFFFFFFF),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.8f),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    public static CharSequence appendBadgeFromJson(Context context, CharSequence original, JSONObject item) {
        return appendBadge(context, original, getVerifyBadge(item));
    }

    public static String getVerifyBadge(JSONObject item) {
        String badge = (item == null) ? "" : item.optString("verify_badge", "");
        if (badge == null) {
            return "";
        }
        badge = badge.trim();
        // A literal "null" or "undefined" string, in any case, counts as no badge. optString can
        // return the text "null" for a JSON null.
        if ("null".equalsIgnoreCase(badge) || "undefined".equalsIgnoreCase(badge)) {
            return "";
        }
        return badge;
    }
}
