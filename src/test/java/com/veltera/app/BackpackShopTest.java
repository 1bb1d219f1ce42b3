/*
 * Drives the backpack, avatar-frame, member and sponsor-shop screens through Robolectric against
 * the seeded server, checking both what each screen shows and what server.state holds afterwards.
 * A screen is read by flattening its visible TextViews into one string joined by '|', so an
 * assertion on "title|status|button" checks both content and order. buttonBeside finds the button
 * in the same card as a given title. Each test logs in as a seeded user, waits with waitUntil for
 * the screen's network load, then clicks and waits again for the reply.
 */
package com.veltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Backpack, frames, member and sponsor shop (issue 7, jobs 3, 4 and 5; the leaderboard is in MainActivityTest). */
public class BackpackShopTest extends AppTestBase {

    /**
     * The '|' after each text lets a test match neighbouring labels in display order.
     */
    private static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Only the TextView's own visibility is checked; collect recurses into every child, so a
        // visible TextView inside a GONE parent is still collected.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The button in the card (row) that shows that title. */
    private static Button buttonBeside(Activity a, String title) {
        // The title must be on screen, or findText gives null and the climb below fails.
        View card = findText(a.getWindow().getDecorView(), title);
        // Climbs until the nearest ancestor whose parent contains any button, so the title's card
        // must hold its own button before any outer container does.
        while (!(card.getParent() instanceof ViewGroup) || findButton((View) card.getParent()) == null) {
            card = (View) card.getParent();
        }
        // findButton is depth-first, so a card with several buttons gives the first one in child
        // order.
        return findButton((View) card.getParent());
    }

    private static Button findButton(View v) {
        if (v instanceof Button) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    private static void click(View v) {
        v.performClick();
        // Idling runs posted main-thread work only; replies from the network still need waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMakeUpCardSignsYesterdayOnceAndIsGone() {
        // This seeded user has id 1, the id the server.state checks below use.
        loginAs("alice@example.com");
        BackpackActivity a = Robolectric.buildActivity(BackpackActivity.class).setup().get();
        waitUntil(() -> text(a).contains("补签卡 × 1"));
        assertTrue(text(a).contains("代金券 × 2"));
        click(buttonBeside(a, "补签卡 × 1"));
        // Waits for the list reload: the card's row vanishes once its count drops to zero, while
        // the other item still shows two, so only one item was used.
        waitUntil(() -> !text(a).contains("补签卡") && text(a).contains("代金券 × 2"));
        assertEquals("补签成功", ShadowToast.getTextOfLatestToast());
        // The card fills in the day before today; index 0 is read, so this needs the user to have
        // no other check-in rows.
        assertEquals(LocalDate.now().minusDays(1).toString(), server.state.where("checkins", "user_id", 1).get(0).get("date"));
        // Counts come back from the server state as Long, hence 0L.
        assertEquals(0L, server.state.find("backpacks", "user_id", 1).get("makeups"));

        click(buttonBeside(a, "头像框 × 1"));
        // The frame item's button opens MyFramesActivity instead of using the item in place.
        assertEquals(MyFramesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFrameIsWornThenTakenOff() {
        loginAs("alice@example.com");
        MyFramesActivity a = Robolectric.buildActivity(MyFramesActivity.class).setup().get();
        // Before wearing, the frame's row ends in the use prompt; the same button then toggles
        // between wearing and taking off.
        waitUntil(() -> text(a).contains("金色光环|点击使用"));
        click(buttonBeside(a, "金色光环"));
        waitUntil(() -> text(a).contains("金色光环|使用中|取下"));
        assertEquals("头像框已更换", ShadowToast.getTextOfLatestToast());
        Map<String, Object> alice = server.state.find("users", "id", 1);
        // Wearing copies the frame's image URL and its width, 130, onto the user row.
        assertEquals("http://server.example/static/frame/gold.png", alice.get("frame"));
        assertEquals(130L, alice.get("frame_w"));

        click(buttonBeside(a, "金色光环"));
        waitUntil(() -> text(a).contains("金色光环|点击使用"));
        assertEquals("头像框已取下", ShadowToast.getTextOfLatestToast());
        // After taking off, the frame column reads as an empty string.
        assertEquals("", alice.get("frame"));
    }

    @Test
    public void theMemberScreenOpensTheShopWhereCoinsBuyAFrame() {
        loginAs("alice@example.com");
        MemberActivity m = Robolectric.buildActivity(MemberActivity.class).setup().get();
        // Under Robolectric the click only records the started intent; the next activity is then
        // built from that intent by hand.
        m.findViewById(R.id.btn_sponsor).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(SponsorActivity.class.getName(), next.getComponent().getClassName());

        SponsorActivity a = Robolectric.buildActivity(SponsorActivity.class, next).setup().get();
        waitUntil(() -> text(a).contains("我的金币：120"));
        // A shop row shows the name, the description, then price, stock and per-user limit on one
        // line.
        assertTrue(text(a).contains("春日叶子头像框|戴在头像上的叶子框|50 金币 · 库存 5 · 每人限购 1"));

        click(buttonBeside(a, "一个月会员"));
        // The sold-out item is refused on the screen with a toast.
        assertEquals("已售罄", ShadowToast.getTextOfLatestToast());

        click(buttonBeside(a, "春日叶子头像框"));
        // A purchase first asks for confirmation in a dialog.
        clickInDialog("确定");
        // 120 coins minus the 50-coin price leaves 70; the balance changes only once the server's
        // reply is handled.
        waitUntil(() -> text(a).contains("我的金币：70"));
        // The result is shown in a new dialog, found as the latest one.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "兑换成功"));
        assertEquals(70L, server.state.find("users", "id", 1).get("coins"));
        assertEquals(1, server.state.where("user_frames", "user_id", 1, "key", "leaf").size());
        // After the list reloads, stock drops from 5 to 4 and the row gains its owned mark.
        waitUntil(() -> text(a).contains("春日叶子头像框|戴在头像上的叶子框|50 金币 · 库存 4 · 每人限购 1|已拥有"));
    }

    @Test
    public void shortCoinsAreRefused() {
        loginAs("bob@example.com");
        SponsorActivity a = Robolectric.buildActivity(SponsorActivity.class).setup().get();
        waitUntil(() -> text(a).contains("我的金币：3"));
        // This user has 3 coins, and the screen refuses the card with a toast.
        click(buttonBeside(a, "补签卡"));
        assertEquals("金币不足", ShadowToast.getTextOfLatestToast());

        // The server refuses too, whatever the screen believed.
        List<String> answer = new ArrayList<>();
        // Calls the API with this user's key and item id 2 directly, bypassing the screen's own
        // check.
        VelteraApi.buyShopItem("key-bob-91c2", 2, new VelteraApi.ShopBuyCallback() {
            public void onPurchased(int coins, VelteraApi.ShopOrder order) { answer.add("bought"); }
            public void onError(String message) { answer.add(message); }
        });
        // The callback arrives on another thread, so the list is polled until it holds one answer.
        waitUntil(() -> !answer.isEmpty());
        assertEquals("金币不足", answer.get(0));
        assertEquals(3L, server.state.find("users", "id", 2).get("coins"));
        // A refused purchase creates no backpack row for the user.
        assertNull(server.state.find("backpacks", "user_id", 2));
    }
}
