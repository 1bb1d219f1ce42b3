package com.veltera.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.LinkUtils;
import com.veltera.app.util.MemberUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity
{
    private EditText searchInput;
    private ListView resultList;
    private View loadingLayout;
    private View historyPanel;
    private FlowLayout historyContainer;
    private SearchAdapter adapter;
    private List<Object> results = new ArrayList<Object>();
    private int appPageCount = 1;
    private int userPageCount = 1;
    private volatile boolean searching = false;
    private String lastQuery = "";
    private int searchSerial = 0;

    private final List<Object> appResults = new ArrayList<Object>();
    private final List<Object> userResults = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchInput = (EditText) findViewById(R.id.et_search);
        resultList = (ListView) findViewById(R.id.lv_results);
        resultList.setScrollingCacheEnabled(false);
        loadingLayout = findViewById(R.id.loading_layout);
        historyPanel = findViewById(R.id.history_panel);
        historyContainer = (FlowLayout) findViewById(R.id.history_container);

        adapter = new SearchAdapter(this, results);
        resultList.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        findViewById(R.id.btn_clear_history).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearHistory();
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.btn_search_go).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performSearch();
            }
        });

        searchInput.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String q = searchInput.getText().toString().trim();
                if (q.length() == 0)
                {
                    resetToHistory();
                }
            }
        });

        showHistory();

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (position < 0 || position >= results.size())
                {
                    return;
                }
                Object item = results.get(position);
                if (item instanceof AppItem)
                {
                    AppItem app = (AppItem) item;
                    Intent intent = new Intent(SearchActivity.this, AppDetailActivity.class);
                    intent.putExtra("app_id", String.valueOf(app.getId()));
                    startActivity(intent);
                }
                else if (item instanceof VelteraApi.UserItem)
                {
                    VelteraApi.UserItem user = (VelteraApi.UserItem) item;
                    Intent intent = new Intent(SearchActivity.this, ProfileActivity.class);
                    intent.putExtra("user_id", user.userId);
                    intent.putExtra("nickname", user.nickname);
                    intent.putExtra("avatar", user.avatar);
                    startActivity(intent);
                }
            }
        });

        if (savedInstanceState != null)
        {
            String last = savedInstanceState.getString("search_last_query");
            if (last != null && last.trim().length() > 0)
            {
                lastQuery = last.trim();
                searchInput.setText(lastQuery);
                searchInput.setSelection(lastQuery.length());
                performSearch();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        try
        {
            outState.putString("search_last_query", lastQuery);
        }
        catch (Throwable ignored)
        {
        }
    }

    private void performSearch()
    {
        final String keyword = searchInput.getText().toString().trim();
        if (keyword.length() == 0)
        {
            Toast.makeText(this, R.string.search_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (searching)
        {
            return;
        }

        lastQuery = keyword;
        saveKeyword(keyword);

        appPageCount = 1;
        userPageCount = 1;
        searching = true;

        appResults.clear();
        userResults.clear();
        results.clear();
        adapter.notifyDataSetChanged();

        historyPanel.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        final String apiKey = prefs.getString("api_key", "");

        final int serial = ++searchSerial;
        final int[] pending = new int[1];
        pending[0] = 2;
        final boolean[] failed = new boolean[1];
        final boolean[] userFailed = new boolean[1];

        final Runnable checkDone = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (pending)
                {
                    pending[0]--;
                    if (pending[0] > 0)
                    {
                        return;
                    }
                }
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (serial != searchSerial)
                        {
                            return;
                        }
                        searching = false;
                        loadingLayout.setVisibility(View.GONE);
                        historyPanel.setVisibility(View.GONE);
                        resultList.setVisibility(View.VISIBLE);
                        refreshResults();
                        if (results.size() == 0)
                        {
                            Toast.makeText(SearchActivity.this, failed[0] || userFailed[0] ? R.string.network_error : R.string.search_no_results, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };

        // 搜索应用
        VelteraApi.loadAppList(1, null, null, keyword, apiKey, new VelteraApi.AppListCallback()
        {
            @Override
            public void onLoaded(final List<AppItem> apps, final int total, final int page, final int totalPages)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (serial != searchSerial)
                        {
                            return;
                        }
                        appPageCount = totalPages > 0 ? totalPages : 1;
                        if (apps != null)
                        {
                            for (AppItem a : apps)
                            {
                                if (a != null && !containsAppId(a.getId()))
                                {
                                    appResults.add(a);
                                }
                            }
                        }

                        if (appPageCount > 1)
                        {
                            for (int p = 2; p <= appPageCount; p++)
                            {
                                synchronized (pending)
                                {
                                    pending[0]++;
                                }
                                VelteraApi.loadAppList(p, null, null, keyword, apiKey, new VelteraApi.AppListCallback()
                                {
                                    @Override
                                    public void onLoaded(final List<AppItem> pageApps, final int latestTotal, final int loadedPage, final int latestTotalPages)
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (serial == searchSerial)
                                                {
                                                    if (latestTotalPages > 0)
                                                    {
                                                        appPageCount = latestTotalPages;
                                                    }
                                                    if (pageApps != null)
                                                    {
                                                        for (AppItem a : pageApps)
                                                        {
                                                            if (a != null && !containsAppId(a.getId()))
                                                            {
                                                                appResults.add(a);
                                                            }
                                                        }
                                                    }
                                                }
                                                checkDone.run();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(String message)
                                    {
                                        checkDone.run();
                                    }
                                });
                            }
                        }
                        checkDone.run();
                    }
                });
            }

            @Override
            public void onError(String message)
            {
                failed[0] = true;
                checkDone.run();
            }
        });

        // 搜索用户
        VelteraApi.searchUsers(keyword, 1, new VelteraApi.UserSearchCallback()
        {
            @Override
            public void onLoaded(final List<VelteraApi.UserItem> users, final int total, final int page, final int totalPages)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (serial != searchSerial)
                        {
                            return;
                        }
                        userPageCount = totalPages > 0 ? totalPages : 1;
                        if (users != null)
                        {
                            for (VelteraApi.UserItem u : users)
                            {
                                if (u != null && !containsUserId(u.userId))
                                {
                                    userResults.add(u);
                                }
                            }
                        }

                        if (userPageCount > 1)
                        {
                            for (int p = 2; p <= userPageCount; p++)
                            {
                                synchronized (pending)
                                {
                                    pending[0]++;
                                }
                                VelteraApi.searchUsers(keyword, p, new VelteraApi.UserSearchCallback()
                                {
                                    @Override
                                    public void onLoaded(final List<VelteraApi.UserItem> pageUsers, final int latestTotal, final int loadedPage, final int latestTotalPages)
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (serial == searchSerial)
                                                {
                                                    if (latestTotalPages > 0)
                                                    {
                                                        userPageCount = latestTotalPages;
                                                    }
                                                    if (pageUsers != null)
                                                    {
                                                        for (VelteraApi.UserItem u : pageUsers)
                                                        {
                                                            if (u != null && !containsUserId(u.userId))
                                                            {
                                                                userResults.add(u);
                                                            }
                                                        }
                                                    }
                                                }
                                                checkDone.run();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(String message)
                                    {
                                        checkDone.run();
                                    }
                                });
                            }
                        }
                        checkDone.run();
                    }
                });
            }

            @Override
            public void onError(String message)
            {
                userFailed[0] = true;
                checkDone.run();
            }
        });
    }

    private void saveKeyword(String keyword)
    {
        List<String> history = loadHistory();
        history.remove(keyword);
        history.add(0, keyword);
        // 最多保存10条
        if (history.size() > 10)
        {
            history = new ArrayList<String>(history.subList(0, 10));
        }
        StringBuilder sb = new StringBuilder();
        for (String k : history)
        {
            if (sb.length() > 0) sb.append('\u0001');
            sb.append(k);
        }
        getSharedPreferences("search_history", MODE_PRIVATE)
                .edit()
                .putString("keywords", sb.toString())
                .commit();
    }

    private boolean containsAppId(int id)
    {
        for (Object o : appResults)
        {
            if (o instanceof AppItem && ((AppItem) o).getId() == id)
            {
                return true;
            }
        }
        return false;
    }

    private boolean containsUserId(int id)
    {
        for (Object o : userResults)
        {
            if (o instanceof VelteraApi.UserItem && ((VelteraApi.UserItem) o).userId == id)
            {
                return true;
            }
        }
        return false;
    }

    private List<String> loadHistory()
    {
        List<String> keywords = new ArrayList<String>();
        String raw = getSharedPreferences("search_history", MODE_PRIVATE).getString("keywords", "");
        if (raw.length() > 0)
        {
            for (String k : raw.split("\u0001"))
            {
                if (k.length() > 0)
                {
                    keywords.add(k);
                }
            }
        }
        return keywords;
    }

    private void clearHistory()
    {
        getSharedPreferences("search_history", MODE_PRIVATE)
                .edit()
                .remove("keywords")
                .commit();
        showHistory();
    }

    private void showHistory()
    {
        List<String> history = loadHistory();
        if (history.size() == 0)
        {
            historyPanel.setVisibility(View.GONE);
            return;
        }

        historyContainer.removeAllViews();
        for (final String keyword : history)
        {
            TextView tv = new TextView(this);
            tv.setText(keyword);
            tv.setTextSize(14);
            tv.setTextColor(0xFFE8E8E8);
            tv.setFocusable(true);
            tv.setClickable(true);

            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(R.drawable.chip_idle_active));
            bg.addState(new int[] {}, getResources().getDrawable(R.drawable.chip_idle));
            tv.setBackgroundDrawable(bg);

            int padH = dpToPx(10);
            int padV = dpToPx(7);
            tv.setPadding(padH, padV, padH, padV);

            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    searchInput.setText(keyword);
                    searchInput.setSelection(keyword.length());
                    performSearch();
                }
            });

            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dpToPx(8);
            lp.bottomMargin = dpToPx(8);
            historyContainer.addView(tv, lp);
        }

        historyPanel.setVisibility(View.VISIBLE);
    }

    private void resetToHistory()
    {
        if (searching)
        {
            return;
        }
        resultList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        showHistory();
    }

    private int dpToPx(int dp)
    {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private void refreshResults()
    {
        results.clear();
        results.addAll(appResults);
        results.addAll(userResults);
        adapter.notifyDataSetChanged();
    }

    private static class SearchAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private List<Object> items;
        private float scale;

        SearchAdapter(Context context, List<Object> items)
        {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.scale = DeviceUtil.getScaleFactor(context);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Object item = items.get(position);
            View view;
            if (item instanceof AppItem)
            {
                view = getAppView((AppItem) item, convertView, parent);
            }
            else if (item instanceof VelteraApi.UserItem)
            {
                view = getUserView((VelteraApi.UserItem) item, convertView, parent);
            }
            else
            {
                view = convertView;
            }
            return view;
        }

        private View getAppView(AppItem app, View convertView, ViewGroup parent)
        {
            View view = convertView;
            AppHolder holder;
            if (view == null || !(view.getTag() instanceof AppHolder))
            {
                view = inflater.inflate(R.layout.item_app, parent, false);
                DeviceUtil.scaleViewTree(view, scale);
                holder = new AppHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.iv_app_icon);
                holder.nameView = (TextView) view.findViewById(R.id.tv_app_name);
                holder.systemView = (TextView) view.findViewById(R.id.tv_system);
                holder.sizeView = (TextView) view.findViewById(R.id.tv_size);
                holder.archView = (TextView) view.findViewById(R.id.tv_arch);
                holder.downloadsView = (TextView) view.findViewById(R.id.tv_downloads);
                holder.ratingView = (SimpleStarView) view.findViewById(R.id.sv_rating);
                holder.ratingCountView = (TextView) view.findViewById(R.id.tv_rating_count);
                view.setTag(holder);
            }
            else
            {
                holder = (AppHolder) view.getTag();
            }

            holder.nameView.setText(app.getName());
            holder.systemView.setText(app.getSystem());

            String size = app.getSize();
            holder.sizeView.setText(size != null && size.length() != 0 ? size : "-");

            String arch = app.getArch();
            holder.archView.setText(arch != null && arch.length() != 0 ? arch : "-");

            String downloads = AppListAdapter.formatDownloadCount(inflater.getContext(), app.getDownloads());
            holder.downloadsView.setText(downloads);

            int rating = (int) Math.round(app.getRating());
            holder.ratingView.setRating(rating);

            int ratingCount = app.getRatingCount();
            holder.ratingCountView.setText("(" + ratingCount + ")");

            String iconUrl = app.getIconUrl();
            if (iconUrl != null && iconUrl.length() != 0)
            {
                ImageLoader.getInstance().display(iconUrl, holder.iconView);
            }
            else
            {
                holder.iconView.setImageResource(R.drawable.ic_launcher);
            }
            return view;
        }

        private View getUserView(VelteraApi.UserItem user, View convertView, ViewGroup parent)
        {
            View view = convertView;
            UserHolder holder;
            if (view == null || !(view.getTag() instanceof UserHolder))
            {
                view = inflater.inflate(R.layout.item_user, parent, false);
                DeviceUtil.scaleViewTree(view, scale);
                holder = new UserHolder();
                holder.avatarView = (ImageView) view.findViewById(R.id.iv_user_avatar);
                holder.nicknameView = (TextView) view.findViewById(R.id.tv_user_nickname);
                holder.bioView = (TextView) view.findViewById(R.id.tv_user_bio);
                holder.memberView = (TextView) view.findViewById(R.id.tv_user_member);
                view.setTag(holder);
            }
            else
            {
                holder = (UserHolder) view.getTag();
            }

            holder.nicknameView.setText(user.nickname != null && user.nickname.length() > 0 ? user.nickname : "-");
            holder.bioView.setText(user.bio != null && user.bio.length() > 0 ? user.bio : "");
            LinkUtils.linkify(holder.bioView);

            CharSequence memberLabel = MemberUtils.getMemberLabel(inflater.getContext(), user.memberType);
            if (memberLabel != null)
            {
                holder.memberView.setText(memberLabel);
                MemberUtils.applyMemberStyle(holder.memberView, user.memberType, 0);
                holder.memberView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.memberView.setVisibility(View.GONE);
            }

            String avatarUrl = user.avatar;
            if (avatarUrl != null && avatarUrl.length() > 0)
            {
                user.frame.bindTo(holder.avatarView, avatarUrl);
            }
            else
            {
                holder.avatarView.setImageResource(R.drawable.ic_avatar);
            }
            return view;
        }

        private static class AppHolder
        {
            ImageView iconView;
            TextView nameView;
            TextView systemView;
            TextView sizeView;
            TextView archView;
            TextView downloadsView;
            SimpleStarView ratingView;
            TextView ratingCountView;
        }

        private static class UserHolder
        {
            ImageView avatarView;
            TextView nicknameView;
            TextView bioView;
            TextView memberView;
        }
    }
}
