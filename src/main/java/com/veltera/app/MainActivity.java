/*
 * Runs the home screen: it first sends users who have not agreed to the terms to TermsActivity,
 * then starts the session, the device report, the update check and the terms-version check, and
 * builds the page. The app list pages through VelteraApi with the current sort and either a
 * category group or a single category id. Sort and category chips, login and the settings flag all
 * funnel into reloadList, which bumps listGeneration so that answers to older requests are
 * dropped. Scrolling to the end calls loadPage for the next page, guarded by the loading flag.
 * Network callbacks hop to the UI thread before touching views or the shared apps list, and the
 * login key in user_prefs is read fresh for every request.
 */
package com.veltera.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.DeviceManager;
import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.DialogUtils;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.LinkUtils;

import java.util.ArrayList;
import java.util.List;

/** 主页：公告、Banner、分类、排序、应用列表，以及各页面入口、登录和签到。 */
public class MainActivity extends BaseActivity {

    /** 排序标签：服务端 sort 参数与显示文字一一对应 */
    private static final String[] SORTS = {"new", "hot", "downloads", "rating"};
    /**
     * Must keep the same length and order as SORTS, because buildSortTabs pairs them by index: tab
     * i shows SORT_LABELS[i] and sends SORTS[i].
     */
    private static final int[] SORT_LABELS = {
            R.string.main_sort_new, R.string.main_sort_hot, R.string.main_sort_downloads, R.string.main_sort_rating};

    /**
     * Backing list shared with the adapter. It is only changed on the UI thread, and each change
     * is followed by notifyDataSetChanged.
     */
    private final List<AppItem> apps = new ArrayList<AppItem>();
    private AppListAdapter adapter;
    private ListView appList;
    private TextView emptyView;
    private TextView loginButton;
    private TextView announcementView;
    private LinearLayout bannerRow;
    private LinearLayout categoryRow;
    private LinearLayout sortTabs;

