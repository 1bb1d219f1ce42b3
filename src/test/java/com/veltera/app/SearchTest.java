/*
 * Tests the search screen. A keyword in et_search runs on the Enter key or the go button, and the
 * results show apps and users in one list. Each search is saved in a history in the
 * "search_history" preferences, shown as chips in a FlowLayout. The helpers reduce the list to
 * names (users prefixed with "@") and read the chips back after switching to the history view.
 * Other tests check that FlowLayout accepts plain LayoutParams and that the home-screen widget is
 * registered and opens the search.
 */
package com.veltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.app.widget.SearchWidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchTest extends AppTestBase {

    private SearchActivity start() {
        // Each call builds a new activity. The history survives between them because it lives in
        // preferences.
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    /** Types the keyword and presses the go button, then waits for the results. */
    private static void search(SearchActivity a, String keyword) {
        ((EditText) a.findViewById(R.id.et_search)).setText(keyword);
        a.findViewById(R.id.btn_search_go).performClick();
        // If the loading view were not shown before this wait starts, the wait would pass before
        // the search ran.
        waitUntil(() -> a.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
    }

    private static List<String> results(SearchActivity a) {
        ListView lv = a.findViewById(R.id.lv_results);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            // Items are AppItem or VelteraApi.UserItem, and any other type throws
            // ClassCastException. The "@" prefix lets a mixed list of apps and users be compared
            // as strings.
            out.add(o instanceof AppItem ? ((AppItem) o).getName() : "@" + ((VelteraApi.UserItem) o).nickname);
        }
        return out;
    }

    /** The history chips, as the screen shows them after going back to the history view. */
    private static List<String> chips(SearchActivity a) {
        EditText et = a.findViewById(R.id.et_search);
        // Emptying the field and clicking it brings back the history view and rebuilds the chips.
        // The call therefore also clears the search text.
        et.setText("");
        et.performClick();
        FlowLayout flow = a.findViewById(R.id.history_container);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) out.add(((android.widget.TextView) flow.getChildAt(i)).getText().toString());
        return out;
    }

    @Test
    public void enterSearchesEveryPageOfAppsAndUsersAndAResultOpensItsScreen() {
        loginAs("alice@example.com");
        SearchActivity a = start();
        EditText et = a.findViewById(R.id.et_search);
        et.setText("example");
        // Only the ACTION_DOWN event for Enter is sent, so the screen must act on the key-down.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Seven apps match, more than one page of the list.
        waitUntil(() -> results(a).size() == 7);
        assertEquals(Arrays.asList("数独谜题", "拼音输入法", "极速赛车", "压缩解压", "方块消除", "漂移之王", "文件大师"), results(a));
        ListView lv = a.findViewById(R.id.lv_results);
        // Position 2 is the third app. Its id arrives as the String "2".
        lv.performItemClick(null, 2, 2);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("app_id"));

        search(a, "波");
        // Only a user matches. Tapping the UserItem starts ProfileActivity with an int user_id and
        // the nickname.
        assertEquals(Arrays.asList("@小波"), results(a));
        lv.performItemClick(null, 0, 0);
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("user_id", 0));
        assertEquals("小波", profile.getStringExtra("nickname"));

        search(a, "没有这个");
        // A search with no match toasts instead of showing an empty list.
        assertEquals("没有找到相关结果", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyQueryIsRefusedAndSavesNothing() {
        SearchActivity a = start();
        ((EditText) a.findViewById(R.id.et_search)).setText("   ");
        a.findViewById(R.id.btn_search_go).performClick();
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
        // Whitespace counts as empty, so nothing is saved and the history panel stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.history_panel).getVisibility());
        assertTrue(chips(a).isEmpty());
    }

    @Test
    public void historyKeepsTheLastTenNewestFirstWithoutRepeatsAndAChipSearchesAgain() {
        SearchActivity a = start();
        // Eleven searches, k1 to k11, then k5 again. Ten are kept, so k1 drops out. Repeating k5
        // moves it to the front without a copy, leaving k5, k11 to k6, then k4, k3, k2.
        for (int i = 1; i <= 11; i++) search(a, "k" + i);
        search(a, "k5");
        assertEquals(Arrays.asList("k5", "k11", "k10", "k9", "k8", "k7", "k6", "k4", "k3", "k2"), chips(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.history_panel).getVisibility());

        // The history outlives the screen.
        SearchActivity again = start();
        assertEquals(View.VISIBLE, again.findViewById(R.id.history_panel).getVisibility());
        search(again, "赛车");
        // A new keyword at the front pushes k2 out, so there are still ten.
        assertEquals(Arrays.asList("赛车", "k5", "k11", "k10", "k9", "k8", "k7", "k6", "k4", "k3"), chips(again));
        FlowLayout flow = again.findViewById(R.id.history_container);
        // A chip tap fills the field and searches, which moves k10 to the front.
        flow.getChildAt(3).performClick(); // "k10"
        waitUntil(() -> again.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        assertEquals("k10", ((EditText) again.findViewById(R.id.et_search)).getText().toString());
        assertEquals(Arrays.asList("k10", "赛车", "k5", "k11", "k9", "k8", "k7", "k6", "k4", "k3"), chips(again));

        again.findViewById(R.id.btn_clear_history).performClick();
        assertEquals(View.GONE, again.findViewById(R.id.history_panel).getVisibility());
        // Clearing removes the key entirely rather than storing an empty list.
        assertFalse(context().getSharedPreferences("search_history", 0).contains("keywords"));
    }

    @Test
    public void theHistoryFlowLaysOutAChildAddedWithPlainLayoutParams() {
        FlowLayout flow = start().findViewById(R.id.history_container);
        TextView chip = new TextView(flow.getContext());
        chip.setText("k1");
        // Uses ViewGroup.LayoutParams rather than FlowLayout's own, and the child must still be
        // measured and placed.
        flow.addView(chip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A width of at most 480 and an unspecified height, as under a wrapping parent. The chip
        // must come out of layout with a size above zero.
        flow.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());
        assertTrue(chip.getWidth() > 0 && chip.getHeight() > 0);
    }

    @Test
    public void theWidgetIsRegisteredAndItsTapOpensTheSearch() {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context().getPackageName());
        List<ResolveInfo> receivers = context().getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA);
        // The first receiver for APPWIDGET_UPDATE in this package must be SearchWidgetProvider,
        // with the widget info XML as meta-data.
        assertEquals(SearchWidgetProvider.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals(R.xml.search_widget_info, receivers.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        ShadowAppWidgetManager shadow = shadowOf(AppWidgetManager.getInstance(context()));
        // createWidget runs the provider for a new id with the search_widget layout. Clicking
        // widget_root fires its pending intent, which starts from the application, not from an
        // activity.
        int id = shadow.createWidget(SearchWidgetProvider.class, R.layout.search_widget);
        shadow.getViewFor(id).findViewById(R.id.widget_root).performClick();
        Intent started = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
    }
}
