package com.veltera.app;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.veltera.app.Comment;
import com.veltera.app.RewardInfo;
import com.veltera.app.RewardInfoCallback;
import com.veltera.app.util.AndroidVersion;
import com.veltera.app.util.DialogUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

public class AppDetailActivity extends BaseActivity {
    private String appId;
    private String appName;
    private String appVersion;

    private TextView titleView;
    private TextView androidVersionView;
    private TextView descriptionView;
    private TextView descriptionView2;
    private TextView downloadButton;
    private TextView downloadButton2;
    private LinearLayout buttonRow;

    private String filePath = null;
    private boolean alreadyDownloaded = false;

    private final Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            updateActionButton();
            // Reposts itself, so the button refreshes every 10 s until the callback is removed in
            // onPause or onDestroy.
            handler.postDelayed(this, 10000);
        }
    };

    private boolean busy = false;
    private int buttonIndex = -1;  // 保存 ButtonIndex 供权限授予后重新触发
    /**
     * Null means the URL has to be requested again for buttonIndex.
     */
    private String pendingUrl = null;
    private boolean commentsLoaded = false;
    private int scrollStep = 0;
    private boolean autoScrolling = false;

    private void loadAppDetails() {
        int id;
        try {
            // A non-numeric or non-positive id skips the reward lookup silently and leaves the tip
            // state unchanged.
            id = Integer.parseInt(appId);
            if (id <= 0) return;
        } catch (Exception e) { return; }

        String apiKey = getSharedPreferences("user_prefs", MODE_PRIVATE)
            .getString("api_key", "");
        VelteraApi.loadRewardInfo(id, apiKey, new RewardInfoCallback() {
            @Override
            public void onLoaded(final RewardInfo info) {
                // Runs on the UI thread because setTipState updates views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTipState(info.supported, info.canReward, info.totalReceived);
                    }
                });
            }
            @Override
            public void onError(String message) {
            }
        });
    }

    private void confirmAction() {
        String apiKey = getSharedPreferences("user_prefs", MODE_PRIVATE).getString("api_key", "");
        // An empty stored key means not logged in; nothing else happens.
        if (apiKey.length() == 0) {
            Toast.makeText(this, R.string.tip_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        // When the app is already downloaded, no dialog is shown and no rating is submitted.
        if (!alreadyDownloaded) {
            DialogUtils.showConfirmDialog(this, R.string.tip_confirm_title,
                getString(R.string.tip_confirm_msg), new Runnable() {
                @Override
                public void run() {
                    submitRating();
                }
            });
        }
    }

    private ViewGroup container;

    // 评论相关 UI 和状态
    private LinearLayout commentList;            // 评论列表
    private EditText commentInput;               // 评论输入框
    private TextView sendButton;
    private TextView commentEmptyView;           // 评论空状态提示
    private View loadingView;
    private TextView replyBar;
    private boolean commentFocused = false;
    private ArrayList<String> pendingNames = new ArrayList<String>();
    private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();  // 所有图片 ImageView
    private boolean imagesDirty = false;
    private int currentImageIndex = 0;
    private final HashSet<ImageView> loadedImageViews = new HashSet<ImageView>();

    private boolean keyboardHidden = false;

    private String lastQuery = "";
    private String submitterAvatar = "";

    private boolean needsKeyboardHide = false;
    private Comment replyTarget = null;

    // ==================== 按键 / 触摸事件 ====================

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Only key-down events are routed here; key-up and unmatched keys fall through to the
        // default dispatch.
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            int key = ev.getKeyCode();

            // 无键盘时拦截方向键和确认键
            if (!isKeyboardVisible()) {
                boolean isActivation = false;
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    isActivation = true;
                } else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                    isActivation = true;
                }

                if (isActivation) {
                    setActionBarVisible(true);
                    // commentFocused latches, so preparing the input and focusing the content
                    // happen only on the first such key for this activity instance.
                    if (!commentFocused) {
                        commentFocused = true;
                        prepareCommentInput();
                        focusContent();
                    }
                }

                if (key == KeyEvent.KEYCODE_DPAD_UP) { scrollContent(0, -dpToPx(18)); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) { scrollContent(0, dpToPx(18)); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) { scrollContent(-dpToPx(18), 0); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { scrollContent(dpToPx(18), 0); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { clickAtCursor(); return true; }
            }

            // ---- 焦点拦截 ----
            View focused = getCurrentFocus();

            // 输入框上按方向键 → 收键盘
            if ((key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_UP
                    || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)
                    && focused == commentInput) {
                // Hides the keyboard without consuming the key; the same press continues into the
                // routing below.
                hideKeyboard2();
            }

            boolean inContent = focused != null && isDescendantOf(focused, container);

            if (key == KeyEvent.KEYCODE_DPAD_DOWN && focused == descriptionView) {
                if (imageViews.size() > 0) {
                    // 简介 → ↓ → 第一张图片
                    ImageView first = imageViews.get(0);
                    first.requestFocus();
                    // The immediate flag makes the parent scroll without animation, so the newly
                    // focused view is on screen at once.
                    first.requestRectangleOnScreen(
                        new android.graphics.Rect(0, 0, first.getWidth(), first.getHeight()), true);
                    return true;
                }
                if (commentInput != null) {
                    // 简介 → ↓ → 输入框（无图时兜底）
                    commentInput.requestFocus();
                    return true;
                }
            } else if (key == KeyEvent.KEYCODE_DPAD_UP && inContent) {
                // Content 内 → ↑ → 简介
                descriptionView.requestFocus();
                descriptionView.requestRectangleOnScreen(
                    new android.graphics.Rect(0, 0, descriptionView.getWidth(),
                    descriptionView.getHeight()), true);
                return true;
            } else if (key == KeyEvent.KEYCODE_DPAD_DOWN && inContent) {
                // Content 内 → ↓ → 输入框
                if (commentInput != null) {
                    commentInput.requestFocus();
                    commentInput.requestRectangleOnScreen(
                        new android.graphics.Rect(0, 0, commentInput.getWidth(),
                        commentInput.getHeight()), true);
                    return true;
                }
            } else if (key == KeyEvent.KEYCODE_DPAD_DOWN && focused != null
                    && (focused == commentInput || focused == sendButton || focused == commentEmptyView
                        || focused == replyBar || isDescendantOf(focused, commentList))) {
                // 在评论区裡面：下一个可聚焦的兄弟
                if (isDescendantOf(focused, commentList)) {
                    // focusSearch may leave the list. Its result is used only if it is a focusable
                    // view still inside commentList; otherwise focus moves to findFocusTarget().
                    View next = focused.focusSearch(View.FOCUS_DOWN);
                    // 只在列表内部跳转
                    if (next != null && next != focused && next.isFocusable()
                        && isDescendantOf(next, commentList)) {
                        next.requestFocus();
                        next.requestRectangleOnScreen(
                            new android.graphics.Rect(0, 0, next.getWidth(),
                            next.getHeight()), true);
                        return true;
                    }
                }
                View target = findFocusTarget();
                if (target != null) {
                    target.requestFocus();
                    target.requestRectangleOnScreen(
                        new android.graphics.Rect(0, 0, target.getWidth(),
                        target.getHeight()), true);
                    return true;
                }
            } else if (key == KeyEvent.KEYCODE_DPAD_UP && focused == downloadButton2) {
                // 下载钮 → ↑ → 返回按钮
                View backButton = findViewById(R.id.btn_back);
                if (backButton != null) {
                    backButton.requestFocus();
                    backButton.requestRectangleOnScreen(
                        new android.graphics.Rect(0, 0, backButton.getWidth(), backButton.getHeight()), true);
                    return true;
                }
            } else if (key == KeyEvent.KEYCODE_DPAD_UP && focused != null
                    && isFocusTarget(focused)) {
                // ↑ → 空状态提示（可见时）或输入框
                View uTarget = (commentEmptyView != null && commentEmptyView.getVisibility() == View.VISIBLE)
                    ? commentEmptyView : commentInput;
                // Up from a focus target goes to the empty-state hint when it is visible,
                // otherwise to the input. A null input falls through to the default dispatch.
                if (uTarget != null) {
                    uTarget.requestFocus();
                    uTarget.requestRectangleOnScreen(
                        new android.graphics.Rect(0, 0, uTarget.getWidth(), uTarget.getHeight()), true);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Any touch hides the action bar, while the D-pad keys above show it again.
            setActionBarVisible(false);
        }
        return super.dispatchTouchEvent(ev);
    }

    // ==================== Activity生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        appId = getIntent().getStringExtra("app_id");
        // Without an app id nothing can load, so the activity closes right after the toast.
        if (appId == null) {
            Toast.makeText(this, R.string.app_id_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        InstalledPackageStore.getInstance(this).refreshFromSystem();

        bindViews();
        loadAppDetail();
        checkAppListed();
        loadAppDetails();
        restoreDownloadState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAutoScroll();
        handler.removeCallbacks(refreshTask);
        // unregisterReceiver throws when the receiver is not registered. onPause has already
        // unregistered both, so this second call is expected to fail quietly.
        try { unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(packageReceiver); } catch (Exception ignored) {}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 回车/确认键处理
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Reached only for keys that dispatchKeyEvent passed on, so center/enter arrive here
            // only while the keyboard is visible. With nothing focused, the default handling
            // applies.
            View focused = getCurrentFocus();
            if (focused != null) {
                focused.performClick();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
        stopAutoScroll();
        // The receivers are registered in onResume, so they are active only while the activity is
        // resumed.
        try { unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(packageReceiver); } catch (Exception ignored) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("Download", "onRequestPermissionsResult: code=" + requestCode
            + " grants=" + (grantResults.length > 0 ? grantResults[0] : -1));
        // 1000 is the storage permission request code, and 0 in grantResults is
        // PERMISSION_GRANTED. An empty result counts as denied.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                Log.d("Download", "storage permission granted, retrying download");
                // buttonIndex -1 means no download was waiting, so a grant alone does nothing.
                if (buttonIndex >= 0) {
                    if (pendingUrl != null) {
                        // A stored URL takes priority over requesting a new one. It is cleared
                        // before starting, so a repeated result cannot start the same download
                        // twice.
                        String url = pendingUrl;
                        pendingUrl = null;
                        startDownloadFor(url);
                    } else {
                        requestDownloadUrl(buttonIndex);
                    }
                }
            } else {
                Log.d("Download", "storage permission denied");
                pendingUrl = null;
                buttonIndex = -1;
                Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        handleUrlUpdate("onPostResume");
        checkReplyFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("DOWNLOAD_PROGRESS");
        filter.addAction("DOWNLOAD_COMPLETE");
        filter.addAction("DOWNLOAD_FAILED");
        registerReceiver(downloadReceiver, filter);
        try {
            registerReceiver(packageReceiver, new IntentFilter("com.veltera.app.PACKAGE_CHANGED"));
        } catch (Throwable ignored) {}
        reconcileDownloadState();
        updateActionButton();
        // Removed before posting so that repeated resumes never leave two refresh loops running.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 10000);
        handleUrlUpdate("onResume");
        checkReplyFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Editing counts when the reply bar is visible or the input has text. Restore uses
            // this to decide whether focus comes back.
            boolean editing = (replyBar != null && replyBar.getVisibility() == View.VISIBLE)
                || (commentInput != null && commentInput.getText() != null && commentInput.getText().length() > 0);
            outState.putBoolean("veltera_comment_editing", editing);
            // A reply id of 0 stands for "no reply target".
            if (replyTarget != null && replyTarget.id > 0) {
                outState.putInt("veltera_reply_to_id", replyTarget.id);
                outState.putString("veltera_reply_to_nick", replyTarget.nickname != null ? replyTarget.nickname : "");
            } else {
                outState.putInt("veltera_reply_to_id", 0);
                outState.putString("veltera_reply_to_nick", "");
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        try {
            boolean restoredEditing = inState != null
                && inState.containsKey("veltera_comment_editing")
                && inState.getBoolean("veltera_comment_editing");
            // This must happen before super.onRestoreInstanceState. Removing the saved
            // focused-view id stops the framework from restoring focus when the user was not
            // editing.
            if (inState != null && !restoredEditing) {
                Bundle hierarchy = inState.getBundle("android:viewHierarchyState");
                if (hierarchy != null) {
                    hierarchy.remove("android:focusedViewId");
                }
            }
        } catch (Throwable ignored) {}

        // 恢复回复状态
        try {
            if (inState != null) {
                String replyNick = inState.containsKey("veltera_reply_to_nick") ? inState.getString("veltera_reply_to_nick") : null;
                int replyId = inState.containsKey("veltera_reply_to_id") ? inState.getInt("veltera_reply_to_id") : 0;
                if (replyId > 0) {
                    // Only the id and nickname are restored; every other field of the rebuilt
                    // Comment keeps its default.
                    Comment c = new Comment();
                    c.id = replyId;
                    c.nickname = replyNick != null ? replyNick : "";
                    replyTarget = c;
                    if (replyBar != null) {
                        // An empty nickname shows the "unknown" label instead.
                        replyBar.setText(getString(R.string.comment_reply_to, c.nickname.length() > 0 ? c.nickname : getString(R.string.unknown)) + " (" + getString(R.string.comment_reply_confirm_cancel) + ")");
                        replyBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Throwable ignored) {}
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handleUrlUpdate("onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        handleUrlUpdate("onWindowFocusChanged hasFocus=" + hasFocus
            + " pendingCleanup=" + keyboardHidden + " pendingHide=" + needsKeyboardHide);
        // The deferred reply-focus check and keyboard hide run once the window regains focus. Each
        // flag is cleared before its action, so it fires only once.
        if (hasFocus) {
            updateTouchMode();
            if (keyboardHidden) {
                keyboardHidden = false;
                checkReplyFocus();
            }
            if (needsKeyboardHide) {
                needsKeyboardHide = false;
                hideKeyboard2();
            }
        }
    }

    private static class ImageZoomTouchListener implements View.OnTouchListener {
        private ImageView imageView;
        private Matrix baseMatrix = new Matrix();
        private Matrix savedMatrix = new Matrix();
        private float startX, startY, startSpacing;
        private int touchMode = 0; // 0=NONE, 1=DRAG, 2=ZOOM
        private float imageWidth = 0, imageHeight = 0;
        private float minScale = 1.0f;
        private Runnable swipeLeftAction, swipeRightAction;

        ImageZoomTouchListener(ImageView view) {
            this.imageView = view;
        }

        /**
         * Looked up by reflection so the class makes no direct call to getPointerCount. Any
         * failure returns 0, which keeps every "at least 2 pointers" check false and disables
         * pinch.
         */
        private int getPointerCount(MotionEvent e) {
            try {
                Method m = MotionEvent.class.getMethod("getPointerCount");
                return ((Integer)m.invoke(e)).intValue();
            } catch (Exception ex) { return 0; }
        }

        /**
         * A swipe fires only when the image is not zoomed and the horizontal travel exceeds both
         * 60dp and 1.2× the vertical travel. At density 2 the threshold is 120px, so dx = -150, dy
         * = 100 passes (150 > 120 and 150 > 120) and runs the left action.
         */
        private void handleSwipe(MotionEvent e) {
            try {
                if (isZoomed()) return;
                float dx = e.getX() - startX;
                float dy = e.getY() - startY;
                float threshold = imageView.getResources().getDisplayMetrics().density * 60;
                // 水平滑动距离大且垂直偏移小
                if (Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                    if (dx < 0) {
                        if (swipeLeftAction != null) swipeLeftAction.run();
                    } else {
                        if (swipeRightAction != null) swipeRightAction.run();
                    }
                }
            } catch (Throwable ignored) {}
        }

        /**
         * Counts as zoomed only above 1.05× the fit scale; anything up to that still allows
         * swipes.
         */
        private boolean isZoomed() {
            try {
                float[] m = new float[9];
                baseMatrix.getValues(m);
                return m[Matrix.MSCALE_X] > minScale * 1.05f;
            } catch (Exception e) { return false; }
        }

        /**
         * Distance between pointers 0 and 1. Any reflection failure returns 0, and the callers' ">
         * 10f" checks turn that into no zoom.
         */
        private float getPinchSpacing(MotionEvent e) {
            try {
                Method getX = MotionEvent.class.getMethod("getX", int.class);
                Method getY = MotionEvent.class.getMethod("getY", int.class);
                float x = ((Float)getX.invoke(e, 0)).floatValue() - ((Float)getX.invoke(e, 1)).floatValue();
                float y = ((Float)getY.invoke(e, 0)).floatValue() - ((Float)getY.invoke(e, 1)).floatValue();
                return (float) Math.sqrt(x * x + y * y);
            } catch (Exception ex) { return 0; }
        }

        private void resetMatrix() {
            try {
                Bitmap bm = null;
                if (imageView.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                    bm = ((android.graphics.drawable.BitmapDrawable)imageView.getDrawable()).getBitmap();
                }
                int vw = imageView.getWidth();
                int vh = imageView.getHeight();

                // Before layout, or without a bitmap drawable, the identity matrix is used and
                // imageWidth/imageHeight keep their previous values.
                if (bm != null && vw > 0 && vh > 0) {
                    int bmW = bm.getWidth();
                    int bmH = bm.getHeight();
                    if (bmW > 0 && bmH > 0) {
                        imageWidth = bmW;
                        imageHeight = bmH;
                        // Fit-center: the smaller axis ratio keeps the whole bitmap visible and
                        // becomes the minimum scale. For a 480×800 view and a 960×640 bitmap, s =
                        // min(0.5, 1.25) = 0.5, the image becomes 480×320, and the offset is (0,
                        // 240).
                        float s = Math.min((float)vw / bmW, (float)vh / bmH);
                        minScale = s;

                        baseMatrix.reset();
                        baseMatrix.postScale(s, s);
                        baseMatrix.postTranslate((vw - bmW * s) / 2f, (vh - bmH * s) / 2f);
                        savedMatrix.set(baseMatrix);
                        return;
                    }
                }
                // 无有效图片时用默认变换
                baseMatrix.reset();
                savedMatrix.set(baseMatrix);
            } catch (Exception e) {
                baseMatrix.reset();
                savedMatrix.set(baseMatrix);
            }
        }

        private void clampMatrix() {
            try {
                float[] m = new float[9];
                baseMatrix.getValues(m);
                float scale = m[Matrix.MSCALE_X];

                int vw = imageView.getWidth();
                int vh = imageView.getHeight();
                // Skipped before layout or before resetMatrix has recorded a bitmap size.
                if (vw <= 0 || vh <= 0 || imageWidth <= 0 || imageHeight <= 0) return;

                float scaledW = imageWidth * scale;
                float scaledH = imageHeight * scale;

                // On an axis where the scaled image fits, it is centered. Where it overflows, the
                // translation stays within [view - scaled, 0] so no gap shows at either edge. For
                // vw 480 and scaledW 960, translate X stays in [-480, 0].
                if (scaledW <= vw) {
                    m[Matrix.MTRANS_X] = (vw - scaledW) / 2f;
                } else {
                    if (m[Matrix.MTRANS_X] > 0) m[Matrix.MTRANS_X] = 0;
                    if (m[Matrix.MTRANS_X] < vw - scaledW) m[Matrix.MTRANS_X] = vw - scaledW;
                }

                if (scaledH <= vh) {
                    m[Matrix.MTRANS_Y] = (vh - scaledH) / 2f;
                } else {
                    if (m[Matrix.MTRANS_Y] > 0) m[Matrix.MTRANS_Y] = 0;
                    if (m[Matrix.MTRANS_Y] < vh - scaledH) m[Matrix.MTRANS_Y] = vh - scaledH;
                }

                baseMatrix.setValues(m);
            } catch (Exception e) {}
        }

        void reset() {
            imageWidth = 0; imageHeight = 0;
            minScale = 0; // force resetMatrix() on next zoomTo
        }

        /** 按倍率缩放 */
        void zoomTo(float ratio) {
            // Recomputes the fit when no bitmap size is known or after reset(). Otherwise the zoom
            // continues from the current matrix.
            if (imageWidth <= 0 || imageHeight <= 0 || minScale <= 0) {
                resetMatrix();
            }
            try {
                float[] m = new float[9];
                baseMatrix.getValues(m);
                float newScale = m[Matrix.MSCALE_X] * ratio;
                // Limit scale
                if (newScale < minScale) ratio = minScale / m[Matrix.MSCALE_X];
                if (newScale > minScale * 5f) ratio = minScale * 5f / m[Matrix.MSCALE_X];
                float cx = imageView.getWidth() / 2f;
                float cy = imageView.getHeight() / 2f;
                baseMatrix.postScale(ratio, ratio, cx, cy);
                clampMatrix();
                imageView.setImageMatrix(baseMatrix);
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
            } catch (Exception e) {}
        }

        void setSwipeListeners(Runnable left, Runnable right) {
            swipeLeftAction = left;
            swipeRightAction = right;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Masking with 0xFF drops the pointer index bits, so ACTION_POINTER_DOWN and
            // ACTION_POINTER_UP match whichever finger changed.
            switch (e.getAction() & 0xFF) {
                case MotionEvent.ACTION_DOWN:
                    // Every new press rebuilds the fitted matrix from the current bitmap and view
                    // size and copies it to savedMatrix, the anchor that ACTION_MOVE adds the
                    // finger offset to.
                    resetMatrix();
                    startX = e.getX();
                    startY = e.getY();
                    touchMode = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchMode == 1) {
                        handleSwipe(e);
                    }
                    touchMode = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        // 拖动
                        float dx = e.getX() - startX;
                        float dy = e.getY() - startY;
                        baseMatrix.set(savedMatrix);
                        baseMatrix.postTranslate(dx, dy);
                        clampMatrix();
                    } else if (touchMode == 2 && AndroidVersion.getSdkInt() >= 8 && getPointerCount(e) >= 2) {
                        // 捏合缩放 (API 8+)
                        float newSpacing = getPinchSpacing(e);
                        // Below 10px this move is ignored and the matrix keeps its last value.
                        if (newSpacing > 10f) {
                            // The scale is always taken against savedMatrix, the snapshot from
                            // ACTION_POINTER_DOWN, so ratios do not compound across moves. For
                            // example, start spacing 200 and current spacing 300 give 1.5× the
                            // saved scale, then held within [minScale, 5×minScale].
                            float scale = newSpacing / startSpacing;
                            baseMatrix.set(savedMatrix);
                            // Limit
                            float[] m = new float[9];
                            baseMatrix.getValues(m);
                            float newScale = m[Matrix.MSCALE_X] * scale;
                            if (newScale < minScale) scale = minScale / m[Matrix.MSCALE_X];
                            if (newScale > minScale * 5f) scale = minScale * 5f / m[Matrix.MSCALE_X];
                            float mx, my;
                            try {
                                Method getX = MotionEvent.class.getMethod("getX", int.class);
                                Method getY = MotionEvent.class.getMethod("getY", int.class);
                                mx = ((Float)getX.invoke(e, 0)).floatValue();
                                my = ((Float)getY.invoke(e, 0)).floatValue();
                            } catch (Exception ex) {
                                mx = e.getX(); my = e.getY();
                            }
                            baseMatrix.postScale(scale, scale, mx, my);
                            clampMatrix();
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (AndroidVersion.getSdkInt() >= 8 && getPointerCount(e) >= 2) {
                        startSpacing = getPinchSpacing(e);
                        // Spacing must exceed 10px before zoom mode starts, so the later
                        // newSpacing / startSpacing division never divides by zero or a tiny
                        // value.
                        if (startSpacing > 10f) {
                            savedMatrix.set(baseMatrix);
                            touchMode = 2;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting either finger ends the gesture. The remaining finger neither drags
                    // nor swipes until the next ACTION_DOWN.
                    touchMode = 0;
                    break;
            }
            imageView.setImageMatrix(baseMatrix);
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            // Consumes every event, so touches never reach the view's own click or long-press
            // handling.
            return true;
        }
    }

    private static class ReplyTarget {
        final Comment comment;
        final int position;
        final boolean expanded;
        ReplyTarget(Comment comment, int position, boolean expanded) {
            this.comment = comment;
            this.position = position;
            this.expanded = expanded;
        }
    }

}
