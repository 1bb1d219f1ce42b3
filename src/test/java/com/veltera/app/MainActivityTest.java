/*
 * Drives the main screen through Robolectric against the test server: the paged app list, sort
 * tabs, category chips, the user's device filter and the entry row that opens every other screen.
 * It also covers login, daily check-in and its leaderboard, the terms gate, small-screen sizing,
 * the banner image cache and mouse-wheel scrolling. Most tests call start(), which records terms
 * agreement first, then poll with waitUntil because answers land on background threads. Rows in
 * server.state are changed before or during a test to steer what the screen receives.
 */
package com.veltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.app.util.ImageCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * Agreement must be stored before the activity is built; without it setup finishes the screen
     * and opens the terms screen, as the terms test shows.
     */
    private MainActivity start() {
        agreeTerms();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> names(MainActivity a) {
        // Reads names from the adapter, not from visible rows, so items scrolled out of view still
        // count.
        ListView lv = a.findViewById(R.id.lv_apps);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((AppItem) lv.getAdapter().getItem(i)).getName());
        return out;
    }

    /**
     * The preferences file the app writes its login keys and flags to, read here to check what was
     * stored.
     */
    private static SharedPreferences userPrefs() {
        return context().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void homeListsEveryPublishedAppNewestFirstPageByPageAndTheAnnouncement() {
        MainActivity a = start();
        // The first page holds 5 apps; moving the selection to its last row (index 4) brings the
        // next page, for 7 in all.
        waitUntil(() -> names(a).size() == 5);
        ListView list = a.findViewById(R.id.lv_apps);
        list.setSelection(4);
        waitUntil(() -> names(a).size() == 7);
        assertEquals(Arrays.asList("数独谜题", "拼音输入法", "极速赛车", "压缩解压", "方块消除", "漂移之王", "文件大师"), names(a));
        // The announcement arrives on its own, so it is awaited separately from the list.
        waitUntil(() -> ((TextView) a.findViewById(R.id.tv_announcement)).getText().toString().contains("每日签到"));
    }

    @Test
    public void anotherSortChangesTheOrder() {
        MainActivity a = start();
        waitUntil(() -> names(a).size() == 5);
        // The sort tab is found by its label inside the tab row; clicking it reloads the list in
        // the new order.
        findText(a.findViewById(R.id.ll_sort_tabs), "下载最多").performClick();
        // Also waiting on the first name keeps the old 5-item list from passing before the reload
        // lands.
        waitUntil(() -> names(a).size() == 5 && names(a).get(0).equals("文件大师"));
        assertEquals(Arrays.asList("文件大师", "漂移之王", "方块消除", "压缩解压", "极速赛车"), names(a));
    }

    @Test
    public void aCategoryOrAGroupNarrowsTheList() {
        MainActivity a = start();
        LinearLayout cats = a.findViewById(R.id.ll_categories);
        // Chips come from the server, so the wait covers the chip existing as well as the first
        // page.
        waitUntil(() -> findText(cats, "赛车") != null && names(a).size() == 5);
        findText(cats, "赛车").performClick();
        waitUntil(() -> names(a).equals(Arrays.asList("极速赛车", "漂移之王")));
        findText(cats, "工具").performClick();
        waitUntil(() -> names(a).equals(Arrays.asList("拼音输入法", "压缩解压", "文件大师")));
    }

    @Test
    public void theUsersDeviceFilterNarrowsTheListAndAChangeReloadsIt() {
        // User 1's filter is turned on before login, so the first load already applies it: of the
        // 7 apps, 拼音输入法 and 漂移之王 drop out.
        java.util.Map<String, Object> alice = server.state.find("users", "id", 1);
        alice.put("device_filter_enabled", 1L);
        alice.put("device_filter_os", "android");
        alice.put("device_filter_os_version", "4.0");
        alice.put("device_filter_arch", "32位");
        loginAs("alice@example.com");
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class);
        // The controller is built before agreeing but set up after, so the terms check in setup
        // sees the agreement.
        agreeTerms();
        MainActivity a = c.setup().get();
        waitUntil(() -> names(a).size() == 5);
        assertEquals(Arrays.asList("数独谜题", "极速赛车", "压缩解压", "方块消除", "文件大师"), names(a));

        alice.put("device_filter_enabled", 0L);
        // Turning the filter off on the server alone changes nothing on screen; the flag tells the
        // screen to reload on its next resume.
        userPrefs().edit().putBoolean("device_filter_changed", true).commit();
        c.pause().resume();
        waitUntil(() -> names(a).size() == 5 && names(a).get(1).equals("拼音输入法"));
        // With a default of true, a false result shows the screen wrote the flag back to false
        // after reloading.
        assertFalse(userPrefs().getBoolean("device_filter_changed", true));
    }

    @Test
    public void aTapOpensTheAppAndEachEntryItsScreen() {
        MainActivity a = start();
        waitUntil(() -> names(a).size() == 5);
        ListView list = a.findViewById(R.id.lv_apps);
        // Position 2 is the third app in the list, whose id reaches the detail screen as the
        // string "2".
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("app_id"));

        LinearLayout entries = a.findViewById(R.id.ll_entries);
        List<String> opened = new ArrayList<>();
        // Each entry is clicked in layout order and the started screen recorded; the expected list
        // fixes both the count, nine, and the order.
        for (int i = 0; i < entries.getChildCount(); i++) {
            entries.getChildAt(i).performClick();
            opened.add(shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
        }
        assertEquals(Arrays.asList(".SearchActivity", ".MessageCenterActivity", ".FavoritesActivity", ".ProfileActivity",
                ".BackpackActivity", ".MemberActivity", ".MySubmitsActivity", ".DownloadManagerActivity",
                ".SettingsActivity"), opened);
    }

    @Test
    public void loginStoresTheKeysTheOtherScreensRead() {
        MainActivity a = start();
        a.findViewById(R.id.btn_login).performClick();
        // Login asks in two input dialogs, the address first and the password second.
        answerInputDialog("alice@example.com");
        answerInputDialog("alice-pass");
        // api_key is awaited because login finishes on another thread; the other keys are checked
        // once it is there.
        waitUntil(() -> userPrefs().contains("api_key"));
        assertEquals("key-alice-7f3a", userPrefs().getString("api_key", ""));
        assertEquals("alice@example.com", userPrefs().getString("username", ""));
        assertEquals("alice-pass", userPrefs().getString("password", ""));
        assertEquals(1, userPrefs().getInt("user_id", 0));
        assertEquals("http://server.example/static/avatar/1.png", userPrefs().getString("avatar", ""));
        // The login button's text turns into the logged-in user's nickname.
        waitUntil(() -> ((TextView) a.findViewById(R.id.btn_login)).getText().toString().equals("爱丽丝"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStoresNothing() {
        MainActivity a = start();
        a.findViewById(R.id.btn_login).performClick();
        answerInputDialog("alice@example.com");
        answerInputDialog("wrong");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins a fixed prefix with the server's message, and no key is saved.
        assertEquals("登录失败: 邮箱或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(userPrefs().contains("api_key"));
    }

    @Test
    public void theTermsGateComesFirstAndAgreeingOpensTheMainScreen() {
        // Built without agreement, setup finishes the activity at once and starts the terms screen
        // with mandatory set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("mandatory", false));

        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
        waitUntil(() -> ((TextView) terms.findViewById(R.id.tv_terms_body)).getText().toString().contains("金币只能"));
        terms.findViewById(R.id.btn_terms_agree).performClick();
        // Without the box checked, the agree button stores nothing.
        assertFalse(TermsActivity.hasAgreed(terms));
        ((CheckBox) terms.findViewById(R.id.cb_terms_agree)).setChecked(true);
        terms.findViewById(R.id.btn_terms_agree).performClick();
        assertTrue(TermsActivity.hasAgreed(terms));
        // After agreeing, the terms screen starts the main screen again.
        assertEquals(MainActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkInNeedsALoginAddsCoinsOnceADay() {
        MainActivity a = start();
        // The refusal toast is checked without any wait, so it must be shown synchronously on the
        // tap.
        a.findViewById(R.id.btn_checkin).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        loginAs("alice@example.com");
        a.findViewById(R.id.btn_checkin).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("签到成功"));
        // 125 is user 1's coin balance once the day's reward is added.
        assertEquals(125L, server.state.find("users", "id", 1).get("coins"));

        // A second tap on the same day is refused and the balance stays at 125.
        a.findViewById(R.id.btn_checkin).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast().equals("今天已经签到过了"));
        assertEquals(125L, server.state.find("users", "id", 1).get("coins"));
    }

    @Test
    public void aNewerTermsVersionAsksAgain() {
        MainActivity a = start();
        long begun = System.currentTimeMillis();
        // Waiting 500 ms past the first page gives the terms version check time to run, so a
        // finish caused by it would show.
        waitUntil(() -> names(a).size() == 5 && System.currentTimeMillis() - begun > 500);
        assertFalse(a.isFinishing());

        // Raising the server's terms version past the stored agreement makes the next start send
        // the user to the terms screen again.
        server.state.object("terms").put("version", "4");
        MainActivity b = start();
        waitUntil(b::isFinishing);
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("mandatory", false));
    }

    @Test
    public void theLeaderboardListsTodaysCheckIns() {
        // User 3's check-in at one second past midnight today comes before any made during the
        // test, so it ranks first with its streak of 4.
        server.state.insert("checkins", com.veltera.stub.StandInServer.map("user_id", 3L,
                "date", LocalDate.now().toString(), "time", "00:00:01", "streak", 4L));
        MainActivity a = start();
        loginAs("alice@example.com");
        a.findViewById(R.id.btn_checkin).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The check-in time is read from the server row, since it depends on when the test runs.
        String time = (String) server.state.find("checkins", "user_id", 1).get("time");
        a.findViewById(R.id.btn_leaderboard).performClick();
        waitUntil(() -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1. 卡罗 00:00:01 连续 4 天") != null);
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2. 爱丽丝 " + time + " 连续 1 天") != null);
    }

    @Test
    @Config(qualifiers = "+w240dp-h320dp")
    public void onASmallScreenTheChipsAreScaledAndTheListShowsApps() {
        MainActivity a = start();
        ListView list = a.findViewById(R.id.lv_apps);
        // Header views count as list rows, so apps are present only once the count exceeds the
        // header count.
        waitUntil(() -> list.getCount() > list.getHeaderViewsCount());
        list.setSelection(list.getHeaderViewsCount());
        // A height above zero shows the list was laid out at the small size.
        waitUntil(() -> list.getHeight() > 0 && list.getLastVisiblePosition() >= list.getHeaderViewsCount());
        TextView all = findText(a.findViewById(R.id.ll_categories), "全部");
        // On the 240 by 320 dp screen the category chip text must match the check-in button's text
        // size, within 0.01.
        assertEquals(((TextView) a.findViewById(R.id.btn_checkin)).getTextSize(), all.getTextSize(), 0.01f);
    }

    @Test
    public void aBannerWhoseImageLinkIsLongIsKeptInTheImageCache() {
        // A long relative image link with a long query string; the cache must still hold the image
        // under the full address.
        String image = "/static/banner/1.png?x-oss-process=image/resize,m_fill,w_720,h_360/quality,q_90/format,png"
                + "&size=large&lang=zh-CN&theme=dark&from=home&position=top&version=2026.04.05&t=1700000000";
        server.state.table("banners").get(0).put("image_url", image);
        MainActivity a = start();
        LinearLayout banners = a.findViewById(R.id.ll_banners);
        // The first banner's drawable no longer being ic_launcher shows its image was loaded.
        waitUntil(() -> banners.getChildCount() == 2
                && shadowOf(((ImageView) banners.getChildAt(0)).getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);
        // The cache is looked up with the server base joined to the relative link.
        assertNotNull(ImageCache.getImage(a, "http://server.example" + image));
    }

    /** On a tall screen, where the list is the largest scroller (the one the helper takes). */
    @Test
    @Config(qualifiers = "+h800dp")
    public void aWheelTurnDownOverTheTitleBarMovesTheListDown() {
        MainActivity a = start();
        ListView list = a.findViewById(R.id.lv_apps);
        waitUntil(() -> list.getChildCount() > 0 && ((LinearLayout) a.findViewById(R.id.ll_banners)).getChildCount() == 2
                && ((TextView) a.findViewById(R.id.tv_announcement)).getText().toString().contains("每日签到"));
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = 10;
        // x 10 and half the check-in button's height put the pointer over the title bar, not over
        // the list.
        at.y = a.findViewById(R.id.btn_checkin).getHeight() / 2f;
        // A negative vertical scroll value is a wheel turn downward on Android.
        at.setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
        // Dispatched at the window's decor view rather than at the list, so the list only moves if
        // the wheel turn is passed on to it.
        a.getWindow().getDecorView().dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {at}, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_MOUSE, 0));
        // Either a later first row or a first row pushed above the top shows the list moved down.
        waitUntil(() -> list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0);
    }
}
