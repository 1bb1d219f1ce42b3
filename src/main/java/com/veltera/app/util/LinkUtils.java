/*
 * Turns web links in text into tappable spans, and sends every tap through openLink. openLink
 * opens app pages on the app-store host in AppDetailActivity and opens everything else in the
 * system browser. linkify finds http(s) URLs in plain text on its own, while replaceUrlSpans
 * converts URLSpans already in the text. Both install LinkMovementMethod so the spans receive
 * clicks. Each click span keeps only its URL and takes the context from the tapped view.
 */
package com.veltera.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.veltera.app.AppDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class LinkUtils {
    /**
     * Parse an app.php?id=xxx page URL and extract the app ID
     */
    private static int parseAppId(String url) {
        try {
            // Matching runs on a lower-cased copy, so it ignores case. A null url throws here, and
            // the catch turns that into 0, meaning "not an app page".
            String lower = url.toLowerCase();
            if (lower.indexOf("appstore.example") == -1) {
                return 0;
            }
            // Either test accepts "/app.php". The second also accepts any other path containing
            // "/app.".
            if (lower.indexOf("/app.php") == -1 && lower.indexOf("/app.") == -1) {
                return 0; // Not an app.php page
            }
            // The id is the query's own "id" parameter, not one that only ends in "id".
            int idPos = lower.indexOf("?id=");
            // "?id=" is tried first, so a query with both forms uses the "?id=" value.
            if (idPos < 0) idPos = lower.indexOf("&id=");
            if (idPos >= 0) {
                // The 4 skips the "?id=" or "&id=" marker. Only the leading run of digits is used:
                // "?id=123abc" gives 123 and "?id=abc" gives 0. A run too long for an int makes
                // parseInt throw, which the catch turns into 0.
                int idStart = idPos + 4;
                int idEnd = idStart;
                int len = lower.length();
                while (idEnd < len && Character.isDigit(lower.charAt(idEnd))) {
                    idEnd++;
                }
                if (idEnd > idStart) {
                    return Integer.parseInt(lower.substring(idStart, idEnd));
                }
            }
        } catch (Exception e) {
            // Ignore parse errors
        }
        return 0;
    }

    public static void openLink(Context context, String url) {
        if (url == null || context == null) {
            return;
        }

        // Try to open app page links in-app
        int appId = parseAppId(url);
        // Only a positive ID counts as an app page. Every other case goes straight to the browser
        // path.
        if (appId > 0) {
            Intent intent = new Intent(context, AppDetailActivity.class);
            intent.putExtra("app_id", String.valueOf(appId));
            // Starting an activity from a context that is not an Activity requires NEW_TASK,
            // otherwise Android throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                // Returns only if the detail screen started. If it throws, the same URL is tried
                // in the browser.
                return;
            } catch (Exception e) {
                // Fallback to system browser
            }
        }

        // Open in system browser
        try {
            // If no app can handle the URI, the exception is swallowed and the tap does nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // Nothing we can do
        }
    }

    /**
     * Parse URLs in a TextView and make them clickable.
     * Call this after setting the text.
     */
    public static void linkify(TextView textView) {
        if (textView == null) return;
        CharSequence text = textView.getText();
        if (text == null || text.length() == 0) return;

        String raw = text.toString();
        // Quick check
        if (raw.indexOf("http") == -1 && raw.indexOf("https") == -1) return;

        // Find URL positions manually
        List<LinkRange> ranges = new ArrayList<LinkRange>();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == 'h' || c == 'H') {
                boolean match = false;
                if (raw.regionMatches(true, i, "http://", 0, 7)) match = true;
                else if (raw.regionMatches(true, i, "https://", 0, 8)) match = true;
                if (match) {
                    // Found start of URL, find end
                    int end = i;
                    int len = raw.length();
                    // The URL runs until whitespace or one of the listed full-width or ASCII
                    // quote, bracket and punctuation characters.
                    while (end < len) {
                        char ec = raw.charAt(end);
                        if (Character.isWhitespace(ec) || ec == '，' || ec == '。' ||
                            ec == '、' || ec == '（' || ec == '）' || ec == '【' ||
                            ec == '】' || ec == '"' || ec == '\'' || ec == '>' ||
                            ec == ']' || ec == '}') {
                            break;
                        }
                        end++;
                    }
                    if (end > i + 4) {
                        // 剥离 URL 尾部残留的英文标点和中文标点
                        while (end > i) {
                            char tc = raw.charAt(end - 1);
                            if (tc == '.' || tc == ',' || tc == ';' || tc == '!' ||
                                tc == '?' || tc == ')' || tc == '】' || tc == '。' ||
                                tc == '，' || tc == '；' || tc == '！' || tc == '？' ||
                                tc == '：' || tc == ':' || tc == '/' || tc == '-') {
                                end--;
                            } else {
                                break;
                            }
                        }
                        ranges.add(new LinkRange(i, end, raw.substring(i, end)));
                        // Scanning resumes right after the URL, so an "http" inside a link's own
                        // text is not matched a second time.
                        i = end - 1; // skip (loop will +1)
                    }
                }
            }
        }

        if (ranges.size() == 0) return;

        // The new SpannableString is built from the original CharSequence, so spans already in it
        // are kept.
        SpannableString spannable = new SpannableString(text);
        for (LinkRange range : ranges) {
            if (range.start < 0 || range.end > spannable.length() || range.start >= range.end) continue;
            final String url = range.url;
            spannable.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    // The context is looked up at tap time from the clicked view, so the span
                    // holds no context of its own.
                    Context ctx = widget.getContext();
                    LinkUtils.openLink(ctx, url);
                }
            }, range.start, range.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new UnderlineSpan(), range.start, range.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannable);
        try {
            // Without LinkMovementMethod the ClickableSpans would show but would not respond to
            // taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Replace all URLSpans in a Spanned with ClickableSpans that open links via openLink.
     */
    public static void replaceUrlSpans(TextView textView, Spanned spanned) {
        if (textView == null || spanned == null || spanned.length() == 0) return;
        try {
            Spannable spannable;
            // A Spannable input is changed in place, so the caller's object also loses its
            // URLSpans. Any other Spanned is copied first.
            if (spanned instanceof Spannable) {
                spannable = (Spannable) spanned;
            } else {
                spannable = new SpannableString(spanned);
            }
            URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);
            for (URLSpan span : urls) {
                final String url = span.getURL();
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                // Every URLSpan is removed, even one with an empty URL. Such text ends up plain,
                // not clickable.
                spannable.removeSpan(span);
                if (url != null && url.length() != 0 && start >= 0 && end > start) {
                    spannable.setSpan(new ClickableSpan() {
                        @Override public void onClick(View widget) {
                            Context ctx = widget.getContext();
                            LinkUtils.openLink(ctx, url);
                        }
                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            textView.setText(spannable);
            textView.setLinkTextColor(0xFF4FC3F7); // 保留蓝色链接
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Throwable t) {
            // Fallback: at least show the text
            textView.setText(spanned);
        }
    }

    /**
     * A half-open [start, end) character range in the scanned text, with the URL substring it
     * covers.
     */
    private static class LinkRange {
        int start, end;
        String url;
        LinkRange(int s, int e, String u) { start = s; end = e; url = u; }
    }
}
