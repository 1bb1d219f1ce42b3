/*
 * Shows the sponsor shop for the logged-in user. loadShop fetches the items and the coin balance,
 * showItems builds one card per item, and the buy button goes through confirmBuy and then buy. The
 * coins field caches the balance from the last load, so confirmBuy can refuse unaffordable items
 * before asking the server. Every purchase attempt, successful or not, ends with loadShop, so
 * balance, stock and limits are redrawn from the server. Without a saved api key nothing is
 * requested and only a login hint shows.
 */
package com.veltera.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.DialogUtils;

import java.util.List;

/**
 * 赞助商城：列出商品和用户的金币，用金币兑换。金币不足或商品不可购买时拒绝。
 */
public class SponsorActivity extends BaseActivity {
    private LinearLayout container;
    private TextView coinsView;
    private TextView hintView;
    /**
     * Read once in onCreate, so a key saved while this screen is open is not picked up until it is
     * recreated.
     */
    private String apiKey = "";
    private int coins = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor);
        container = (LinearLayout) findViewById(R.id.ll_sponsor);
        coinsView = (TextView) findViewById(R.id.tv_sponsor_coins);
        hintView = (TextView) findViewById(R.id.tv_sponsor_hint);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        apiKey = getSharedPreferences("user_prefs", MODE_PRIVATE).getString("api_key", "");
        loadShop();
    }

    private void loadShop() {
        // No request is made without a key; the hint just asks the user to log in.
        if (apiKey.length() == 0) {
            hintView.setText(R.string.please_login_first);
            return;
        }
        hintView.setVisibility(View.VISIBLE);
        hintView.setText(R.string.sponsor_loading);
        VelteraApi.loadShop(apiKey, new VelteraApi.ShopCallback() {
            public void onLoaded(final List<VelteraApi.ShopItem> items, final int userCoins) {
                runOnUiThread(new Runnable() {
                    public void run() { showItems(items, userCoins); }
                });
            }
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    public void run() { hintView.setText(message); }
                });
            }
        });
    }

    private void showItems(List<VelteraApi.ShopItem> items, int userCoins) {
        // Cached for the local price check in confirmBuy.
        coins = userCoins;
        coinsView.setText(getString(R.string.sponsor_coins, coins));
        // Cards are rebuilt from scratch, so a reload after a purchase replaces the old cards
        // instead of adding to them.
        container.removeAllViews();
        if (items.isEmpty()) {
            hintView.setText(R.string.sponsor_empty);
            return;
        }
        hintView.setVisibility(View.GONE);
        for (final VelteraApi.ShopItem item : items) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setBackgroundResource(R.drawable.holo_card_bg);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Card spacing and padding go through dpToPx so they scale with screen density.
            cardLp.bottomMargin = dpToPx(8);
            card.setLayoutParams(cardLp);
            card.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));

            // 头像框商品显示在自己的头像上预览，其他商品显示图标
            if (item.frame.imageUrl != null && item.frame.imageUrl.length() > 0) {
                AvatarView preview = new AvatarView(this);
                preview.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
                item.frame.bindTo(preview, getSharedPreferences("user_prefs", MODE_PRIVATE).getString("avatar", ""));
                card.addView(preview);
            } else {
                TextView icon = new TextView(this);
                icon.setText(item.icon);
                icon.setTextSize(24);
                card.addView(icon);
            }

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textLp.leftMargin = dpToPx(10);
            text.setLayoutParams(textLp);
            addLine(text, item.name, 16, R.color.holo_text_primary);
            // join and addLine skip empty parts, so an item with no subtitle, description or stock
            // text gets fewer lines rather than blank ones.
            addLine(text, join(item.subtitle, item.desc), 12, R.color.holo_text_secondary);
            addLine(text, join(getString(R.string.sponsor_price, item.price), join(item.stockText, item.limitText)), 12, R.color.holo_amber);
            // The refusal reason appears only for items the server marked as not purchasable.
            if (!item.can) addLine(text, item.reason, 12, R.color.holo_text_secondary);
            card.addView(text);

            Button buy = new Button(this);
            buy.setText(item.btn);
            buy.setTextColor(0xffffffff);
            buy.setBackgroundResource(R.drawable.holo_btn_blue);
            // The button stays active even for refused items; confirmBuy decides and explains with
            // a toast.
            buy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { confirmBuy(item); }
            });
            card.addView(buy);
            container.addView(card);
        }
    }

    private void confirmBuy(final VelteraApi.ShopItem item) {
        // Local checks run before the dialog: the server's refusal first, then the price against
        // the cached balance. For example, a price of 50 with 30 coins is stopped here.
        if (!item.can) {
            Toast.makeText(this, item.reason, Toast.LENGTH_SHORT).show();
            return;
        }
        if (item.price > coins) {
            Toast.makeText(this, R.string.sponsor_coins_short, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtils.showConfirmDialog(this, R.string.sponsor_title,
                getString(R.string.sponsor_confirm, item.price, item.name), new Runnable() {
                    public void run() { buy(item); }
                });
    }

    private void buy(VelteraApi.ShopItem item) {
        // Either outcome reloads the shop, so the balance and item states come from the server
        // again instead of being adjusted locally.
        VelteraApi.buyShopItem(apiKey, item.id, new VelteraApi.ShopBuyCallback() {
            public void onPurchased(int newCoins, final VelteraApi.ShopOrder order) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // 兑换码或发放内容显示在对话框里，方便复制
                        String text = order.name;
                        // The code and content lines are appended only when non-empty.
                        if (order.code.length() > 0) text += "\n" + getString(R.string.sponsor_order_code, order.code);
                        if (order.content.length() > 0) text += "\n" + order.content;
                        DialogUtils.showMessageDialog(SponsorActivity.this, R.string.sponsor_bought, text);
                        loadShop();
                    }
                });
            }
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SponsorActivity.this, message, Toast.LENGTH_SHORT).show();
                        loadShop();
                    }
                });
            }
        });
    }

    /**
     * Joins two optional strings with a middle dot and drops any null or empty side: join("", "b")
     * is "b", join("a", null) is "a", and two empty sides give "".
     */
    private static String join(String a, String b) {
        if (a == null || a.length() == 0) return b == null ? "" : b;
        if (b == null || b.length() == 0) return a;
        return a + " · " + b;
    }

    /**
     * Skips empty text so no blank row is added.
     */
    private void addLine(LinearLayout parent, String text, int sizeSp, int colorRes) {
        if (text == null || text.length() == 0) return;
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(getResources().getColor(colorRes));
        parent.addView(tv);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 12dp at density 1.33 is 15.96,
     * which becomes 16 instead of 15.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
