/*
 * Shows a user profile screen: a header with nickname, bio, avatar and membership, plus a paged
 * list of that user's submissions. With a positive "user_id" extra, one request to
 * user_profile.php fills both the header and the first page. Without one, user_info.php is called
 * with the stored API key as a header; it fills the header, coins and device rows, then loads
 * submissions for the user_id it returns. Each request runs on its own thread and posts results to
 * the UI thread. The fields currentPage, pageCount and profileUserId, set from those results,
 * drive the pagination buttons and goToPage.
 */
package com.veltera.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.BadgeText;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.JsonUtils;
import com.veltera.app.util.LinkUtils;
import com.veltera.app.util.MemberUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView bioView;
    private TextView coinsView;
    private TextView memberView;
    private TextView deviceView;
    /**
     * Taken from the "user_id" extra, where 0 means none was given; a positive value picks the
     * user_profile path and shows the message button.
     */
    private int userId;
    /**
     * Never null after onCreate; passed to the chat screen as "peer_name". bindProfile replaces it
     * only with a non-empty server value.
     */
    private String nickname = "";
    private String avatarUrl = "";
    /**
     * Both page fields change only on the UI thread, from the server's "submissions" object;
     * goToPage checks requests against them and renderPagination draws one button per page.
     */
    private int currentPage = 1;
    private int pageCount = 1;
    /** User whose submissions are listed. */
    private int profileUserId;
    /**
     * Stays null until wrapPaginationInScroll succeeds; once set, later calls return at once. A
     * failure resets it to null so the next render tries again.
     */
    private ViewGroup paginationScroller;

    /**
     * Matches known OS codes case-insensitively and returns a localized label, so "WinMo", "wm"
     * and "windowsmobile" all give the same string. Unknown codes pass through unchanged, and null
     * becomes "", which bindUserInfo treats as no OS.
     */
    private String formatOsName(String os) {
        String s = os == null ? "" : os;
        if ("android".equalsIgnoreCase(s)) {
            s = getString(R.string.device_os_android);
        } else if ("ios".equalsIgnoreCase(s)) {
            s = getString(R.string.device_os_ios);
        } else if ("j2me".equalsIgnoreCase(s)) {
            s = getString(R.string.device_os_j2me);
        } else if ("wm".equalsIgnoreCase(s)
                || "windowsmobile".equalsIgnoreCase(s)
                || "winmo".equalsIgnoreCase(s)) {
            s = getString(R.string.device_os_windows_mobile);
        }
        return s;
    }

    /** Wraps the pagination row in a HorizontalScrollView so many pages can scroll. */
    private void wrapPaginationInScroll() {
        // renderPagination calls this on every render, so the wrap must happen at most once.
        if (paginationScroller != null) return;
        try {
            LinearLayout pagination = (LinearLayout) findViewById(R.id.ll_pagination);
            if (pagination == null) return;
            ViewGroup parent = (ViewGroup) pagination.getParent();
            if (parent == null) return;
            // The scroll view class is found and built by reflection, so any lookup or
            // construction failure lands in the Throwable catch below.
            Class<?> scrollClass = Class.forName("android.widget.HorizontalScrollView");
            // Compares exact classes: a row already sitting directly in a HorizontalScrollView is
            // reused, but a subclass of it would not match.
            if (parent.getClass().equals(scrollClass)) {
                paginationScroller = parent;
                return;
            }
            // The index is taken before removal so the new scroll view goes back into the row's
            // old slot among its siblings.
            int index = parent.indexOfChild(pagination);
            parent.removeView(pagination);
            ViewGroup scroll = (ViewGroup)
                    scrollClass.getConstructor(Context.class).newInstance(this);
            // Hiding the scrollbar is optional; if that call fails, the row is still wrapped.
            try {
                scrollClass.getMethod("setHorizontalScrollBarEnabled", boolean.class)
                        .invoke(scroll, false);
            } catch (Exception ignored) {
            }
            scroll.addView(pagination, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            parent.addView(scroll, index);
            paginationScroller = scroll;
        } catch (Throwable ignored) {
            paginationScroller = null;
        }
    }

    private void goToPage(int page) {
        // Example: with pageCount 3 and currentPage 2, pages 0, 2 and 4 are ignored and page 3
        // loads. bindDetails is false, so the header is left as it is.
        if (page < 1 || page > pageCount || page == currentPage) return;
        loadSubmissions(profileUserId, page, false);
    }

    /**
     * convId is 0 when no existing conversation with the peer was found or the lookup failed.
     */
    private void openMessageDetail(int convId, int peerId) {
        Intent intent = new Intent(this, MessageDetailActivity.class);
        intent.putExtra("conv_id", convId);
        intent.putExtra("peer_id", peerId);
        intent.putExtra("peer_name", nickname);
        intent.putExtra("peer_avatar", avatarUrl);
        startActivity(intent);
    }

    /**
     * Runs the request on a new thread, adding the stored API key as a URL-encoded query parameter
     * when one is set. Only a response with code 200 and a "data" object changes the screen; other
     * responses are dropped without notice, and exceptions show the load-failed toast.
     */
    private void loadSubmissions(final int profileId, final int page,
                                 final boolean bindDetails) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String apiKey = getSharedPreferences("user_prefs", MODE_PRIVATE)
                            .getString("api_key", "");
                    String urlStr = VelteraApi.getBaseUrl()
                            + "/api/user_profile.php?user_id=" + profileId + "&page=" + page;
                    if (apiKey != null && apiKey.length() > 0) {
                        urlStr += "&api_key=" + URLEncoder.encode(apiKey, "UTF-8");
                    }
                    JSONObject json = HttpUtil.getJson(urlStr);
                    if (json != null && json.optInt("code") == 200) {
                        final JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bindDetails) {
                                        bindProfile(data);
                                    }
                                    JSONObject submissions = data.optJSONObject("submissions");
                                    if (submissions != null) {
                                        // The server's page wins, with the requested page as
                                        // fallback; "pages" defaults to 1, which hides pagination.
                                        // If "submissions" is absent, both old values stay and
                                        // showSubmissions shows the empty state.
                                        currentPage = submissions.optInt("page", page);
                                        pageCount = submissions.optInt("pages", 1);
                                    }
                                    showSubmissions(submissions);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    showLoadError();
                }
            }
        }).start();
    }

    /**
     * Used on the user_profile path. Unlike bindUserInfo, it never sets the coins or device text
     * and hides both rows.
     */
    private void bindProfile(JSONObject data) {
        String nick = data.optString("nickname", "");
        String bio = data.optString("bio", "");
        String avatar = data.optString("avatar", "");
        // Kept for the message button, which passes them on to the chat screen.
        if (nick.length() > 0) nickname = nick;
        if (avatar.length() > 0) avatarUrl = avatar;
        if (nick.length() > 0) {
            nicknameView.setText(BadgeText.appendBadgeFromJson(this, nick, data));
        }
        if (bio.length() > 0) bioView.setText(bio);
        // Runs even when the bio is empty, so whatever text the view already holds is linkified.
        LinkUtils.linkify(bioView);
        if (avatar != null && avatar.length() > 0) {
            // A relative path such as "/a.png" gets the API base URL put in front of it; a value
            // starting with "http" is used as is.
            if (!avatar.startsWith("http")) avatar = VelteraApi.getBaseUrl() + avatar;
            VelteraApi.FrameStyle.parse(data).bindTo(avatarView, avatar);
        }
        bindMembership(data);
        // Coins and device rows are hidden on this view.
        findViewById(R.id.ll_coins_row).setVisibility(View.GONE);
        findViewById(R.id.ll_device_row).setVisibility(View.GONE);
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 14dp gives 21.0 + 0.5, truncated to 21.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A member type of 0 shows the "no membership" text; any other type shows its label with the
     * "member_expire" value, or "" when that is blank. The member style is applied in both cases.
     */
    private void bindMembership(JSONObject data) {
        if (memberView == null) return;
        int memberType = MemberUtils.getMemberType(data);
        if (memberType == 0) {
            memberView.setText(R.string.profile_member_no);
        } else {
            memberView.setText(MemberUtils.getMemberLabelWithExpiry(this, memberType,
                    JsonUtils.optNonBlankString(data, "member_expire", "")));
        }
        MemberUtils.applyMemberStyle(memberView, memberType,
                getResources().getColor(R.color.holo_blue));
    }

    /**
     * Clears the list and pagination and hides the empty view first, so no rows from the last page
     * remain. A null data object gives a total of 0 and the empty view. Any exception is
     * swallowed, which can leave the card half built.
     */
    private void showSubmissions(JSONObject data) {
        try {
            final LinearLayout cardLayout = (LinearLayout) findViewById(R.id.ll_submissions_card);
            cardLayout.setVisibility(View.VISIBLE);

            LinearLayout pagination = (LinearLayout) findViewById(R.id.ll_pagination);
            pagination.removeAllViews();
            pagination.setVisibility(View.GONE);

            final LinearLayout listLayout = (LinearLayout) findViewById(R.id.ll_submissions);
            listLayout.removeAllViews();
            TextView emptyView = (TextView) findViewById(R.id.tv_submissions_empty);
            emptyView.setVisibility(View.GONE);

            JSONArray list = data != null ? data.optJSONArray("list") : null;
            // The title uses the server's total, which may be larger than the number of rows on
            // this page.
            int total = data != null ? data.optInt("total", 0) : 0;

            TextView titleView = (TextView) findViewById(R.id.tv_submissions_title);
            titleView.setText(getString(R.string.profile_submissions_title, total));

            if (list == null || list.length() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                return;
            }

            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null) continue;
                // The id is passed on as a string extra; an item without "id" opens with "0".
                final String appId = String.valueOf(item.optInt("id", 0));
                String titleStr = item.optString("title", "");
                StringBuilder detail = new StringBuilder();
                String system = item.optString("system", "");
                String size = item.optString("size", "");
                String arch = item.optString("arch", "");
                if (system.length() > 0) detail.append(system);
                if (size.length() > 0) {
                    // Non-empty parts are joined with a full-width comma: system "Android", size
                    // "" and arch "arm" give "Android，arm".
                    if (detail.length() > 0) detail.append("\uff0c");
                    detail.append(size);
                }
                if (arch.length() > 0) {
                    if (detail.length() > 0) detail.append("\uff0c");
                    detail.append(arch);
                }

                LinearLayout itemLayout = new LinearLayout(this);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
                itemLayout.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
                itemLayout.setBackgroundResource(R.drawable.holo_pressable);
                itemLayout.setFocusable(true);

                TextView titleTv = new TextView(this);
                titleTv.setText(titleStr);
                titleTv.setTextSize(14);
                titleTv.setTextColor(getResources().getColor(R.color.holo_text_primary));
                itemLayout.addView(titleTv);

                TextView detailTv = new TextView(this);
                detailTv.setText(detail.toString());
                detailTv.setTextSize(12);
                detailTv.setTextColor(getResources().getColor(R.color.holo_text_secondary));
                itemLayout.addView(detailTv);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProfileActivity.this, AppDetailActivity.class);
                        intent.putExtra("app_id", appId);
                        startActivity(intent);
                    }
                });

                listLayout.addView(itemLayout);

                // Dividers go only between rows, never after the last index.
                if (i < list.length() - 1) {
                    View divider = new View(this);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(getResources().getColor(R.color.holo_divider));
                    listLayout.addView(divider);
                }
            }

            // Reached only when the list has rows; the empty path returns earlier, so pagination
            // stays hidden there.
            renderPagination();
        } catch (Exception ignored) {
        }
    }

    /** Loads the first page of submissions together with the profile details. */
    private void loadInitialSubmissions() {
        // Recording the id lets goToPage load later pages for the same user; bindDetails true
        // fills the header from this same response.
        profileUserId = userId;
        loadSubmissions(profileUserId, 1, true);
    }

    /**
     * Used on the user_info path. Unlike bindProfile, it fills the coins and device rows and
     * leaves them visible, and it does not update the nickname and avatarUrl fields.
     */
    private void bindUserInfo(JSONObject data) {
        String nick = data.optString("nickname", "");
        String bio = data.optString("bio", "");
        String avatar = data.optString("avatar", "");
        int coins = data.optInt("coins", 0);

        if (nick.length() > 0) nicknameView.setText(BadgeText.appendBadgeFromJson(this, nick, data));
        if (bio.length() > 0) bioView.setText(bio);
        LinkUtils.linkify(bioView);
        if (avatar != null && avatar.length() > 0) {
            if (!avatar.startsWith("http")) avatar = VelteraApi.getBaseUrl() + avatar;
            VelteraApi.FrameStyle.parse(data).bindTo(avatarView, avatar);
        }
        coinsView.setText(getString(R.string.profile_coins, coins));
        bindMembership(data);

        // Built as OS label, then a space and the version, then a full-width comma and the arch.
        // For example "android", "12" and "arm64" give the Android label, then " 12", then
        // "，arm64". If all three are empty, the "none" string is shown.
        StringBuilder device = new StringBuilder();
        String os = formatOsName(data.optString("device_filter_os", ""));
        String osVer = data.optString("device_filter_os_version", "");
        String arch = data.optString("device_filter_arch", "");
        if (os.length() > 0) device.append(os);
        if (osVer.length() > 0) {
            if (device.length() > 0) device.append(" ");
            device.append(osVer);
        }
        if (arch.length() > 0) {
            if (device.length() > 0) device.append("\uff0c");
            device.append(arch);
        }
        deviceView.setText(device.length() > 0 ? device.toString()
                : getString(R.string.profile_device_none));
    }

    /**
     * Callers are on worker threads, so the toast goes through runOnUiThread; it is skipped once
     * the activity is finishing.
     */
    private void showLoadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) Toast.makeText(ProfileActivity.this,
                        R.string.profile_load_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rebuilds the whole row on each call, one button for each page from 1 to pageCount, with the
     * current page in blue. A count of 1 or less hides the row; large counts are why the row is
     * wrapped for horizontal scrolling.
     */
    private void renderPagination() {
        wrapPaginationInScroll();
        LinearLayout pagination = (LinearLayout) findViewById(R.id.ll_pagination);
        pagination.removeAllViews();
        if (pageCount <= 1) {
            pagination.setVisibility(View.GONE);
            return;
        }
        pagination.setVisibility(View.VISIBLE);
        for (int page = 1; page <= pageCount; page++) {
            TextView pageView = new TextView(this);
            pageView.setText(String.valueOf(page));
            pageView.setTextSize(16);
            pageView.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));
            pageView.setTextColor(getResources().getColor(
                    page == currentPage ? R.color.holo_blue : R.color.holo_text_secondary));
            pageView.setBackgroundResource(R.drawable.holo_pressable);
            pageView.setFocusable(true);
            // Copied to a final local so each listener keeps its own page number rather than the
            // loop variable.
            final int pageIndex = page;
            pageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPage(pageIndex);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPx(2), 0, dpToPx(2), 0);
            pagination.addView(pageView, params);
        }
    }

    /**
     * The key is read on the calling thread before the worker starts. The headers list holds a
     * name followed by its value.
     */
    private void fetchUserInfo() {
        final String apiKey = getSharedPreferences("user_prefs", MODE_PRIVATE)
                .getString("api_key", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> headers = new ArrayList<String>();
                    if (apiKey != null && apiKey.length() > 0) {
                        headers.add("API-Key");
                        headers.add(apiKey);
                    }
                    String urlStr = VelteraApi.getBaseUrl() + "/api/user_info.php";
                    // Ask for a specific user when an id was given
                    if (userId > 0) urlStr += "?id=" + userId;
                    JSONObject json = HttpUtil.getJson(urlStr, headers);
                    if (json != null && json.optInt("code") == 200) {
                        final JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            // Only a positive user_id from the response starts the submissions
                            // load, and it also becomes the id that goToPage uses.
                            final int uid = data.optInt("user_id", 0);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bindUserInfo(data);
                                    if (uid > 0) {
                                        profileUserId = uid;
                                        // bindDetails is false because bindUserInfo has already
                                        // filled the header from this response.
                                        loadSubmissions(uid, 1, false);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    showLoadError();
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The nickname and avatar extras are optional, and getStringExtra can return null, so both
        // are reset to "" below.
        userId = getIntent().getIntExtra("user_id", 0);
        if (getIntent().hasExtra("nickname")) nickname = getIntent().getStringExtra("nickname");
        if (getIntent().hasExtra("avatar")) avatarUrl = getIntent().getStringExtra("avatar");
        if (nickname == null) nickname = "";
        if (avatarUrl == null) avatarUrl = "";

        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        bioView = (TextView) findViewById(R.id.tv_bio);
        coinsView = (TextView) findViewById(R.id.tv_coins);
        memberView = (TextView) findViewById(R.id.tv_member);
        deviceView = (TextView) findViewById(R.id.tv_device);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shown only when a specific user id was given.
        final TextView messageBtn = (TextView) findViewById(R.id.tv_message);
        if (userId > 0) {
            messageBtn.setVisibility(View.VISIBLE);
            final int targetUserId = userId;
            messageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key is read at click time, so logging in after the screen opened is
                    // picked up.
                    String apiKey = getSharedPreferences("user_prefs", MODE_PRIVATE)
                            .getString("api_key", "");
                    if (apiKey.length() == 0) {
                        Toast.makeText(ProfileActivity.this, R.string.please_login_first,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the first page of conversations is searched; a peer not listed there
                    // opens the chat with conv_id 0. On error the chat still opens, also with 0.
                    VelteraApi.loadConversations(1, apiKey, new VelteraApi.ConversationListCallback() {
                        @Override
                        public void onError(String message) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openMessageDetail(0, targetUserId);
                                }
                            });
                        }

                        @Override
                        public void onLoaded(List<VelteraApi.Conversation> list, int page, int pages) {
                            // 仅当已有与该用户的会话时带上 conv_id，否则传 0。
                            int resolvedConvId = 0;
                            for (VelteraApi.Conversation conversation : list) {
                                if (conversation.peerId == targetUserId) {
                                    resolvedConvId = conversation.id;
                                    break;
                                }
                            }
                            final int convId = resolvedConvId;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openMessageDetail(convId, targetUserId);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            messageBtn.setVisibility(View.GONE);
        }

        View spacer = findViewById(R.id.title_spacer);
        // The spacer is visible exactly when the message button is hidden.
        spacer.setVisibility(userId > 0 ? View.GONE : View.VISIBLE);

        // The intent's nickname and avatar are shown before any request returns; the avatar uses a
        // default FrameStyle, since no server data exists yet, and later binding replaces both.
        if (nickname.length() > 0) nicknameView.setText(nickname);
        if (avatarUrl.length() > 0) {
            String avatar = avatarUrl;
            if (!avatar.startsWith("http")) avatar = VelteraApi.getBaseUrl() + avatar;
            new VelteraApi.FrameStyle().bindTo(avatarView, avatar);
        }

        // Picks the request path: a given id loads profile and submissions together; otherwise
        // user info comes first, then submissions.
        if (userId > 0) {
            loadInitialSubmissions();
        } else {
            fetchUserInfo();
        }
    }
}
