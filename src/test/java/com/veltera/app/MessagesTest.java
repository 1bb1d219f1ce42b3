/*
 * Exercises the messaging screens and the notifier service against the test server. It covers the
 * message center's badges, the conversation list with its seven-second refresh and paging, and a
 * chat with sending, blocking, copying and loading older pages. It also covers the replies and
 * system notice lists, and when the notifier posts. Other users' messages are sent straight
 * through HttpUtil with their API keys. later() advances the main looper in 50 ms steps, so the
 * screens' timed refreshes fire while server answers arrive. Rows in server.state are inserted or
 * changed to build long histories and failures.
 */
package com.veltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.app.util.HttpUtil;
import com.veltera.stub.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

public class MessagesTest extends AppTestBase {

    /** A message sent through the stand-in as another user (by API key). */
    private static String send(String key, int peerId, String content) throws Exception {
        // Uses the same form post as the app, with the sender chosen by key instead of the saved
        // login, and returns the raw JSON answer so a test can read its code.
        return HttpUtil.postForm("http://server.example/api/messages.php", "action=send&peer_id=" + peerId
                + "&content=" + URLEncoder.encode(content, "UTF-8") + "&api_key=" + key);
    }

    /** Lets ms of the app's time pass in small steps, so that server answers land on the way. */
    private static void later(int ms) throws InterruptedException {
        // Each step moves the looper clock 50 ms and sleeps 5 ms of real time; later(7000) makes
        // 140 steps, about 0.7 s of real waiting, and covers one seven-second refresh.
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(ListView lv, int position) {
        // Builds a fresh row from the adapter instead of using a laid-out child, so any position
        // can be read whether or not it is on screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static MessageDetailActivity chat(int convId, int peerId) {
        // A conv_id of 0 opens a chat that has no conversation yet, as the new-chat test uses.
        Intent i = new Intent(context(), MessageDetailActivity.class)
                .putExtra("conv_id", convId).putExtra("peer_id", peerId);
        return Robolectric.buildActivity(MessageDetailActivity.class, i).setup().get();
    }

    private static String lastBubble(ListView lv) {
        // The last adapter item is the newest message, since ids rise down the list.
        return ((VelteraApi.PrivateMessage) lv.getAdapter().getItem(lv.getAdapter().getCount() - 1)).content;
    }

    @Test
    public void messageCenterBadgesFallWhenAChatIsReadAndEntriesOpenTheLists() {
        loginAs("alice@example.com");
        ActivityController<MessageCenterActivity> c = Robolectric.buildActivity(MessageCenterActivity.class).setup();
        MessageCenterActivity a = c.get();
        // At the start user 1 has 2 unread private messages, 1 reply and 1 system notice.
        waitUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_badge_pm).equals("2") && text(a.getWindow().getDecorView(), R.id.tv_badge_replies).equals("1"));
        assertEquals("1", text(a.getWindow().getDecorView(), R.id.tv_badge_system));

