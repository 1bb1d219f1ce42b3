/*
 * Shows the user's backpack items (makeup cards, vouchers, avatar frames) as cards built in code.
 * onResume reads the API key from the "user_prefs" preferences again and reloads, so coming back
 * to this screen refreshes the list. Each VelteraApi callback posts its work through runOnUiThread
 * before touching views. showItems rebuilds the container from the counts. The makeup card's
 * button calls useMakeup, which reloads the backpack after success and after an error alike. A
 * single hint TextView shows login, loading, empty and error messages.
 */
package com.veltera.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class BackpackActivity extends BaseActivity {
    private LinearLayout container;
    private TextView hintView;
    /**
     * An empty string means not logged in; loadBackpack and useMakeup both check it before any
     * request.
     */
    private String apiKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backpack);
        container = (LinearLayout) findViewById(R.id.ll_backpack);
        hintView = (TextView) findViewById(R.id.tv_backpack_hint);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        apiKey = getUserPrefs().getString("api_key", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is read again here so that a login or logout on another screen takes effect when
        // this one resumes.
        apiKey = getUserPrefs().getString("api_key", "");
        loadBackpack();
    }

    private void loadBackpack() {
        // Without a key, no request is sent and only the login hint is shown.
        if (apiKey == null || apiKey.length() == 0) {
            showHint(getString(R.string.backpack_need_login));
            return;
        }
        showHint(getString(R.string.backpack_loading));
        // The hint shows a loading message while the request runs; showItems or showHint replaces
        // it when the callback arrives.
        VelteraApi.loadBackpack(apiKey, new VelteraApi.BackpackCallback() {
            @Override
            public void onLoaded(final int makeupCards, final int vouchers, final boolean yesterdaySigned, final String lastSignDate, final int avatarFrames) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showItems(makeupCards, vouchers, yesterdaySigned, lastSignDate, avatarFrames);
                    }
                });
            }

            @Override
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showHint(message);
                    }
                });
            }
        });
    }

    private void showItems(int makeupCards, int vouchers, boolean yesterdaySigned, String lastSignDate, int avatarFrames) {
        // Old cards are removed first so that repeated reloads do not stack duplicates.
        container.removeAllViews();
        // Counts of zero or below count as nothing owned. If all three are like this, only the
        // empty hint is shown.
        if (makeupCards <= 0 && vouchers <= 0 && avatarFrames <= 0) {
            showHint(getString(R.string.backpack_empty));
            return;
        }
        hideHint();
        if (makeupCards > 0) {
            // The title shows the count. When yesterday is already signed, the description says so
            // and no use button is added; otherwise the description explains the card and a button
            // calls useMakeup.
            LinearLayout card = createCard("", getString(R.string.backpack_makeup, new Object[] {makeupCards}), yesterdaySigned ? getString(R.string.backpack_yesterday_signed) : getString(R.string.backpack_makeup_desc));
            if (!yesterdaySigned) {
                card.addView(createButton(getString(R.string.backpack_use_makeup), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        useMakeup();
                    }
                }));
            }
            container.addView(card);
        }
        if (vouchers > 0) {
            LinearLayout card = createCard("", getString(R.string.backpack_voucher, new Object[] {vouchers}), getString(R.string.backpack_voucher_desc));
            container.addView(card);
        }
        if (avatarFrames > 0) {
            LinearLayout card = createCard("", getString(R.string.backpack_frames, new Object[] {avatarFrames}), getString(R.string.backpack_frames_desc));
            card.addView(createButton(getString(R.string.backpack_manage_frames), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from starting the frames screen is ignored, so the tap then
                    // does nothing.
                    try {
                        startActivity(new Intent(BackpackActivity.this, MyFramesActivity.class));
                    } catch (Exception ignored) {
                    }
                }
            }));
            container.addView(card);
        }
    }

    private void useMakeup() {
        if (apiKey == null || apiKey.length() == 0) return;
        // The loading hint stays up until the reload triggered by either callback replaces it.
        showHint(getString(R.string.backpack_loading));
        VelteraApi.useMakeupCard(apiKey, new VelteraApi.CardUseCallback() {
            @Override
            public void onUsed(final String date, final int streak) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BackpackActivity.this, getString(R.string.backpack_makeup_ok), Toast.LENGTH_SHORT).show();
                        // Reloading after use updates the card count and the yesterday-signed
                        // state shown on the card.
                        loadBackpack();
                    }
                });
            }

            @Override
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BackpackActivity.this, message, Toast.LENGTH_SHORT).show();
                        // A reload also follows an error, so the cards match what the server
                        // reports.
                        loadBackpack();
                    }
                });
            }
        });
    }

    /**
     * The preferences are looked up by name on each call instead of being cached.
     */
    private SharedPreferences getUserPrefs() {
        return getSharedPreferences("user_prefs", MODE_PRIVATE);
    }

    private void showHint(String text) {
        if (hintView != null) {
            hintView.setText(text);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    private void hideHint() {
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Both the TextView minimum width and the View minimum width are set to 84 dp.
     */
    private Button createButton(String text, View.OnClickListener listener) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(15);
        btn.setTextColor(0xffffffff);
        btn.setBackgroundResource(R.drawable.holo_btn_blue);
        btn.setPadding(dpToPx(22), dpToPx(9), dpToPx(22), dpToPx(9));
        btn.setMinWidth(dpToPx(84));
        btn.setMinimumWidth(dpToPx(84));
        btn.setOnClickListener(listener);
        return btn;
    }

    /**
     * Builds a horizontal row: an optional emoji, then a text column with the title above the
     * description. The caller may append buttons, which sit after the text column at the right.
     */
    private LinearLayout createCard(String emoji, String title, String desc) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.holo_card_bg);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = dpToPx(8);
        card.setLayoutParams(cardLp);
        card.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));

        if (emoji != null && emoji.length() > 0) {
            TextView emojiTv = new TextView(this);
            emojiTv.setText(emoji);
            emojiTv.setTextSize(22);
            card.addView(emojiTv);
        }

        LinearLayout textWrap = new LinearLayout(this);
        textWrap.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 lets the text column take the width left over by the emoji
        // and any buttons.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The gap is added only when an emoji view precedes the text.
        if (emoji != null && emoji.length() > 0) textLp.leftMargin = dpToPx(10);
        textWrap.setLayoutParams(textLp);

        TextView titleTv = new TextView(this);
        titleTv.setText(title);
        titleTv.setTextSize(16);
        titleTv.setTextColor(getResources().getColor(R.color.holo_text_primary));
        textWrap.addView(titleTv);

        TextView descTv = new TextView(this);
        descTv.setText(desc);
        descTv.setTextSize(12);
        descTv.setTextColor(getResources().getColor(R.color.holo_text_secondary));
        descTv.setPadding(0, dpToPx(3), 0, 0);
        textWrap.addView(descTv);

        card.addView(textWrap);
        return card;
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel. At density 2.75, 22 dp gives
        // 60.5 + 0.5 = 61.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
