/*
 * Lists the user's favourite apps, loaded through VelteraApi with the api_key from "user_prefs".
 * API callbacks only post Messages to a Handler bound to the thread that created the activity:
 * what 0 carries a toast text, and what 1 carries the loaded list, which replaces the adapter's
 * backing list. A tap opens AppDetailActivity. A long press confirms, then removes the item and
 * reloads the list. The list loads in onCreate and again in each onResume.
 */
package com.veltera.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends BaseActivity {

    private ListView favoritesList;
    private TextView emptyView;
    /**
     * The adapter's backing list; it is only changed in place (clear/addAll) in handler case 1, so
     * the adapter keeps pointing at the same list object.
     */
    private List<AppItem> favorites = new ArrayList<AppItem>();
    private AppListAdapter adapter;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // toast message
                    Toast.makeText(FavoritesActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 1: // loaded
                    // Unchecked cast that holds because only onLoaded sends what 1, with its items
                    // list.
                    List<AppItem> list = (List<AppItem>) msg.obj;
                    favorites.clear();
                    favorites.addAll(list);
                    adapter.notifyDataSetChanged();

                    // Swaps the list for the empty-state text when nothing came back, and swaps
                    // back when items exist.
                    boolean isEmpty = favorites.size() == 0;
                    emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    favoritesList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Without an api_key this toasts and finishes the screen instead of calling the API.
     */
    private void loadFavorites() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        final String apiKey = prefs.getString("api_key", "");

        if (apiKey.length() == 0) {
            Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Asks only for page 1; total, page and totalPages are not used, so only the first page is
        // shown.
        VelteraApi.loadFavorites(1, apiKey, new VelteraApi.FavoriteListCallback() {
            public void onLoaded(List<AppItem> items, int total, int page, int totalPages) {
                Message msg = handler.obtainMessage(1, items);
                handler.sendMessage(msg);
            }

            public void onError(String error) {
                Message msg = handler.obtainMessage(0, getString(R.string.favorite_load_failed) + ": " + error);
                handler.sendMessage(msg);
            }
        });
    }

    private void removeFavorite(final AppItem item, final int position) {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        final String apiKey = prefs.getString("api_key", "");

        // Whatever favorited reports, success shows the removed toast and reloads the whole list
        // from page 1 instead of deleting the row locally.
        VelteraApi.removeFavorite(item.getId(), apiKey, new VelteraApi.FavoriteToggleCallback() {
            public void onToggled(boolean favorited) {
                Message msg = handler.obtainMessage(0, getString(R.string.favorite_removed));
                handler.sendMessage(msg);
                // Reload the list after removal
                loadFavorites();
            }

            public void onError(String error) {
                Message msg = handler.obtainMessage(0, getString(R.string.favorite_load_failed) + ": " + error);
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        favoritesList = (ListView) findViewById(R.id.lv_favorites);
        favoritesList.setScrollingCacheEnabled(false);

        emptyView = (TextView) findViewById(R.id.tv_empty);

        adapter = new AppListAdapter(this, favorites);
        favoritesList.setAdapter(adapter);

        favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppItem item = favorites.get(position);
                Intent intent = new Intent(FavoritesActivity.this, AppDetailActivity.class);
                // The id is passed as a String extra under "app_id".
                intent.putExtra("app_id", String.valueOf(item.getId()));
                startActivity(intent);
            }
        });

        favoritesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning false for a position outside the current list lets the long click go
                // unhandled.
                if (position >= 0 && position < favorites.size()) {
                    final AppItem item = favorites.get(position);
                    String appName = item.getName();
                    new AlertDialog.Builder(wrapWithTheme(FavoritesActivity.this))
                            .setTitle(R.string.unfavorite)
                            .setMessage(getString(R.string.favorite_unfavorite_confirm, appName))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    removeFavorite(item, position);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    // Returning true consumes the long press, so no item click follows it.
                    return true;
                }
                return false;
            }
        });

        loadFavorites();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first launch requests the list twice,
        // and returning from the detail screen refreshes it.
        loadFavorites();
    }
}
