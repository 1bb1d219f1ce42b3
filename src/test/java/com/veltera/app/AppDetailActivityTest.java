/*
 * Robolectric tests for AppDetailActivity opened on app 2, run against the server state provided
 * by AppTestBase, with a user logged in and storage writing granted. Each test drives the screen
 * through its views and dialogs, then checks the shown text, toasts, the clipboard, started
 * activities and services, and the server's tables. The helpers find comment rows by their text,
 * click through the latest dialog and wait for asynchronous results. After every test, dropTasks
 * cancels any download task for app 2 so that none carries over into the next test.
 */
package com.veltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.veltera.app.util.StorageUtil;
import com.veltera.stub.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 3: the app detail screen, started with app_id as the other screens start it. */
public class AppDetailActivityTest extends AppTestBase {
    private AppDetailActivity act;

    @Before
    public void loggedIn() {
        loginAs("alice@example.com");
        // Granted before every test, since several tests start downloads into storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void dropTasks() {
        // Cancels a leftover task for app 2 so that no download carries over into the next test.
        DownloadService.cancelTask("2");
    }

    /** Opens app 2 and waits until its details and comments are shown. */
    private void open() {
        Intent i = new Intent(context(), AppDetailActivity.class).putExtra("app_id", "2");
        act = Robolectric.buildActivity(AppDetailActivity.class, i).setup().get();
        // Polls until the title shows the comment count, which is the point at which the tests
        // treat the screen as loaded.
        waitUntil(() -> text(R.id.tv_comments_title).startsWith("评论 ("));
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private ViewGroup comments() {
        return act.findViewById(R.id.comment_list);
    }

    /**
     * Texts come in display order, which is the tree order that the comment tests assert.
     */
    private List<String> contents() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < comments().getChildCount(); i++) {
            out.add(((TextView) comments().getChildAt(i).findViewById(R.id.tv_comment_content)).getText().toString());
        }
        return out;
    }

    private View row(String content) {
        // indexOf gives -1 for a text that is not shown, and getChildAt(-1) then returns null, so
        // callers fail with a NullPointerException.
        return comments().getChildAt(contents().indexOf(content));
    }

    private int indent(String content) {
        View prefix = row(content).findViewById(R.id.tv_tree_prefix);
        // Depth is read as the prefix view's width; a hidden prefix counts as 0, the root level.
        return prefix.getVisibility() == View.VISIBLE ? prefix.getLayoutParams().width : 0;
    }

    private String badge(String content) {
        return ((TextView) row(content).findViewById(R.id.tv_comment_reply_badge)).getText().toString();
    }

    /** Clicks the row (or button) showing that text in the latest dialog. */
    private static void pick(String text) {
        View v = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in the dialog", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling the main looper runs the work posted by the click before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the main button and picks a download option. */
    private void choose(String option) {
        act.findViewById(R.id.btn_dl_main).performClick();
        pick(option);
    }

    /** Presses the positive button of the latest AlertDialog. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, which fails if nothing has been copied yet.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static Intent startedService() {
        // Waits until the screen has started DownloadService, then takes that intent out so later
        // checks see only newer starts.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static String queuedUrl() {
        // Reads the URL stored for app 2's task in download_prefs; an empty string means nothing
        // was queued.
        return context().getSharedPreferences("download_prefs", 0).getString("2:url", "");
    }

    private long coins(long userId) {
        // Reads coins from the server's users table rather than from the app's cached value.
        return (Long) server.state.find("users", "id", userId).get("coins");
    }

    @Test
    public void showsDetailsScreenshotsAndSavesOne() {
        // Marks the uploader, user 3, as a permanent member so the submitter line shows the
        // membership label.
        server.state.find("users", "id", 3L).put("member_type", "permanent");
        open();
        assertEquals("极速赛车", text(R.id.tv_detail_name));
        assertEquals("Android 4.0+", text(R.id.tv_detail_android_version));
        assertEquals("大小: 24.6MB", text(R.id.tv_detail_version));
        assertTrue(text(R.id.tv_detail_package).endsWith(": armeabi-v7a"));
        assertEquals("游戏 / 赛车", text(R.id.tv_detail_type));
        assertEquals("上传者: 卡罗  永久会员", text(R.id.tv_detail_submitter));
        assertEquals("应用ID: 2", text(R.id.tv_detail_appid));
        assertTrue(text(R.id.tv_detail_desc).startsWith("一款快节奏的赛车游戏"));
        ViewGroup strip = act.findViewById(R.id.screenshot_container);
        assertEquals(2, strip.getChildCount());

        // Tapping the second thumbnail opens the viewer on that image, hence 2 / 2; the prev
        // button then steps to 1 / 2.
        strip.getChildAt(1).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        TextView counter = viewer.findViewById(R.id.tv_screenshot_counter);
        assertEquals("2 / 2", counter.getText().toString());
        viewer.findViewById(R.id.btn_screenshot_prev).performClick();
        assertEquals("1 / 2", counter.getText().toString());
        viewer.findViewById(R.id.btn_screenshot_save).performClick();
        waitUntil(() -> toast() != null && toast().startsWith("截图已保存: "));
        // The toast names the saved file's path, and that file must exist with content.
        assertTrue(new File(toast().substring("截图已保存: ".length())).length() > 0);
    }

    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Builds one event holding every pointer at once, with ids 0..n-1 and the finger tool
        // type, the way a multi-touch event is delivered.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] matrix(ImageView iv) {
        float[] m = new float[9];
        iv.getImageMatrix().getValues(m);
        return m;
    }

    /** Issue 20: a screenshot zoomed with two fingers stays zoomed and pans under the next touch. */
    @Test
    public void zoomedScreenshotPansUnderTheNextTouch() {
        open();
        ((ViewGroup) act.findViewById(R.id.screenshot_container)).getChildAt(0).performClick();
        ImageView iv = ShadowDialog.getLatestDialog().findViewById(R.id.iv_screenshot_display);
        waitUntil(() -> iv.getWidth() > 0 && iv.getDrawable() instanceof BitmapDrawable
                && shadowOf(iv.getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);
        // The first finger lands 50 px left of centre and the second goes down 50 px right, so the
        // fingers start 100 px apart.
        float cx = iv.getWidth() / 2f, cy = iv.getHeight() / 2f;
        iv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - 50, cy));
        float fit = matrix(iv)[Matrix.MSCALE_X];
        iv.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy));
        // Moving the fingers to 100 px either side widens the span to 200 px, twice the start, so
        // the scale should double from the fit scale.
        iv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - 100, cy, cx + 100, cy));
        iv.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy));
        iv.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - 100, cy));
        float[] zoomed = matrix(iv);
        assertEquals(2 * fit, zoomed[Matrix.MSCALE_X], 0.01f);

        // A new single touch must keep the zoom, and a 30 px drag must then shift the translation
        // by exactly 30 px.
        iv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy));
        assertEquals(2 * fit, matrix(iv)[Matrix.MSCALE_X], 0.01f);
        iv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - 30, cy - 30));
        assertEquals(zoomed[Matrix.MTRANS_X] - 30, matrix(iv)[Matrix.MTRANS_X], 0.01f);
    }

    @Test
    public void ratesOnceAndKnowsTheOwnRating() {
        loginAs("carol@example.com");
        open();
        assertEquals("(2)", text(R.id.tv_rating_info));
        ViewGroup stars = act.findViewById(R.id.ll_rating_stars);
        stars.getChildAt(2).performClick();
        waitUntil(() -> "(3)".equals(text(R.id.tv_rating_info)));
        assertEquals("评分成功", toast());
        // The third star (index 2) stores a rating of 3 for user 3, and the count rises from (2)
        // to (3).
        assertEquals(3, ((Number) server.state.where("ratings", "user_id", 3L, "app_id", 2L).get(0).get("rating")).intValue());

        open();
        ((ViewGroup) act.findViewById(R.id.ll_rating_stars)).getChildAt(0).performClick();
        // A second attempt from a fresh screen is refused and adds no second rating row.
        assertEquals("你已经评过分了", toast());
        assertEquals(1, server.state.where("ratings", "user_id", 3L, "app_id", 2L).size());
    }

    @Test
    public void togglesTheFavourite() {
        loginAs("carol@example.com");
        open();
        act.findViewById(R.id.btn_favorite).performClick();
        waitUntil(() -> "已收藏".equals(toast()));
        assertEquals(1, server.state.where("favorites", "user_id", 3L, "app_id", 2L).size());

        open();
        ImageButton fav = act.findViewById(R.id.btn_favorite);
        // The reopened screen learns the saved state asynchronously, so the test waits for the
        // filled icon before toggling it off.
        waitUntil(() -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.ic_collected);
        fav.performClick();
        waitUntil(() -> "已取消收藏".equals(toast()));
        assertTrue(server.state.where("favorites", "user_id", 3L, "app_id", 2L).isEmpty());
    }

    /** Issue 20: an app saved on a later page of the favourites shows as saved too. */
    @Test
    public void favouriteOnALaterPageShowsAsSaved() {
        loginAs("carol@example.com");
        server.state.insert("favorites", StandInServer.map("user_id", 3L, "app_id", 2L, "created_at", "2026-03-01 10:00:00"));
        // A hundred newer favourites push app 2's entry beyond the first page, yet the icon must
        // still turn filled.
        for (int i = 0; i < 100; i++) { // a full first page of newer favourites
            server.state.insert("favorites", StandInServer.map("user_id", 3L, "app_id", 6L, "created_at", "2026-03-02 10:00:00"));
        }
        open();
        ImageButton fav = act.findViewById(R.id.btn_favorite);
        waitUntil(() -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.ic_collected);
    }

    @Test
    public void tipsTheUploader() {
        open();
        waitUntil(() -> text(R.id.tv_tip).equals("支持上传者，累计收到 0 金币"));
        act.findViewById(R.id.btn_tip).performClick();
        pick("确定");
        waitUntil(() -> text(R.id.tv_tip).equals("已打赏，累计收到 1 金币"));
        assertEquals("打赏成功", toast());
        assertEquals(View.GONE, act.findViewById(R.id.btn_tip).getVisibility());
        // The tip shows up in three places: the cached coins in user_prefs, user 1's server
        // balance and the uploader's balance as user 3.
        assertEquals(119, context().getSharedPreferences("user_prefs", 0).getInt("coins", 0));
        assertEquals(119L, coins(1));
        assertEquals(41L, coins(3));
    }

    @Test
    public void showsTheCommentTree() {
        open();
        // Rows come in tree order, with each reply placed right after the comment it answers.
        assertEquals(Arrays.asList("画面流畅，好玩", "同意楼上", "加一", "我的评论", "回复一条已删除的评论"), contents());
        // Each reply sits one level below the comment it answers.
        assertEquals(0, indent("画面流畅，好玩"));
        assertTrue(indent("同意楼上") > 0);
        assertTrue(indent("加一") > indent("同意楼上"));
        assertEquals("回复 小波", badge("加一"));
        // The deleted root is gone; its reply stays, marked as answering a deleted comment.
        assertEquals("回复的评论已删除", badge("回复一条已删除的评论"));
        assertEquals("评论 (5)", text(R.id.tv_comments_title));
    }

    @Test
    public void mergesEveryPageOfComments() {
        // The 500 extra roots push the reply to comment 1 onto a later page; the title's 506
        // counts them, that reply and the 5 comments shown by default.
        for (int i = 0; i < 500; i++) {
            server.state.insert("comments", StandInServer.map("app_id", 2L, "user_id", 2L, "content", "第" + i + "条",
                    "parent_id", 0L, "created_at", "2026-03-04 08:00:00"));
        }
        server.state.insert("comments", StandInServer.map("app_id", 2L, "user_id", 2L, "content", "第二页的回复",
                "parent_id", 1L, "created_at", "2026-03-05 08:00:00"));
        open();
        assertEquals("评论 (506)", text(R.id.tv_comments_title));
        // A reply loaded from a later page must still be linked to its parent.
        assertEquals("回复 卡罗", badge("第二页的回复"));
    }

    @Test
    public void postsCommentsAndReplies() {
        open();
        EditText input = act.findViewById(R.id.et_comment);
        input.setText("新的评论");
        act.findViewById(R.id.btn_comment_send).performClick();
        waitUntil(() -> contents().contains("新的评论"));
        assertEquals("评论成功", toast());

        // The keyboard stays off for the input until a reply target is picked.
        assertFalse(input.getShowSoftInputOnFocus());
        row("同意楼上").performClick();
        assertEquals("回复 小波 (点此取消)", text(R.id.comment_reply_target));
        assertTrue(input.getShowSoftInputOnFocus()); // the reply turns the keyboard back on (issue 20)
        input.setText("回复小波");
        act.findViewById(R.id.btn_comment_send).performClick();
        waitUntil(() -> contents().contains("回复小波"));
        assertEquals("回复 小波", badge("回复小波"));
        assertTrue(indent("回复小波") > indent("同意楼上"));
        // The reply is stored with the answered comment's id, 2, as its parent_id.
        assertEquals(2L, server.state.find("comments", "content", "回复小波").get("parent_id"));

        input.setText("这里有外挂");
        act.findViewById(R.id.btn_comment_send).performClick();
        // This text is refused: a dialog reports that the comment was not sent, and the server
        // stores nothing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "评论未发送") != null);
        assertNull(server.state.find("comments", "content", "这里有外挂"));
    }

    @Test
    public void deletesOwnCommentAndCopiesOthers() {
        open();
        row("我的评论").performLongClick();
        // On the user's own comment, item 1 of the long-press menu deletes it; the server keeps
        // the row and sets deleted to true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> "评论已删除".equals(toast()));
        assertFalse(contents().contains("我的评论"));
        assertEquals(true, server.state.find("comments", "id", 6L).get("deleted"));

        row("画面流畅，好玩").performLongClick();
        // A long press on someone else's comment copies it straight away, with no menu.
        assertEquals("画面流畅，好玩", clipboard());
        assertEquals("已复制到剪贴板", toast());
    }

    @Test
    public void coinButtonIsChargedOnceAndRefusedWhenCoinsAreShort() {
        open();
        choose("高速下载");
        // The paid option asks for confirmation first; after it is confirmed, user 1's balance is
        // 115.
        confirm();
        startedService();
        assertEquals("http://server.example/files/racer_fast.apk", queuedUrl());
        assertEquals(115L, coins(1));

        open();
        // A second visit starts the download without confirmation and without a second charge, and
        // there is still a single unlock row.
        choose("高速下载");
        startedService();
        assertEquals(115L, coins(1));
        assertEquals(1, server.state.where("unlocks", "user_id", 1L).size());

        loginAs("bob@example.com");
        open();
        choose("高速下载");
        confirm();
        // User 2, holding 3 coins, is refused for the 5-coin price; the balance stays at 3 and no
        // unlock row is added.
        waitUntil(() -> "金币不足，需要 5 金币".equals(toast()));
        assertEquals(3L, coins(2));
        assertTrue(server.state.where("unlocks", "user_id", 2L).isEmpty());
    }

    @Test
    public void lanzouLinksAreResolvedByTheServerOrOfferedToTheBrowser() {
        open();
        // This option's link is not resolved, so the screen copies the share link and its dialog
        // offers the browser.
        choose("蓝奏备用");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("https://www.lanzoux.com/iRacer02", clipboard());
        confirm();
        Intent browser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.lanzoux.com/iRacer02", browser.getDataString());

        // The other option gets a file URL and queues it the same way as a direct link.
        choose("蓝奏云下载");
        startedService();
        assertEquals("http://server.example/files/racer_lz.apk", queuedUrl());
    }

    /** Issue 20: a second tap while the link is still resolved sends no second request. */
    @Test
    public void secondTapWhileTheLinkResolvesSendsNoSecondRequest() throws Exception {
        open();
        // Both taps land while the lock is held; the sleep gives a second request time to start if
        // one were sent.
        synchronized (server.state) { // the first resolve waits on its request
            choose("蓝奏云下载");
            choose("蓝奏云下载");
            Thread.sleep(300);
        }
        startedService();
        Thread.sleep(500); // time for a second request to arrive
        shadowOf(Looper.getMainLooper()).idle();
        // 8801 is the count after a single fetch, as in
        // opensCloudDriveLinksInTheBrowserAndFetchesFreeLinks; a second request would raise it,
        // and a second service start would still be queued.
        assertEquals(8801L, server.state.find("apps", "id", 2L).get("downloads"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void opensCloudDriveLinksInTheBrowserAndFetchesFreeLinks() {
        open();
        choose("百度网盘");
        // The share link opens in the browser and is also copied to the clipboard.
        Intent browser = shadowOf(act).getNextStartedActivity();
        assertEquals("https://pan.baidu.com/s/1racer", browser.getDataString());
        assertEquals("https://pan.baidu.com/s/1racer", clipboard());

        choose("直链下载");
        startedService();
        assertEquals("http://server.example/files/racer.apk", queuedUrl());
        assertEquals(8801L, server.state.find("apps", "id", 2L).get("downloads"));
    }

    @Test
    public void downloadsInAppWithPauseResumeCancelAndInstall() {
        // Allows installs so that the final tap starts the installer instead of showing the
        // permission hint.
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
        open();
        TextView main = act.findViewById(R.id.btn_dl_main);
        choose("直链下载");
        startedService();
        assertEquals("下载中…", main.getText().toString());
        // Each tap on the busy main button opens the action dialog with pause, resume or cancel.
        main.performClick();
        pick("暂停");
        assertEquals("已暂停下载", toast());
        main.performClick();
        pick("继续");
        assertEquals("继续下载", toast());
        main.performClick();
        pick("取消下载");
        confirm();
        assertEquals("下载已取消", toast());
        assertEquals("下载", main.getText().toString());

        List<String> shown = new ArrayList<>();
        // Records every text the button shows, so a progress percentage seen during the download
        // can be checked after it finishes.
        main.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        choose("直链下载");
        // The service is built and started by hand, since Robolectric only records startService
        // calls.
        Robolectric.buildService(DownloadService.class, startedService()).create().startCommand(0, 1);
        waitUntil(() -> "安装".equals(main.getText().toString()));
        // At least one percentage such as 42% or 42.5% must have appeared on the way to install.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("\\d+(\\.\\d)?%")));

        open();
        waitUntil(() -> "安装".equals(text(R.id.btn_dl_main)));
        act.findViewById(R.id.btn_dl_main).performClick();
        Intent install = shadowOf(act).getNextStartedActivity();
        // Tapping install sends an intent typed as an APK package archive.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void opensTheUploaderAndCommenterProfiles() {
        open();
        act.findViewById(R.id.tv_detail_submitter).performClick();
        Intent uploader = shadowOf(act).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), uploader.getComponent().getClassName());
        // The uploader is user 3, and the commenter on the reply row is user 2.
        assertEquals(3, uploader.getIntExtra("user_id", 0));
        row("同意楼上").findViewById(R.id.iv_comment_avatar).performClick();
        assertEquals(2, shadowOf(act).getNextStartedActivity().getIntExtra("user_id", 0));
    }

    @Test
    public void dpadCursorMovesScrollsAndTaps() {
        open();
        FrameLayout content = act.findViewById(android.R.id.content);
        // The D-pad cursor is taken as the last child of the content frame, and its position is
        // read from its left margin.
        View cursor = content.getChildAt(content.getChildCount() - 1);
        int x0 = ((FrameLayout.LayoutParams) cursor.getLayoutParams()).leftMargin;
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(((FrameLayout.LayoutParams) cursor.getLayoutParams()).leftMargin > x0);
        // Sixty downward presses followed by a second of idle time must leave content_layout
        // scrolled.
        for (int i = 0; i < 60; i++) act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(act.findViewById(R.id.content_layout).getScrollY() > 0);
        // A centre press acts under the cursor, and the download option dialog is expected to
        // appear.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "直链下载"));
    }

    /** Issue 11: a download link no longer stops the comment list from reloading. */
    @Test
    public void commentPostedAfterADownloadLinkIsListed() {
        open();
        choose("直链下载");
        startedService();
        ((EditText) act.findViewById(R.id.et_comment)).setText("下载后的评论");
        act.findViewById(R.id.btn_comment_send).performClick();
        waitUntil(() -> contents().contains("下载后的评论"));
    }

    /** Issue 11: a screen reopened on a paused download keeps its percentage once the details arrive. */
    @Test
    public void reopenedPausedDownloadShowsItsPercentage() {
        server.state.find("files", "name", "racer.apk").put("size", 2600000L); // ranged parts: the .tmp gets its size at once
        open();
        choose("直链下载");
        Intent service = startedService();
        // Holding the lock keeps the worker blocked inside probeDownload, so the pause arrives
        // before any bytes are received.
        synchronized (server.state) { // the worker waits on its first request until paused
            Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
            // Scans every thread's stack for probeDownload to know that the worker has reached its
            // first request.
            waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(f -> f.getMethodName().equals("probeDownload")));
            act.findViewById(R.id.btn_dl_main).performClick();
            pick("暂停");
        }
        waitUntil(() -> new File(StorageUtil.getDownloadDir(context()) + "极速赛车_2.apk.tmp").length() > 0);
        open();
        // No bytes were received, so the reopened screen must show 0% rather than the plain
        // download label.
        assertEquals("0%", text(R.id.btn_dl_main));
    }

    /** Issue 11: an installed package shows 打开 and launches; once removed the button goes back. */
    @Test
    public void installedPackageShowsOpenAndLaunches() throws Exception {
        open();
        ComponentName main = new ComponentName("com.example.racer", "com.example.racer.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launchable activity for the package so the screen can report the app as
        // installed.
        var pm = shadowOf(context().getPackageManager());
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, launcher);
        // The receiver is called directly with the broadcast the system would send.
        new PackageChangeReceiver().onReceive(context(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.racer")));
        waitUntil(() -> "打开".equals(text(R.id.btn_dl_main)));
        act.findViewById(R.id.btn_dl_main).performClick();
        assertEquals(main, shadowOf(act).getNextStartedActivity().getComponent());

        pm.removePackage("com.example.racer");
        new PackageChangeReceiver().onReceive(context(), new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.racer")));
        waitUntil(() -> "下载".equals(text(R.id.btn_dl_main)));
    }

    /** Issue 11: without the install permission the hint shows instead of the installer. */
    @Test
    public void withoutInstallPermissionTheHintShowsInsteadOfTheInstaller() {
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(false); // the shadow's flag outlives a test
        open();
        choose("直链下载");
        Robolectric.buildService(DownloadService.class, startedService()).create().startCommand(0, 1);
        // Each poll advances the main looper by a second so the delayed auto-install gets to run.
        waitUntil(() -> { // the auto-install, 1.5 s after the download
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "请先允许本应用安装未知来源的应用，再到下载管理中安装".equals(toast());
        });
        act.findViewById(R.id.btn_dl_main).performClick();
        assertEquals("请允许本应用安装未知来源的应用，然后返回继续。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Goes through every started activity and fails if any of them is an APK install.
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) {
            assertFalse("application/vnd.android.package-archive".equals(i.getType()));
        }
    }
}
