/*
 * Shows a message hub with three entries (private messages, post replies, system notices), each
 * opening its own activity, plus an unread badge for each entry. The badges are refreshed on every
 * onResume from an unread-count request made with the stored api_key. With no key, all badges are
 * hidden and no request is sent. Results are moved onto the UI thread before any view is touched.
 */
package com.veltera.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 信息中心 — 三个独立分区
 * - 私信: 用户间聊天，进入 MessagesActivity
 * - 动态回复: 独立列表
 * - 系统消息: 独立列表
 */
public class MessageCenterActivity extends BaseActivity {

    /**
     * Looked up once in onCreate. Both refreshBadges and showBadge null-check these, so a layout
     * without one of the ids hides nothing and does not crash.
     */
    private TextView pmBadge;
    private TextView repliesBadge;
    private TextView systemBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);

        pmBadge = (TextView) findViewById(R.id.tv_badge_pm);
        repliesBadge = (TextView) findViewById(R.id.tv_badge_replies);
        systemBadge = (TextView) findViewById(R.id.tv_badge_system);

        // Back simply finishes this screen; nothing here needs saving.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // 私信 → 消息列表(MessagesActivity)
        findViewById(R.id.layout_pm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MessageCenterActivity.this, MessagesActivity.class);
                startActivity(intent);
            }
        });

        // 动态回复 → 独立页面
        findViewById(R.id.layout_replies).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MessageCenterActivity.this, RepliesActivity.class);
                startActivity(intent);
            }
        });

        // 系统消息 → 独立页面
        findViewById(R.id.layout_system).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MessageCenterActivity.this, SystemNoticeActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate updates the counts each time the user returns
        // from one of the three sub-pages.
        refreshBadges();
    }

    private void refreshBadges() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        // An empty api_key is read as signed out, which hides every badge without a network call.
        final String apiKey = prefs.getString("api_key", "");

        if (apiKey.length() == 0) {
            if (pmBadge != null) pmBadge.setVisibility(View.GONE);
            if (repliesBadge != null) repliesBadge.setVisibility(View.GONE);
            if (systemBadge != null) systemBadge.setVisibility(View.GONE);
            return;
        }

        VelteraApi.loadUnreadCount(apiKey, new VelteraApi.UnreadCallback() {
            @Override
            public void onLoaded(final VelteraApi.UnreadCount unread) {
                // runOnUiThread posts the badge updates to the main thread, so views are only
                // touched there whatever thread calls onLoaded.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showBadge(pmBadge, unread.pmUnread);
                        showBadge(repliesBadge, unread.replyUnread);
                        showBadge(systemBadge, unread.systemUnread);
                    }
                });
            }

            // On error the badges keep whatever the previous refresh showed.
            @Override
            public void onError(final String msg) {
                // silent
            }
        });
    }

    /**
     * Counts above 99 are capped, so 150 shows "99+", 7 shows "7", and 0 or a negative count hides
     * the badge.
     */
    private void showBadge(TextView badge, int count) {
        if (badge == null) return;
        if (count > 0) {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }
}
