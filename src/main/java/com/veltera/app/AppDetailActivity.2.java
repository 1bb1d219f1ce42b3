package com.veltera.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.veltera.app.util.DateUtil;
import com.veltera.app.util.DialogUtils;
import com.veltera.app.util.ImageQualityUtils;
import com.veltera.app.util.LinkUtils;
import com.veltera.app.util.MemberUtils;
import com.veltera.app.util.SegmentedBarDrawable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

public class AppDetailActivity extends BaseActivity {

    private static AtomicInteger nextRequestId = new AtomicInteger();
    private static ExecutorService executor = Executors.newFixedThreadPool(2);

    private String appId;
    private TextView titleView;
    private TextView androidVersionView;
    private TextView descriptionView2;
    private int downloadState = -1;
    private String filePath = null;
    private final Handler handler = new Handler();

    // ---- Page-mode overlay cursor ----
    private View cursorOverlay;
    /**
     * cursorX and commentPage are the overlay's left and top margins in pixels inside the content
     * view.
     */
    private int cursorX = 0;
    private int commentPage = 0;
    private boolean contentReady = false;
    private boolean autoScrolling = false;
    /**
     * Reposts itself every 40 ms while autoScrolling is true. stopAutoScroll both clears the flag
     * and removes any pending post, so no extra step runs after a stop.
     */
    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (!autoScrolling || contentView == null) return;
            contentView.scrollBy(0, scrollStep);
            handler.postDelayed(this, 40); // smooth ~25fps scroll
        }
    };

    // ---- Comment input ----
    private boolean commentFocused = false;
    private LinearLayout commentList;
    private EditText commentInput;
    private TextView replyBar;
    private TextView sendButton;

    // ---- Image gallery ----
    private ViewGroup container;
    private LinearLayout galleryContainer;
    private ViewGroup bottomContainer;
    private ArrayList<String> imageUrls = new ArrayList<String>();
    private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
    private boolean imagesLoaded = false;
    private int currentImageIndex = 0;

    private String uploaderName = "";
    private int errorCode = 0;
    private String errorText = "";
    private int commentPage2 = 1;
    private int commentPageCount = 1;
    private VelteraApi.Comment replyTarget = null;
    private View focusedView = null;

    /**
     * Immutable holder, since all three fields are final and set once in the constructor.
     */
    private static class ReplyTarget {
        final VelteraApi.Comment comment;
        final int position;
        final boolean expanded;

        ReplyTarget(VelteraApi.Comment comment, int position, boolean expanded) {
            this.comment = comment;
            this.position = position;
            this.expanded = expanded;
        }
    }

    // ---- Soft input suppression (saved input type while suppressed) ----
    private boolean hasRated = false;
    private int ratingIndex = -1;

    /**
     * Suppresses the keyboard for the comment field. The fallback of saving the input type and
     * setting TYPE_NULL runs only when setSoftInputShown(false) returns false.
     */
    private void disableSoftInput() {
        if (commentInput != null) {
            hasRated = true;
            if (!setSoftInputShown(false)) {
                try {
                    // Save the original input type only on the first suppression. A second call
                    // would otherwise save TYPE_NULL over it and lose the real type. If
                    // readInputType fails it returns -1, so nothing counts as saved and the
                    // restore is skipped.
                    if (ratingIndex < 0) ratingIndex = readInputType(commentInput);
                    setInputTypeCompat(commentInput, InputType.TYPE_NULL);
                } catch (Throwable ignored) {}
            }
        }
    }

    private void enableSoftInput() {
        if (commentInput != null) {
            hasRated = false;
            setSoftInputShown(false);
            try {
                // Restore only when a type was saved. Resetting to -1 lets the next suppression
                // save again.
                if (ratingIndex >= 0) {
                    setInputTypeCompat(commentInput, ratingIndex);
                    ratingIndex = -1;
                }
            } catch (Throwable ignored) {}
            try {
                Object imm = getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // The keyboard is shown through reflection, and any failure is swallowed.
                    // handleUrlUpdate runs only if the invoke did not throw.
                    imm.getClass()
                        .getMethod("showSoftInput", View.class, int.class)
                        .invoke(imm, commentInput, 0);
                    handleUrlUpdate("enterCommentInputMode()");
                }
            } catch (Throwable ignored) {}
        }
    }

    // ---- Page-mode cursor methods ----

    private void showCursor() {
        try {
            View content = findViewById(android.R.id.content);
            if (content == null || !(content instanceof ViewGroup)) return;
            if (cursorOverlay == null) {
                ImageView iv = new ImageView(this);
                iv.setImageResource(R.drawable.cursor_arrow);
                iv.setClickable(false);
                iv.setFocusable(false);
                int cursorW = dpToPx(20);
                int cursorH = dpToPx(26);
                iv.setLayoutParams(new FrameLayout.LayoutParams(cursorW, cursorH));
                ((ViewGroup) content).addView(iv);
                cursorOverlay = iv;
            }
            contentReady = true;
            // Both offsets at zero means the cursor was never placed, so it is centred. A cursor
            // moved to exactly 0,0 is also re-centred.
            if (cursorX > 0 || commentPage > 0) {
                applyCursorPosition();
            } else {
                centerCursor();
            }
            focusContent();
        } catch (Throwable ignored) {}
    }

    private void focusContent() {
        try {
            View content = findViewById(android.R.id.content);
            if (content != null) {
                content.setFocusable(true);
                content.setFocusableInTouchMode(true);
                content.requestFocus();
            }
        } catch (Throwable ignored) {}
    }

    private void centerCursor() {
        View content = findViewById(android.R.id.content);
        if (content == null || cursorOverlay == null) return;
        int w = content.getWidth();
        int h = content.getHeight();
        // Before layout the sizes are 0. The method then returns with the offsets still 0, so a
        // later showCursor retries the centring. Example: w=480, cursor 20 px wide gives cursorX =
        // (480-20)/2 = 230.
        if (w <= 0 || h <= 0) return;
        int cursorW = cursorOverlay.getWidth();
        int cursorH = cursorOverlay.getHeight();
        cursorX = (w - cursorW) / 2;
        commentPage = (h - cursorH) / 2;
        applyCursorPosition();
    }

    private void applyCursorPosition() {
        if (cursorOverlay == null) return;
        try {
            ViewGroup.LayoutParams lp = cursorOverlay.getLayoutParams();
            // Margins take effect only with FrameLayout params, which is the type the overlay was
            // created with.
            if (lp instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) lp).leftMargin = cursorX;
                ((FrameLayout.LayoutParams) lp).topMargin = commentPage;
                cursorOverlay.setLayoutParams(lp);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Cursor within 56 dp of the top gives step -14. Its bottom within 56 dp of the bottom edge
     * gives step 14. Anywhere else stops scrolling. Example at density 1: h=800 and a 26 px cursor
     * gives a lower threshold of 800-56-26=718.
     */
    private void updateAutoScroll() {
        View content = findViewById(android.R.id.content);
        if (content == null || cursorOverlay == null) return;
        int h = content.getHeight();
        int margin = dpToPx(56);
        // Scroll while the cursor sits near the top or bottom edge
        if (commentPage <= margin) {
            scrollToPosition(-14);
        } else if (commentPage >= h - margin - cursorOverlay.getHeight()) {
            scrollToPosition(14);
        } else {
            stopAutoScroll();
        }
    }

    private void stopAutoScroll() {
        if (autoScrolling) {
            autoScrolling = false;
            handler.removeCallbacks(autoScrollTask);
        }
    }

    /**
     * Sends a synthetic down/up pair at one point, with the up event timed 60 ms after the down.
     * Both events are recycled after dispatch.
     */
    private void clickAtCursor() {
        View content = findViewById(android.R.id.content);
        if (content == null || cursorOverlay == null) return;
        // Tap just inside the cursor's top-left tip
        float touchX = cursorX + dpToPx(2);
        float touchY = commentPage + dpToPx(2);
        try {
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, touchX, touchY, 0);
            content.dispatchTouchEvent(down);
            MotionEvent up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, touchX, touchY, 0);
            content.dispatchTouchEvent(up);
            down.recycle();
            up.recycle();
        } catch (Throwable ignored) {}
    }

    /**
     * The keyboard counts as visible when the area below the visible frame exceeds a sixth of the
     * root height. Example: root 1200, r.bottom 700 gives 500 > 200, so true. Any failure returns
     * false.
     */
    private boolean isKeyboardVisible() {
        try {
            View content = findViewById(android.R.id.content);
            if (content == null) return false;
            // Use reflection-safe way to get visible display frame
            Rect r = new Rect();
            java.lang.reflect.Method m = View.class.getMethod("getWindowVisibleDisplayFrame", Rect.class);
            m.invoke(content, r);
            int screenHeight = content.getRootView().getHeight();
            if (screenHeight <= 0) return false;
            int keyboardHeight = screenHeight - r.bottom;
            return keyboardHeight > screenHeight / 6;
        } catch (Throwable ignored) {}
        return false;
    }

    // ---- Comment posting ----

    private void sendComment() {
        String content = commentInput.getText().toString().trim();
        if (content.length() == 0) {
            Toast.makeText(this, R.string.comment_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        int appIdInt;
        try { appIdInt = Integer.parseInt(appId); } catch (NumberFormatException e) { return; }

        SharedPreferences sp = getSharedPreferences("user_prefs", 0);
        String apiKey = sp.getString("api_key", "");
        if (apiKey.length() == 0) {
            Toast.makeText(this, R.string.comment_need_login, Toast.LENGTH_SHORT).show();
            return;
        }

        // A parentId of 0 posts a top-level comment.
        int parentId = replyTarget != null ? replyTarget.id : 0;
        sendButton.setEnabled(false);

        VelteraApi.postComment(appIdInt, content, parentId, apiKey,
                new VelteraApi.CommentPostCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                sendButton.setEnabled(true);
                                Toast.makeText(AppDetailActivity.this, R.string.comment_send_success, Toast.LENGTH_SHORT).show();
                                commentInput.setText("");
                                replyTarget = null;
                                replyBar.setVisibility(View.GONE);
                                // Paging resets to the first page before reloading.
                                commentPage2 = 1;
                                commentPageCount = 1;
                                loadComments();
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                sendButton.setEnabled(true);
                                // A message containing this marker text opens a dialog instead of
                                // a toast. The dialog is skipped while the activity is finishing.
                                if (message != null && message.indexOf("违规词") >= 0) {
                                    if (!isFinishing()) {
                                        DialogUtils.showMessageDialog(AppDetailActivity.this,
                                                R.string.comment_banned_title,
                                                getString(R.string.comment_banned_msg));
                                    }
                                } else {
                                    // A null message is concatenated as the text "null".
                                    Toast.makeText(AppDetailActivity.this,
                                            getString(R.string.comment_send_failed_prefix) + ": " + message,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    // ---- Image gallery ----

    private void populateImageStrip() {
        // With no URLs the method returns before any existing gallery state is cleared.
        if (imageUrls.size() == 0) return;
        galleryContainer.setVisibility(View.VISIBLE);

        imageViews.clear();
        loadedImageViews.clear();
        imagesLoaded = false;
        imagesDirty = false;
        currentImageIndex = 0;

        int thumbSize = dpToPixels(100);
        int marginRight = dpToPixels(6);

        boolean hasHScroll = false;
        // Probes for HorizontalScrollView by name and picks the thumbnail layout from the result.
        try { Class.forName("android.widget.HorizontalScrollView"); hasHScroll = true; }
        catch (Exception ignore) {}

        // Fall back to a FlowLayout when HorizontalScrollView is unavailable
        if (!hasHScroll && !(container instanceof FlowLayout)) {
            ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null) {
                int idx = parent.indexOfChild(container);
                parent.removeView(container);
                FlowLayout flow = new FlowLayout(this);
                flow.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                parent.addView(flow, idx);
                container = flow;
            }
        }

        container.removeAllViews();

        for (int i = 0; i < imageUrls.size(); i++) {
            final int idx = i;
            ImageView iv = new ImageView(this);
            if (hasHScroll) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                // Only thumbnails after the first get a left gap, so the strip starts flush.
                lp.setMargins(i == 0 ? 0 : marginRight, 0, 0, 0);
                lp.gravity = android.view.Gravity.BOTTOM;
                iv.setLayoutParams(lp);
            } else {
                ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(thumbSize, thumbSize);
                // In the flow layout, right and bottom margins space the wrapped rows.
                mlp.setMargins(0, 0, marginRight, marginRight);
                iv.setLayoutParams(mlp);
            }
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setFocusable(true);
            int pad = dpToPixels(3);
            iv.setPadding(pad, pad, pad, pad);

            // Focus/press background
            android.graphics.drawable.StateListDrawable sld =
                    new android.graphics.drawable.StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_focused},
                    getResources().getDrawable(R.drawable.banner_focus_border));
            sld.addState(new int[]{android.R.attr.state_pressed},
                    getResources().getDrawable(R.drawable.banner_focus_border));
            // The empty state set matches every state. It must come after the focused and pressed
            // entries, or it would always win.
            sld.addState(new int[]{},
                    new android.graphics.drawable.ColorDrawable(0xFF2A2A2A));
            iv.setBackgroundDrawable(sld);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showScreenshotViewer(idx); }
            });

            imageViews.add(iv);
            container.addView(iv);
        }

        // Auto-wrap in HorizontalScrollView if available
        if (hasHScroll) {
            try {
                Class<?> hsvClass = Class.forName("android.widget.HorizontalScrollView");
                // Wraps only while bottomContainer is null, so later calls reuse the first
                // wrapper. If the parent already is a HorizontalScrollView, nothing is wrapped and
                // the check repeats on every call.
                if (bottomContainer == null) {
                    if (container.getParent() instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup) container.getParent();
                        if (parent != null && !parent.getClass().equals(hsvClass)) {
                            int idx = parent.indexOfChild(container);
                            parent.removeView(container);
                            Object hsv = hsvClass.getConstructor(Context.class).newInstance(this);
                            bottomContainer = (ViewGroup) hsv;
                            bottomContainer.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            try {
                                hsvClass.getMethod("setHorizontalScrollBarEnabled", boolean.class).invoke(hsv, true);
                            } catch (Exception ignore) {}
                            ViewGroup.LayoutParams clp = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            ((ViewGroup) bottomContainer).addView(container, clp);
                            // Re-inserted at the container's old index to keep its place in the
                            // parent.
                            parent.addView(bottomContainer, idx);
                        }
                    }
                }
            } catch (Exception ignore) {}
        }

        // Load all images at 100dp
        int target = dpToPixels(100);
        // imageViews was filled in the same loop over imageUrls, so the indices line up.
        for (int i = 0; i < imageUrls.size(); i++) {
            showImageScaled(imageUrls.get(i), imageViews.get(i), target, false, true);
        }
    }

    // Track which thumbnails have images loaded (for release)
    private final HashSet<ImageView> loadedImageViews = new HashSet<ImageView>();
    private boolean imagesDirty = false;

    private void releaseThumbnails() {
        for (int i = 0; i < imageViews.size(); i++) {
            ImageView iv = imageViews.get(i);
            // Only thumbnails recorded in loadedImageViews are processed.
            if (iv == null || !loadedImageViews.contains(iv)) continue;
            android.graphics.drawable.Drawable d = iv.getDrawable();
            if (d instanceof android.graphics.drawable.BitmapDrawable) {
                android.graphics.Bitmap bmp =
                        ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
                if (bmp != null) scaleScreenshot(iv, bmp);
            }
        }
    }

    // ---- Download type helpers ----

    private int getDownloadIcon(int option) {
        // Returns 0 when no drawable matches, which includes the "file" kind that parseKind
        // accepts.
        String kind = getOptionLabel(option);
        if ("lanzou".equals(kind)) return R.drawable.ic_dl_lanzou;
        if ("baidu".equals(kind)) return R.drawable.ic_dl_baidu;
        if ("quark".equals(kind)) return R.drawable.ic_dl_quark;
        if ("123pan".equals(kind)) return R.drawable.ic_dl_123pan;
        if ("oss".equals(kind)) return R.drawable.ic_dl_picker;
        if ("web".equals(kind)) return R.drawable.ic_dl_browser;
        return 0;
    }

    /**
     * Returns -1 when the reflective call fails or yields no Integer. That value doubles as the
     * "nothing saved" marker in ratingIndex.
     */
    private static int readInputType(EditText input) {
        try {
            java.lang.reflect.Method m = EditText.class.getMethod("getInputType");
            Object v = m.invoke(input);
            if (v instanceof Integer) return ((Integer) v).intValue();
        } catch (Throwable ignored) {}
        return -1;
    }

    private View buildCommentView(final VelteraApi.Comment comment, int depth,
            boolean isLastAtDepth, ArrayList<Boolean> activeAtDepth) {
        View view = getLayoutInflater().inflate(R.layout.item_comment, commentList, false);

        // Draw tree prefix (segmented drawable bar)
        View prefixView = view.findViewById(R.id.tv_tree_prefix);
        if (prefixView != null) {
            if (depth > 0) {
                float density = view.getResources().getDisplayMetrics().density;
                boolean[] segs = new boolean[activeAtDepth.size()];
                for (int i = 0; i < activeAtDepth.size(); i++) {
                    segs[i] = activeAtDepth.get(i);
                }
                // Width = (segment count + 1) * segDp, all in pixels
                int segDp = 30;
                // Width is (segments + 1) × 30 dp. Example: two segments at density 2 gives 3 × 30
                // × 2 = 180 px.
                int totalW = (int) ((segs.length + 1) * segDp * density);
                int parentPadTop = view.getPaddingTop();
                int parentPadBot = view.getPaddingBottom();
                ViewGroup.MarginLayoutParams mlp =
                        new LinearLayout.LayoutParams(totalW, LinearLayout.LayoutParams.MATCH_PARENT);
                // Negative margins cancel the row's vertical padding so the tree lines span the
                // full row height.
                mlp.topMargin = -parentPadTop;
                mlp.bottomMargin = -parentPadBot;
                prefixView.setLayoutParams(mlp);
                float avatarCenterY = parentPadTop + 9 * density;
                SegmentedBarDrawable bar = new SegmentedBarDrawable(
                        segs, isLastAtDepth, segDp * density, Math.max(1f, density),
                        avatarCenterY, view.getResources().getColor(R.color.holo_tree_line));
                prefixView.setBackgroundDrawable(bar);
                prefixView.setVisibility(View.VISIBLE);
            } else {
                prefixView.setVisibility(View.GONE);
            }
        }

        AvatarView avatarIv = (AvatarView) view.findViewById(R.id.iv_comment_avatar);
        TextView nicknameTv = (TextView) view.findViewById(R.id.tv_comment_nickname);
        TextView timeTv = (TextView) view.findViewById(R.id.tv_comment_time);
        TextView contentTv = (TextView) view.findViewById(R.id.tv_comment_content);
        TextView replyBadge = (TextView) view.findViewById(R.id.tv_comment_reply_badge);
        TextView memberBadge = (TextView) view.findViewById(R.id.tv_comment_member);

        nicknameTv.setText(comment.nickname != null && comment.nickname.length() > 0
                ? comment.nickname : getString(R.string.unknown));
        if (memberBadge != null) {
            CharSequence memberLabel = MemberUtils.getMemberLabel(this, comment.level);
            if (memberLabel != null && memberLabel.length() > 0) {
                memberBadge.setText(memberLabel);
                memberBadge.setTypeface(comment.level == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                memberBadge.setVisibility(View.VISIBLE);
            } else {
                memberBadge.setVisibility(View.GONE);
            }
        }

        String displayTime = comment.createdAt;
        if (displayTime != null && displayTime.length() > 0) {
            displayTime = DateUtil.normalizeDate(displayTime);
            // Keeps only the first 16 characters of the normalized date. A 19-character value
            // loses its last 3.
            if (displayTime.length() > 16) {
                displayTime = displayTime.substring(0, 16);
            }
        }
        timeTv.setText(displayTime != null ? displayTime : "");
        contentTv.setText(comment.content != null ? comment.content : "");
        LinkUtils.linkify(contentTv);

        if (comment.avatar != null && comment.avatar.length() > 0) {
            comment.frame.load(avatarIv, comment.avatar);
        } else {
            avatarIv.setImageResource(R.drawable.ic_avatar);
        }

        // The avatar opens a profile only for a positive userId.
        if (comment.userId > 0) {
            avatarIv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(AppDetailActivity.this, ProfileActivity.class);
                    intent.putExtra("user_id", comment.userId);
                    intent.putExtra("nickname", comment.nickname != null ? comment.nickname : "");
                    intent.putExtra("avatar", comment.avatar != null ? comment.avatar : "");
                    startActivity(intent);
                }
            });
        }

        if (comment.parentId > 0) {
            VelteraApi.Comment parent = findItemById(comment.parentId);
            // The parent counts as deleted when flagged on the reply, when findItemById returns
            // null, or when the parent's own flag is set. Evaluating this first keeps the later
            // branches from dereferencing a null parent.
            boolean deleted = comment.parentDeleted || parent == null || parent.deleted;
            if (deleted) {
                replyBadge.setText(getString(R.string.comment_reply_deleted));
                replyBadge.setTextColor(0xFFC0392B);
            } else if (parent.nickname != null && parent.nickname.length() > 0) {
                replyBadge.setText(getString(R.string.comment_reply_to, parent.nickname));
                replyBadge.setTextColor(0x88CCCCCC);
            } else {
                replyBadge.setText(getString(R.string.comment_reply_to, "#" + comment.parentId));
                replyBadge.setTextColor(0x88CCCCCC);
            }
            replyBadge.setVisibility(View.VISIBLE);
        } else {
            replyBadge.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                replyTarget = comment;
                replyBar.setText(getString(R.string.comment_reply_to,
                        (comment.nickname != null && comment.nickname.length() > 0
                        ? comment.nickname : getString(R.string.unknown)))
                        + " (" + getString(R.string.comment_reply_confirm_cancel) + ")");
                replyBar.setVisibility(View.VISIBLE);
                enableSoftInput();
                commentInput.requestFocus();
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                SharedPreferences sp = getSharedPreferences("user_prefs", 0);
                int me = sp.getInt("user_id", 0);
                // The userId > 0 guard keeps the default stored id 0 from matching comments. Own
                // comments get actions and others are copied.
                if (comment.userId > 0 && comment.userId == me) {
                    focusedView = v;
                    showCommentActions(comment);
                } else {
                    copyPackageName(comment);
                }
                return true;
            }
        });

        return view;
    }

    private CharSequence buildUploaderLabel(Resources res) {
        CharSequence label = res.getString(R.string.uploader) + ": " + uploaderName;
        CharSequence tag = MemberUtils.getMemberLabelWithExpiry(this, errorCode, errorText);
        if (tag != null && tag.length() != 0) {
            String text = label + "  " + tag;
            SpannableString spannable = new SpannableString(text);
            // The span covers just the tag at the end of the text. Example: a 13-character label,
            // two spaces and a 4-character tag give text length 19 and start 15.
            int start = text.length() - tag.length();
            spannable.setSpan(
                    new ForegroundColorSpan(res.getColor(R.color.holo_amber)),
                    start,
                    text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Bold is added only when errorCode is 1.
            if (errorCode == 1) {
                spannable.setSpan(
                        new StyleSpan(android.graphics.Typeface.BOLD),
                        start,
                        text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            label = spannable;
        }
        return label;
    }

    private String buildSlotKey(String baseUrl, int slotIndex) {
        // Appends "#s" and the slot index so one URL in different slots gets distinct keys, e.g.
        // "...#s2".
        return ImageQualityUtils.appendImageQuality(this, baseUrl) + "#s" + slotIndex;
    }

    /**
     * Null input, a message that is empty after trimming, or the literal "null" all yield the
     * unknown-error string. The prefix is stripped only from the start and the rest is trimmed
     * again. Example: "Error: timeout" with prefix "Error:" gives "timeout".
     */
    private String cleanErrorMessage(String rawMessage, String prefix) {
        if (rawMessage == null) {
            return getString(R.string.unknown_error);
        }

        String message = rawMessage.trim();
        if (prefix != null && prefix.length() > 0 && message.startsWith(prefix)) {
            message = message.substring(prefix.length()).trim();
        }
        if (message.length() == 0 || "null".equals(message)) {
            return getString(R.string.unknown_error);
        }
        return message;
    }

    /**
     * Returns "" for null JSON or for a missing or unrecognised kind. Input is trimmed and
     * lower-cased, so " Baidu " becomes "baidu".
     */
    private String parseKind(JSONObject json) {
        if (json == null) {
            return "";
        }
        String kind = json.optString("kind", "");
        if (kind == null) {
            return "";
        }
        kind = kind.trim().toLowerCase();
        if ("lanzou".equals(kind) || "oss".equals(kind)
                || "file".equals(kind) || "123pan".equals(kind)
                || "baidu".equals(kind) || "quark".equals(kind)
                || "web".equals(kind)) {
            return kind;
        }
        return "";
    }

    /**
     * cost appears only in the message, and amount is passed through on confirm. Cancel just
     * dismisses the dialog.
     */
    private void showPurchaseDialog(int amount, int cost) {
        new AlertDialog.Builder(BaseActivity.wrapWithTheme(this))
                .setTitle(R.string.purchase_title)
                .setMessage(getString(R.string.purchase_confirm, cost))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkLoginAndDownload(amount, true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