    /**
     * Defaults to the first sort, which matches the tab that buildSortTabs marks as selected.
     */
    private String sort = SORTS[0];
    /**
     * After any chip click at most one of catIds and catGroup is non-null. Both null means all
     * categories, and loadPage gives catGroup priority.
     */
    private String catIds = null;
    private String catGroup = null;
    /**
     * page is the last page loaded (0 before any), and totalPages is the count reported by the
     * server. Next-page loading runs only while page < totalPages.
     */
    private int page = 0;
    private int totalPages = 1;
    /**
     * Set while a page request is in flight, so that the many scroll events fired near the end
     * start only one request.
     */
    private boolean loading = false;
    /** 每次换排序/分类加一，旧请求的结果被丢弃 */
    private int listGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without agreement the activity hands over to the mandatory terms screen and finishes
        // before any layout exists. This is why onResume checks adapter for null.
        if (!TermsActivity.hasAgreed(this)) {
            Intent terms = new Intent(this, TermsActivity.class);
            terms.putExtra("mandatory", true);
            startActivity(terms);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        // The session is set up before any VelteraApi call below. The device report runs only when
        // an earlier login has saved a key.
        HttpUtil.initSession(this);
        String apiKey = getApiKey();
        if (apiKey.length() > 0) {
            DeviceManager.reportDevice(this, apiKey);
        }
        UpdateChecker.checkForUpdatesOnStart(this);
        // 协议有了新版本：重新进入强制同意
        TermsActivity.checkForUpdate(this, new TermsActivity.VersionCallback() {
            public void onVersionReady(String version) {
                Intent terms = new Intent(MainActivity.this, TermsActivity.class);
                terms.putExtra("mandatory", true);
                startActivity(terms);
                finish();
            }
        });
        // The message notification service starts only if the user turned it on; the preference
        // defaults to off.
        if (getSharedPreferences("user_prefs", MODE_PRIVATE).getBoolean("notify_messages", false)) {
            startService(new Intent(this, MessageNotifyService.class));
        }

        appList = (ListView) findViewById(R.id.lv_apps);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        loginButton = (TextView) findViewById(R.id.btn_login);
        announcementView = (TextView) findViewById(R.id.tv_announcement);
        bannerRow = (LinearLayout) findViewById(R.id.ll_banners);
        categoryRow = (LinearLayout) findViewById(R.id.ll_categories);
        sortTabs = (LinearLayout) findViewById(R.id.ll_sort_tabs);

        // 小屏：列表上方的几行改作列表头，随列表一起滚动，列表不再被挤成 0 高
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            // Every row between the first child and the list is moved, in order, into one header
            // view. The loop stops once the list itself sits at index 1, so the first child stays
            // fixed above. This needs the list's parent to be a LinearLayout with the list after
            // index 0.
            LinearLayout root = (LinearLayout) appList.getParent();
            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.VERTICAL);
            while (root.getChildAt(1) != appList) {
                View row = root.getChildAt(1);
                root.removeView(row);
                header.addView(row);
            }
            // The header is added as non-selectable (null data, false), so tapping it does not
            // count as an item click.
            appList.addHeaderView(header, null, false);
        }
        adapter = new AppListAdapter(this, apps);
        appList.setAdapter(adapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, AppDetailActivity.class);
                // Header views take the first positions, so the header count is subtracted. With
                // the small-screen header, position 1 maps to apps.get(0).
                intent.putExtra("app_id", String.valueOf(apps.get(position - appList.getHeaderViewsCount()).getId()));
                startActivity(intent);
            }
        });
        appList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires once the last visible row reaches the end, e.g. first 10 + visible 5 >=
                // total 15. The loading flag in loadPage absorbs the repeated calls while the
                // request runs.
                if (total > 0 && first + visible >= total && page < totalPages) {
                    loadPage(page + 1);
                }
            }
        });

        buildSortTabs();
        if (DeviceUtil.isRoundScreen(sortTabs)) {
            DeviceUtil.collapseSortTabs(this);
        }
        buildEntries();

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getApiKey().length() == 0) {
                    askLogin();
                }
            }
        });
        findViewById(R.id.btn_checkin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkIn();
            }
        });
        findViewById(R.id.btn_leaderboard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLeaderboard();
            }
        });

        // Home banners and categories, the announcement, and page 1 of the list are requested
        // independently and may arrive in any order.
        updateLoginButton();
        loadHome();
        loadAnnouncements();
        reloadList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter is null when onCreate returned early for the terms screen; none of the views
        // exist then.
        if (adapter == null) return;
        // 设置或资料页改了设备过滤后，列表按新的过滤重新加载
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        if (prefs.getBoolean("device_filter_changed", false)) {
            // The flag is cleared before reloading, so one change triggers exactly one reload.
            prefs.edit().putBoolean("device_filter_changed", false).commit();
            reloadList();
        }
        // Refreshed on every resume so that the button follows whatever key and nickname
        // user_prefs holds now.
        updateLoginButton();
    }

    private String getApiKey() {
        return getSharedPreferences("user_prefs", MODE_PRIVATE).getString("api_key", "");
    }

    // ==================== 应用列表 ====================

    private void reloadList() {
        // Bumping the generation makes any in-flight callback ignore its result. Clearing loading
        // lets page 1 start at once instead of waiting for that old request.
        listGeneration++;
        loading = false;
        page = 0;
        totalPages = 1;
        apps.clear();
        adapter.notifyDataSetChanged();
        loadPage(1);
    }

    /**
     * Requests one page. On the UI thread, it appends the result to apps only if no reload
     * happened in the meantime.
     */
    private void loadPage(final int pageToLoad) {
        if (loading) return;
        loading = true;
        // Captured so the callbacks can tell whether the list was reset after this request went
        // out.
        final int generation = listGeneration;
        emptyView.setVisibility(View.GONE);
        VelteraApi.AppListCallback cb = new VelteraApi.AppListCallback() {
            public void onLoaded(final List<AppItem> list, int total, final int loadedPage, final int pages) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (generation != listGeneration) return;
                        loading = false;
                        // page takes the requested number, not the loadedPage reported by the
                        // server.
                        page = pageToLoad;
                        totalPages = pages;
                        apps.addAll(list);
                        adapter.notifyDataSetChanged();
                        // The empty message appears only when the first page comes back empty,
                        // since later pages append to a list that is already non-empty.
                        if (apps.isEmpty()) {
                            emptyView.setText(R.string.main_empty);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (generation != listGeneration) return;
                        loading = false;
                        // 失败后不再自动翻页，换排序或分类时重试
                        totalPages = page;
                        if (apps.isEmpty()) {
                            emptyView.setText(getString(R.string.main_load_failed_prefix) + ": " + message);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };
        // A group filter wins over a single category id. The current login key is read per
        // request, so a login takes effect on the next load.
        if (catGroup != null) {
            VelteraApi.loadAppListByGroup(pageToLoad, sort, catGroup, null, getApiKey(), cb);
        } else {
            VelteraApi.loadAppList(pageToLoad, sort, catIds, null, getApiKey(), cb);
        }
    }

    private void buildSortTabs() {
        for (int i = 0; i < SORTS.length; i++) {
            final String value = SORTS[i];
            TextView tab = makeChip(getString(SORT_LABELS[i]));
            // Width 0 with weight 1 gives every tab an equal share of the row.
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // value is captured per tab. Picking a tab restarts the list from page 1 under
                    // the new sort.
                    sort = value;
                    markSelected(sortTabs, v);
                    reloadList();
                }
            });
            sortTabs.addView(tab);
        }
        // Highlights the first tab to match the initial sort.
        markSelected(sortTabs, sortTabs.getChildAt(0));
    }

    /**
     * Builds the shared pill-style TextView used for sort tabs, category chips and entry buttons.
     * Padding is 8dp sideways and half that vertically, e.g. 16px and 8px at density 2. The whole
     * view is then scaled by DeviceUtil's factor.
     */
    private TextView makeChip(String text) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setGravity(android.view.Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        chip.setPadding(pad, pad / 2, pad, pad / 2);
        chip.setTextColor(getResources().getColor(R.color.holo_text_primary));
        chip.setBackgroundResource(R.drawable.title_item_selector);
        chip.setFocusable(true);
        chip.setClickable(true);
        DeviceUtil.scaleViewTree(chip, DeviceUtil.getScaleFactor(this));
        return chip;
    }

    /**
     * Marks exactly the given child as selected and clears the rest; a view that is not in the row
     * leaves all of them cleared.
     */
    private static void markSelected(LinearLayout row, View selected) {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setSelected(row.getChildAt(i) == selected);
        }
    }

    // ==================== Banner、分类、公告 ====================

    private void loadHome() {
        // Banners and categories arrive together. On error both rows keep whatever they already
        // had, and only a log line is written.
        VelteraApi.loadHome(new VelteraApi.HomeCallback() {
            public void onLoaded(final List<VelteraApi.Banner> banners, final List<VelteraApi.CategoryGroup> categories) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showBanners(banners);
                        showCategories(categories);
                    }
                });
            }

            public void onError(String message) {
                android.util.Log.w("MainActivity", "home: " + message);
            }
        });
    }

    private void showBanners(List<VelteraApi.Banner> banners) {
        bannerRow.removeAllViews();
        // Banners are 96dp tall and twice as wide, e.g. 144 by 288 px at density 1.5.
        int height = (int) (96 * getResources().getDisplayMetrics().density);
        for (final VelteraApi.Banner banner : banners) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(new LinearLayout.LayoutParams(height * 2, height));
            DeviceUtil.scaleViewTree(iv, DeviceUtil.getScaleFactor(this));
            iv.setFocusable(true);
            ImageLoader.getInstance().display(banner.imageUrl, iv);
            // Only banners with a non-empty link get a click handler; the others are shown but do
            // nothing when tapped.
            if (banner.linkUrl != null && banner.linkUrl.length() > 0) {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LinkUtils.openLink(MainActivity.this, banner.linkUrl);
                    }
                });
            }
            bannerRow.addView(iv);
        }
        // The banner scroller is hidden when there are no banners, so no blank strip is left.
        findViewById(R.id.hsv_banners).setVisibility(banners.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the chip row: an All chip, then each group as a bold chip followed by its items.
     * All clears both filters, a group chip sets only catGroup, and an item chip sets only catIds
     * to its id. Each click reloads the list.
     */
    private void showCategories(List<VelteraApi.CategoryGroup> groups) {
        categoryRow.removeAllViews();
        TextView all = makeChip(getString(R.string.main_category_all));
        all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                catIds = null;
                catGroup = null;
                markSelected(categoryRow, v);
                reloadList();
            }
        });
        categoryRow.addView(all);
        for (final VelteraApi.CategoryGroup group : groups) {
            TextView groupChip = makeChip(group.name);
            groupChip.setTypeface(Typeface.DEFAULT_BOLD);
            groupChip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    catIds = null;
                    catGroup = group.name;
                    markSelected(categoryRow, v);
                    reloadList();
                }
            });
            categoryRow.addView(groupChip);
            for (final VelteraApi.CategoryItem item : group.items) {
                TextView chip = makeChip(item.name);
                chip.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        catIds = String.valueOf(item.id);
                        catGroup = null;
                        markSelected(categoryRow, v);
                        reloadList();
                    }
                });
                categoryRow.addView(chip);
            }
        }
        // The All chip is highlighted after every rebuild.
        markSelected(categoryRow, all);
    }

    private void loadAnnouncements() {
        VelteraApi.loadAnnouncements(new VelteraApi.AnnouncementCallback() {
            public void onLoaded(final List<VelteraApi.Announcement> list) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the first announcement is shown; an empty list leaves the view as
                        // it was.
                        if (list.isEmpty()) return;
                        VelteraApi.Announcement a = list.get(0);
                        announcementView.setText(a.title + "：" + a.content);
                        announcementView.setVisibility(View.VISIBLE);
                    }
                });
            }

            public void onError(String message) {
                android.util.Log.w("MainActivity", "announcements: " + message);
            }
        });
    }

    // ==================== 登录与签到 ====================

    private void updateLoginButton() {
        // With a key, the button shows the nickname, or a generic logged-in label when the
        // nickname is empty. Without a key it invites login, and only then does its click handler
        // act.
        String nickname = getSharedPreferences("user_prefs", MODE_PRIVATE).getString("nickname", "");
        if (getApiKey().length() == 0) {
            loginButton.setText(R.string.main_login);
        } else {
            loginButton.setText(nickname.length() > 0 ? nickname : getString(R.string.main_logged_in));
        }
    }

    private void askLogin() {
        // Asks in two dialogs in sequence. The email comes first, and an empty email stops there;
        // the password dialog then passes both values to login without checking the password.
        DialogUtils.showInputDialog(this, R.string.main_login, getString(R.string.main_login_email),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null,
                new DialogUtils.TextCallback() {
                    public void onTextConfirmed(final String email) {
                        if (email.length() == 0) return;
                        DialogUtils.showInputDialog(MainActivity.this, R.string.main_login,
                                getString(R.string.main_login_password),
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null,
                                new DialogUtils.TextCallback() {
                                    public void onTextConfirmed(String password) {
                                        login(email, password);
                                    }
                                });
                    }
                });
    }

    private void login(final String email, final String password) {
        VelteraApi.login(email, password, new VelteraApi.LoginCallback() {
            public void onSuccess(final String apiKey, final int userId, final String nickname, final String avatar) {
                // Prefs are committed in the callback before the hop to the UI thread, so
                // updateLoginButton and getApiKey already see the new key.
                getSharedPreferences("user_prefs", MODE_PRIVATE).edit()
                        .putString("api_key", apiKey)
                        .putString("username", email)
                        .putString("password", password)
                        .putInt("user_id", userId)
                        .putString("nickname", nickname)
                        .putString("avatar", avatar)
                        .commit();
                runOnUiThread(new Runnable() {
                    public void run() {
                        DeviceManager.reportDevice(MainActivity.this, apiKey);
                        updateLoginButton();
                        Toast.makeText(MainActivity.this, R.string.main_login_success, Toast.LENGTH_SHORT).show();
                        // The list is reloaded because every page request carries the api key.
                        reloadList();
                    }
                });
            }

            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, getString(R.string.main_login_failed_prefix) + ": " + message,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void checkIn() {
        // Sign-in needs a saved key; without one, only a toast is shown.
        String apiKey = getApiKey();
        if (apiKey.length() == 0) {
            Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
            return;
        }
        DeviceManager.dailySign(this, apiKey, new DeviceManager.SignInCallback() {
            public void onSignedIn(int coins, int bonus, int streak, int totalCoins, final String msg) {
                // Both outcomes just show the server's message. showToast posts to the UI thread,
                // so the callback's thread does not matter.
                showToast(msg);
            }

            public void onSignFailed(String msg) {
                showToast(msg);
            }
        });
    }

    private void showLeaderboard() {
        // Fetches the today board and shows one formatted line per entry in a list dialog; errors
        // go to a toast.
        DeviceManager.fetchLeaderboard("today", new DeviceManager.LeaderboardCallback() {
            public void onLoaded(final ArrayList<DeviceManager.LeaderboardEntry> list) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String[] rows = new String[list.size()];
                        for (int i = 0; i < rows.length; i++) {
                            DeviceManager.LeaderboardEntry e = list.get(i);
                            rows[i] = getString(R.string.main_leaderboard_row, e.rank, e.nickname, e.time, e.streak);
                        }
                        DialogUtils.showListDialog(MainActivity.this, R.string.main_leaderboard, rows, null);
                    }
                });
            }

            public void onError(String msg) {
                showToast(msg);
            }
        });
    }

    /**
     * Posts the toast to the UI thread, so callers on any thread can use it.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ==================== 各页面入口 ====================

    private void buildEntries() {
        // Entry chips appear in the order they are added here, and each one opens its screen with
        // a plain intent.
        LinearLayout row = (LinearLayout) findViewById(R.id.ll_entries);
        addEntry(row, R.string.main_search, SearchActivity.class);
        addEntry(row, R.string.main_messages, MessageCenterActivity.class);
        addEntry(row, R.string.main_favorites, FavoritesActivity.class);
        addEntry(row, R.string.main_profile, ProfileActivity.class);
        addEntry(row, R.string.main_backpack, BackpackActivity.class);
        addEntry(row, R.string.main_member, MemberActivity.class);
        addEntry(row, R.string.main_submits, MySubmitsActivity.class);
        addEntry(row, R.string.download_manager, DownloadManagerActivity.class);
        addEntry(row, R.string.main_settings, SettingsActivity.class);
    }

    private void addEntry(LinearLayout row, int labelRes, final Class<?> target) {
        TextView entry = makeChip(getString(labelRes));
        entry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, target));
            }
        });
        row.addView(entry);
    }
}