        a.findViewById(R.id.layout_pm).performClick();
        assertEquals(MessagesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.layout_replies).performClick();
        assertEquals(RepliesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.layout_system).performClick();
        assertEquals(SystemNoticeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The center is stopped, not destroyed, so restart and resume below reuse the same screen
        // and its badges.
        c.pause().stop();
        ListView lv = chat(1, 2).findViewById(R.id.lv_messages);
        // Opening conversation 1 and loading its 3 messages takes its one unread message off the
        // count.
        waitUntil(() -> lv.getAdapter().getCount() == 3);
        c.restart().resume();
        // The badge only falls from 2 to 1 if resuming the center asks the server again.
        waitUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_badge_pm).equals("1"));
    }

    @Test
    public void conversationListOpensChatsRefreshesEverySevenSecondsAndDeletesAfterAConfirm() throws Exception {
        loginAs("alice@example.com");
        MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_conversations);
        // Half a second of looper time lets the first load land before the rows are counted.
        later(500);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        View first = row(lv, 0);
        assertEquals("小波", text(first, R.id.tv_name));
        assertEquals("好的，谢谢！", text(first, R.id.tv_last_message));
        assertEquals("1", text(first, R.id.tv_unread_badge));
        // The time is shown in the same form as the stored value.
        assertEquals("2026-04-02 10:06:00", text(first, R.id.tv_time));

        lv.performItemClick(first, 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("conv_id", 0));
        assertEquals(2, open.getIntExtra("peer_id", 0));

        // User 3 writes to user 1; after one refresh period that conversation moves to the top
        // with the new text.
        send("key-carol-5d0e", 1, "数据包发你了");
        later(7000);
        waitUntil(() -> text(row(lv, 0), R.id.tv_last_message).equals("数据包发你了"));
        assertEquals("卡罗", text(row(lv, 0), R.id.tv_name));

        // The long-click listener is called directly; the delete only happens after OK in the
        // confirm dialog.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
        clickInDialog(context().getString(R.string.ok));
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        assertEquals("小波", text(row(lv, 0), R.id.tv_name));
    }

    @Test
    public void aRefreshOfTwoPagesOfConversationsShowsBothFreshPages() throws Exception {
        loginAs("alice@example.com");
        // 23 more conversations with user 2 give user 1 25 in all, enough for a second page.
        for (int i = 1; i <= 23; i++) {
            Object conv = server.state.insert("conversations", StandInServer.map("user1", 2, "user2", 1)).get("id");
            server.state.insert("private_messages", StandInServer.map("conv_id", conv, "sender_id", 2,
                    "content", "会话" + i, "created_at", "2026-04-05 10:00:00", "is_read", 1));
        }
        MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_conversations);
        later(500);
        waitUntil(() -> lv.getAdapter().getCount() == 25);

        // Carol's conversation moves from the end of page 2 to the top of page 1.
        send("key-carol-5d0e", 1, "新消息");
        // Seven seconds of looper time lets the periodic refresh reload both pages.
        later(7000);
        waitUntil(() -> text(row(lv, 0), R.id.tv_last_message).equals("新消息"));
        // The extra real and looper time lets a late answer for the second page land, so any
        // duplicate would already be in the list when it is checked.
        Thread.sleep(300);
        later(200);
        java.util.Set<Integer> ids = new java.util.HashSet<Integer>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            ids.add(((VelteraApi.Conversation) lv.getAdapter().getItem(i)).id);
        }
        // 25 rows with 25 distinct ids: the moved conversation is neither shown twice nor lost
        // between the pages.
        assertEquals(25, lv.getAdapter().getCount());
        assertEquals(25, ids.size());
    }

    @Test
    public void chatSendsRefusesEmptyShowsThePeersRepliesCopiesAndOpensProfiles() throws Exception {
        loginAs("alice@example.com");
        MessageDetailActivity a = chat(1, 2);
        ListView lv = a.findViewById(R.id.lv_messages);
        waitUntil(() -> lv.getAdapter().getCount() == 3);
        assertEquals("小波", text(a.getWindow().getDecorView(), R.id.tv_peer_name));

        // An empty input is refused with a toast, checked with no wait.
        a.findViewById(R.id.btn_send).performClick();
        assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.et_input)).setText("周末见");
        a.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> lv.getAdapter().getCount() == 4);
        // Index 1 because user 1 already had one message in conversation 1; the new one is their
        // second.
        assertEquals("周末见", server.state.where("private_messages", "conv_id", 1, "sender_id", 1).get(1).get("content"));

        // The peer's reply only reaches the open chat through its timed refresh, hence the seven
        // seconds.
        send("key-bob-91c2", 1, "好");
        later(7000);
        waitUntil(() -> "好".equals(lastBubble(lv)));
        assertEquals(5, lv.getAdapter().getCount());

        View peerRow = row(lv, 0);
        // A long press on a bubble copies its text; row 0 is the oldest message, which is the
        // peer's.
        peerRow.findViewById(R.id.tv_bubble).performLongClick();
        ClipboardManager cm = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("你好，方块消除有新版吗？", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // The left avatar belongs to the peer and opens their profile with user_id 2.
        peerRow.findViewById(R.id.iv_avatar_left).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("user_id", 0));
    }

    @Test
    public void blockRefusesMessagesBothWaysUntilUnblocked() throws Exception {
        loginAs("alice@example.com");
        MessageDetailActivity a = chat(1, 2);
        TextView block = a.findViewById(R.id.tv_block);
        waitUntil(() -> ((ListView) a.findViewById(R.id.lv_messages)).getAdapter().getCount() == 3);
        block.performClick();
        // Blocking asks for confirmation first; the label switches once the server has answered.
        clickInDialog(context().getString(R.string.ok));
        waitUntil(() -> block.getText().toString().equals("取消拉黑"));

        // While blocked, the peer's send is answered with code 403.
        assertTrue(send("key-bob-91c2", 1, "在吗").contains("\"code\":403"));
        ((TextView) a.findViewById(R.id.et_input)).setText("测试");
        a.findViewById(R.id.btn_send).performClick();
        // The own send fails too, and the toast carries the server's reason.
        waitUntil(() -> "发送失败: 你已将对方拉黑".equals(ShadowToast.getTextOfLatestToast()));

        // Unblocking needs no confirm; afterwards the peer's send gets code 200.
        block.performClick();
        waitUntil(() -> block.getText().toString().equals("拉黑"));
        assertTrue(send("key-bob-91c2", 1, "在吗").contains("\"code\":200"));
    }

    /** Scrolls the chat to its top once the 600 ms between loads has passed. */
    private void scrollToTop(ListView lv) throws Exception {
        // 650 ms of real time clears the 600 ms gap the screen keeps between loads.
        Thread.sleep(650);
        lv.setSelection(0);
        later(100);
        // The idle scroll state at the top is what starts the older-page load here, so the
        // listener is called directly.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void scrollingUpLoadsEveryOlderPageInOrder() throws Exception {
        loginAs("alice@example.com");
        // 200 more messages plus the 3 already there make 203: the first load shows 53, and each
        // scroll to the top adds 50, giving 103, 153 and 203.
        for (int i = 1; i <= 200; i++) {
            server.state.insert("private_messages", StandInServer.map("conv_id", 1, "sender_id", i % 2 + 1,
                    "content", "第" + i + "条", "created_at", "2026-04-05 10:00:00", "is_read", 1));
        }
        MessageDetailActivity a = chat(1, 2);
        ListView lv = a.findViewById(R.id.lv_messages);
        waitUntil(() -> lv.getAdapter().getCount() == 53);
        for (int expected : new int[] {103, 153, 203}) {
            scrollToTop(lv);
            waitUntil(() -> lv.getAdapter().getCount() == expected);
        }
        // Ids must rise strictly from top to bottom, so every older page was inserted above in
        // order.
        for (int i = 1; i < lv.getAdapter().getCount(); i++) {
            assertTrue(((VelteraApi.PrivateMessage) lv.getAdapter().getItem(i)).id > ((VelteraApi.PrivateMessage) lv.getAdapter().getItem(i - 1)).id);
        }
    }

    /** Turns the server's answers for alice away (as with a dropped session) or back on. */
    private void refuseAlice(boolean refuse) {
        // Synchronized on server.state, the same lock the failure test holds while building the
        // chat and reading rows.
        synchronized (server.state) {
            // Changing the stored key makes every request with user 1's saved key fail until it is
            // set back.
            server.state.find("users", "id", 1).put("api_key", refuse ? "refused" : "key-alice-7f3a");
        }
    }

    @Test
    public void aChatPageThatFailsOnceNeitherHidesTheLoadedPagesNorBlocksLoadingItAgain() throws Exception {
        loginAs("alice@example.com");
        // 60 more give conversation 1 63 messages, so the first load needs two pages; only the 50
        // of the answered page stay shown once the other fails.
        for (int i = 1; i <= 60; i++) {
            server.state.insert("private_messages", StandInServer.map("conv_id", 1, "sender_id", i % 2 + 1,
                    "content", "第" + i + "条", "created_at", "2026-04-05 10:00:00", "is_read", 1));
        }
        // Page 1 of 2 is answered, then the last page of the first load fails: page 1 is shown.
        MessageDetailActivity a;
        // The chat is built while the lock is held, the same lock the wait below and refuseAlice
        // take.
        synchronized (server.state) {
            a = chat(1, 2);
        }
        waitUntil(() -> {
            synchronized (server.state) {
                // The test takes message 4 turning read as the sign that the first page was
                // answered, and refuses the key right after, before the second page.
                return ((Number) server.state.find("private_messages", "id", 4).get("is_read")).intValue() == 1;
            }
        });
        refuseAlice(true);
        ListView lv = a.findViewById(R.id.lv_messages);
        // The 50 rows of the answered page stay in the list despite the failed page.
        waitUntil(() -> lv.getAdapter().getCount() == 50);
        refuseAlice(false);

        // An older page that fails once loads when the user scrolls up again.
        for (int i = 1; i <= 200; i++) {
            // Conversation 2 is with user 3: even-numbered messages come from user 1, odd ones
            // from user 3.
            server.state.insert("private_messages", StandInServer.map("conv_id", 2, "sender_id", i % 2 == 0 ? 1 : 3,
                    "content", "第" + i + "条", "created_at", "2026-04-05 10:00:00", "is_read", 1));
        }
        MessageDetailActivity b = chat(2, 3);
        ListView older = b.findViewById(R.id.lv_messages);
        // 201 messages in all; the first load shows 51.
        waitUntil(() -> older.getAdapter().getCount() == 51);
        refuseAlice(true);
        // Counting toasts before the scroll lets the wait spot the failure toast even if its text
        // repeats an earlier one.
        int toasts = ShadowToast.shownToastCount();
        scrollToTop(older);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context().getString(R.string.chat_load_failed_prefix)));
        // The failed page adds nothing, so 51 rows remain.
        assertEquals(51, older.getAdapter().getCount());
        refuseAlice(false);
        // With the key back, the same page loads on the next scroll, so the failure did not mark
        // it as loaded: 51 plus 50 gives 101.
        scrollToTop(older);
        waitUntil(() -> older.getAdapter().getCount() == 101);
    }

    @Test
    public void aNewChatFromAProfileShowsThePeersReplyOnceTheServerGaveItAnId() throws Exception {
        loginAs("bob@example.com");
        // Logged in as user 2, with no conversation yet (conv_id 0) towards user 3.
        MessageDetailActivity a = chat(0, 3);
        ListView lv = a.findViewById(R.id.lv_messages);
        ((TextView) a.findViewById(R.id.et_input)).setText("你好卡罗");
        a.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        // User 3 answers user 2; the reply can only show if the chat took up the conversation id
        // the server created on the first send.
        send("key-carol-5d0e", 2, "你好小波");
        later(7000);
        waitUntil(() -> "你好小波".equals(lastBubble(lv)));
        assertEquals(2, lv.getAdapter().getCount());
    }

    @Test
    public void repliesOpenTheAppTheSenderOrDeleteOnesOwnAfterAConfirm() {
        loginAs("alice@example.com");
        RepliesActivity a = Robolectric.buildActivity(RepliesActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_replies);
        // User 1 has two replies: one from user 2 first and one of their own second.
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        View bobs = row(lv, 0);
        assertEquals("小波", text(bobs, R.id.tv_nickname));
        assertEquals("同意，画面很棒", text(bobs, R.id.tv_content));
        assertEquals("方块消除", text(bobs, R.id.tv_app));

        lv.performItemClick(bobs, 0, 0);
        Intent app = shadowOf(a).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("1", app.getStringExtra("app_id"));
        // A long press on someone else's reply opens that sender's profile instead of offering a
        // delete.
        lv.getOnItemLongClickListener().onItemLongClick(lv, bobs, 0, 0);
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("user_id", 0));

        // On one's own reply the long press asks to delete; after OK the server's comment 3 is
        // gone.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 1), 1, 1);
        clickInDialog(context().getString(R.string.ok));
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        assertNull(server.state.find("comments", "id", 3));
    }

    @Test
    public void systemNoticesShowReadStateOpenTheirAppAndDeleteAfterAConfirm() {
        loginAs("alice@example.com");
        SystemNoticeActivity a = Robolectric.buildActivity(SystemNoticeActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_notices);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        View first = row(lv, 0);
        // The unread marker shows on the first notice only.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_unread).getVisibility());
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.tv_unread).getVisibility());
        assertEquals("2026-04-03 12:00:00", text(first, R.id.tv_time));

        lv.performItemClick(first, 0, 0);
        // Tapping a notice opens the app it refers to, here app 3.
        assertEquals("3", shadowOf(a).getNextStartedActivity().getStringExtra("app_id"));
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 1), 1, 1);
        clickInDialog(context().getString(R.string.ok));
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        // One of user 1's two system messages remains on the server.
        assertEquals(1, server.state.where("system_messages", "user_id", 1).size());
    }

    @Test
    public void theNotifierIsSilentFirstThenNotifiesANewPeerMessageOnceAndNotOwnMessages() throws Exception {
        loginAs("alice@example.com");
        // Notifications on, checked every 10 seconds.
        context().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("notify_messages", true).putInt("notify_interval_sec", 10).commit();
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<MessageNotifyService> s = Robolectric.buildService(MessageNotifyService.class).create();
        // The first run only stores a snapshot and posts nothing, so messages already there are
        // not announced.
        waitUntil(() -> !prefs().getString("notify_snapshot", "").isEmpty());
        s.destroy();
        assertEquals(0, shadowOf(nm).size());

        // Between runs user 2 writes to user 1; the next run compares against the stored snapshot
        // and posts one notification.
        send("key-bob-91c2", 1, "在吗");
        s = Robolectric.buildService(MessageNotifyService.class).create();
        waitUntil(() -> shadowOf(nm).size() == 1);
        s.destroy();
        // The title is the sender's nickname and the text is the message; tapping opens
        // conversation 1.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("小波", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("在吗", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("messages", n.getChannelId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("conv_id", 0));

        // Cleared so the next check counts only new notifications.
        nm.cancelAll();
        // A message sent by user 1 changes the snapshot but must not notify, as it is their own.
        send("key-alice-7f3a", 3, "收到");
        s = Robolectric.buildService(MessageNotifyService.class).create();
        waitUntil(() -> prefs().getString("notify_snapshot", "").contains("收到"));
        s.destroy();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void theNotifierKeepsEveryConversationWithLongLastMessagesAndStaysSilentWhenNoneChanged() throws Exception {
        loginAs("alice@example.com");
        StringBuilder longText = new StringBuilder();
        // 190 characters plus a space and a number give each new conversation a long last message.
        for (int i = 0; i < 190; i++) longText.append('x');
        // 12 more conversations with user 2 make 14 with the 2 already there.
        for (int i = 1; i <= 12; i++) {
            Object conv = server.state.insert("conversations", StandInServer.map("user1", 2, "user2", 1)).get("id");
            server.state.insert("private_messages", StandInServer.map("conv_id", conv, "sender_id", 2,
                    "content", longText + " " + i, "created_at", "2026-04-05 10:00:00", "is_read", 0));
        }
        context().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("notify_messages", true).putInt("notify_interval_sec", 10).commit();
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<MessageNotifyService> s = Robolectric.buildService(MessageNotifyService.class).create();
        waitUntil(() -> !prefs().getString("notify_snapshot", "").isEmpty());
        s.destroy();

        send("key-alice-7f3a", 3, "收到");
        s = Robolectric.buildService(MessageNotifyService.class).create();
        waitUntil(() -> prefs().getString("notify_snapshot", "").contains("收到"));
        s.destroy();
        // Half a second of real time lets a late notification appear before the count is checked.
        Thread.sleep(500);
        assertEquals(0, shadowOf(nm).size());
        // The snapshot is a JSON object with one key per conversation; 14 keys means none were
        // dropped despite the long texts.
        assertEquals(14, new org.json.JSONObject(prefs().getString("notify_snapshot", "")).length());
    }

    private static android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }
}
