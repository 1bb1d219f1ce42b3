/*
 * Robolectric tests drive the favourites list, another user's profile, one's own profile and the
 * own-submissions list against the fake server whose rows sit in server.state. Each test logs in
 * with loginAs (except the login-guard test), builds the activity with setup(), waits with
 * waitUntil for the asynchronous load, then reads views and the intents the activity started. The
 * helpers turn adapters and row containers into plain string lists, so a whole ordering is checked
 * with one assertEquals.
 */
package com.veltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Favourites, profiles (another user's and one's own) and one's submissions. */
public class ProfileTest extends AppTestBase {

    /**
     * The view must be a TextView or the cast throws ClassCastException.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> appNames(ListView lv) {
        List<String> out = new ArrayList<>();
        // Items are read through the adapter, not from child views, so rows that were never laid
        // out still count. Every item must be an AppItem.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((AppItem) lv.getAdapter().getItem(i)).getName());
        return out;
    }

    /** The titles of the submission rows on the profile (the dividers between them left out). */
    private static List<String> submissionRows(ProfileActivity a) {
        ViewGroup rows = a.findViewById(R.id.ll_submissions);
        List<String> out = new ArrayList<>();
        // Reads indices 0, 2, 4 and so on. With three rows and two dividers there are five
        // children, so it reads 0, 2 and 4. The title is the first child inside each row.
        for (int i = 0; i < rows.getChildCount(); i += 2) {
            out.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return out;
    }

    private static Intent nextStarted(android.app.Activity a) {
        // getNextStartedActivity removes the intent it returns, so a second call yields the next
        // start or null.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void favouritesNeedALogin() {
        // No loginAs here, so during setup itself the activity must toast and finish.
        FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void favouritesListNewestFirstATapOpensTheAppAndAnUnfavouritedOneIsGone() {
        loginAs("alice@example.com");
        FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_favorites);
        // The list fills asynchronously, so comparing before this wait would see an empty adapter.
        waitUntil(() -> appNames(lv).size() == 2);
        assertEquals(Arrays.asList("极速赛车", "漂移之王"), appNames(lv));
        // Position 1 is the second entry. Its app_id extra is the String "6", not an int.
        lv.performItemClick(null, 1, 1);
        assertEquals("6", nextStarted(a).getStringExtra("app_id"));

        // Calls the listener directly with a null view, so the activity may use only the position.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定取消收藏“极速赛车”吗？", shadowOf(confirm).getMessage().toString());
        // Confirming removes the first entry on the server. The check that follows shows it was
        // app 2 for user 1.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> appNames(lv).equals(Arrays.asList("漂移之王")));
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        // Checks the server table as well as the list, so a removal made only on screen would
        // fail.
        assertTrue(server.state.where("favorites", "user_id", 1, "app_id", 2).isEmpty());

        // The last one removed leaves the empty view.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the adapter empty, tv_empty is shown and the list itself is hidden.
        waitUntil(() -> a.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lv.getVisibility());
    }

    @Test
    public void anotherUsersProfileShowsTheirHeaderPagedSubmissionsAndOpensTheChat() {
        loginAs("alice@example.com");
        // user_id 3 is not the logged-in user. The nickname extra is what the chat intent later
        // carries as peer_name.
        Intent in = new Intent(context(), ProfileActivity.class).putExtra("user_id", 3).putExtra("nickname", "卡罗");
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, in).setup().get();
        // The count of 4 covers every page, while page one shows only three rows.
        waitUntil(() -> text(a, R.id.tv_submissions_title).equals("投稿（4）"));
        // The text holds a line break and a role tag with a trailing space, compared as-is.
        assertEquals("卡罗\n开发者 ", text(a, R.id.tv_nickname));
        assertEquals("移植爱好者", text(a, R.id.tv_bio));
        assertEquals("永久会员", text(a, R.id.tv_member));
        // badgeUrl is read by reflection from the avatar view rather than through a getter.
        assertEquals("http://server.example/static/frame/gold.png", ReflectionHelpers.getField(a.findViewById(R.id.iv_avatar), "badgeUrl"));
        // Coins, device and spacer stay hidden on someone else's profile. The own-profile test
        // checks the reverse.
        assertEquals(View.GONE, a.findViewById(R.id.ll_coins_row).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_device_row).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.title_spacer).getVisibility());
        assertEquals(Arrays.asList("数独谜题", "极速赛车", "方块消除"), submissionRows(a));

        ViewGroup pages = a.findViewById(R.id.ll_pagination);
        // Four submissions at three per page give ceil(4/3) = 2 page buttons.
        assertEquals(2, pages.getChildCount());
        // Child 1 is page two. After the reload only the fourth submission remains.
        pages.getChildAt(1).performClick();
        waitUntil(() -> submissionRows(a).equals(Arrays.asList("漂移之王")));
        ((ViewGroup) a.findViewById(R.id.ll_submissions)).getChildAt(0).performClick();
        assertEquals("6", nextStarted(a).getStringExtra("app_id"));

        // The chat starts after an asynchronous step. peekNextStartedActivity waits without
        // removing the intent, so nextStarted can still read it.
        a.findViewById(R.id.tv_message).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = nextStarted(a);
        assertEquals(MessageDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(3, chat.getIntExtra("peer_id", 0));
        assertEquals("卡罗", chat.getStringExtra("peer_name"));
    }

    @Test
    public void ownProfileShowsCoinsDeviceFilterAndOnlyPublishedSubmissions() {
        loginAs("alice@example.com");
        // find returns the live user map, so these puts change what the server sends when the
        // profile loads.
        Map<String, Object> alice = server.state.find("users", "id", 1);
        alice.put("device_filter_os", "android");
        alice.put("device_filter_os_version", "4.4");
        alice.put("device_filter_arch", "arm64-v8a");
        // Without extras the profile falls back to the logged-in user.
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Three published submissions. The submissions-list test shows five rows for the same
        // user, two of them not published.
        waitUntil(() -> text(a, R.id.tv_submissions_title).equals("投稿（3）"));
        assertEquals("爱丽丝", text(a, R.id.tv_nickname));
        assertEquals("金币：120", text(a, R.id.tv_coins));
        // Joins the OS name, the version and the arch from the filter fields set above.
        assertEquals("Android 4.4，arm64-v8a", text(a, R.id.tv_device));
        assertEquals("会员（2027-06-30 到期）", text(a, R.id.tv_member));
        assertEquals(View.GONE, a.findViewById(R.id.tv_message).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_spacer).getVisibility());
        assertEquals(Arrays.asList("拼音输入法", "压缩解压", "文件大师"), submissionRows(a));
        // Three submissions fit on one page, so there is no pagination.
        assertEquals(View.GONE, a.findViewById(R.id.ll_pagination).getVisibility());
    }

    @Test
    public void submissionsListPendingFirstWithTheirStatusAndATapSaysOrOpens() {
        loginAs("alice@example.com");
        MySubmitsActivity a = Robolectric.buildActivity(MySubmitsActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_submits);
        waitUntil(() -> lv.getAdapter().getCount() == 5);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // getView with a null convertView binds each row afresh, so the texts can be read
            // without laying out the ListView.
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + ":" + ((TextView) row.findViewById(R.id.tv_status)).getText());
        }
        assertEquals(Arrays.asList("记账本:审核中", "旧版浏览器:未通过", "拼音输入法:已发布", "压缩解压:已发布", "文件大师:已发布"), rows);

        // Pending and rejected rows only toast, and the rejected toast appends the reason after a
        // newline. Only a published row starts AppDetailActivity; here row 2 maps to app "4".
        lv.performItemClick(null, 0, 0);
        assertEquals("该投稿正在审核中，通过后即可查看", ShadowToast.getTextOfLatestToast());
        lv.performItemClick(null, 1, 1);
        assertEquals("该投稿未通过审核\n安装包无法打开", ShadowToast.getTextOfLatestToast());
        lv.performItemClick(null, 2, 2);
        Intent detail = nextStarted(a);
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("4", detail.getStringExtra("app_id"));
    }
}
