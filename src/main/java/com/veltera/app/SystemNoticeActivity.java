/*
 * Shows the signed-in user's system messages as a paged list. Each page is fetched with the saved
 * api_key through VelteraApi.loadSystemMessages and added to the shared notices list, and
 * NoticeAdapter draws rows straight from that same list. onResume starts again from page 1, and
 * the scroll listener asks for the next page when the last row comes into view and no request is
 * running. A tap on a message that carries an appId opens AppDetailActivity, and a long press asks
 * for confirmation before VelteraApi.deleteSystemMessage removes the message. Every callback
 * result is applied on the UI thread, where updateEmptyState switches between the list and the
 * empty text.
 */
package com.veltera.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息列表：点击带应用的消息打开应用详情，长按删除。
 */
public class SystemNoticeActivity extends BaseActivity {

    private ListView listView;
    private TextView emptyView;
    private NoticeAdapter adapter;

    /**
     * The adapter reads this list directly rather than keeping a copy, so every change here must
     * be followed by notifyDataSetChanged, as loadPage and deleteNotice do.
     */
    private List<VelteraApi.SystemMessage> notices = new ArrayList<VelteraApi.SystemMessage>();
    /**
     * Highest page applied so far; 0 means nothing has been applied since the last onResume, which
     * also keeps the scroll listener from paging.
     */
    private int currentPage = 0;
    /**
     * Total page count taken from the last applied response; paging stops once currentPage reaches
     * it.
     */
    private int pageCount = 1;
    /**
     * True while a page request is running; loadPage sets it and both callbacks clear it, so
     * scrolling cannot start a second request in the meantime.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_notice);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.lv_notices);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        adapter = new NoticeAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < notices.size()) {
                    VelteraApi.SystemMessage notice = notices.get(position);
                    // Only messages with a positive appId link to an app; a tap on any other
                    // message does nothing.
                    if (notice.appId > 0) {
                        Intent intent = new Intent(SystemNoticeActivity.this, AppDetailActivity.class);
                        // The id is sent as a String extra under app_id, the same way
                        // AppDetailActivityTest starts the detail screen.
                        intent.putExtra("app_id", String.valueOf(notice.appId));
                        startActivity(intent);
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < notices.size()) {
                    confirmDelete(notices.get(position));
                }
                // Returning true consumes the long press even for an out-of-range position, so the
                // item click listener does not also fire.
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No paging while a request runs, before the first page has been applied
                // (currentPage 0), or after the last page; for example currentPage 3 with
                // pageCount 3 stops here.
                if (loading || currentPage == 0 || currentPage >= pageCount) {
                    return;
                }
                // True when the last row is on screen: with 20 rows, first visible 14 and 6
                // visible gives 20 >= 20, which requests page currentPage + 1.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadPage(currentPage + 1);
                }
            }
        });
    }

    /** Reloads from page 1 each time the screen comes back. */
    @Override
    protected void onResume() {
        super.onResume();
        // Resetting to 0 lets the page-1 response pass the page <= currentPage check in loadPage,
        // so it replaces the list instead of being dropped.
        currentPage = 0;
        loadPage(1);
    }

    private String apiKey() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        // A missing key reads as an empty string, which loadPage treats as not logged in.
        return prefs.getString("api_key", "");
    }

    private void loadPage(final int targetPage) {
        String apiKey = apiKey();
        // Without a key the screen shows the login toast and closes instead of calling the server.
        if (apiKey.length() == 0) {
            Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loading = true;
        VelteraApi.loadSystemMessages(apiKey, targetPage, new VelteraApi.SystemMessageCallback() {
            @Override
            public void onLoaded(final List<VelteraApi.SystemMessage> items, int total,
                                 final int page, final int totalPages) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the stale check, so even a dropped response lets the
                        // scroll listener request more.
                        loading = false;
                        // Drops a response for a page already applied: if page 2 arrives twice,
                        // the second has page 2 <= currentPage 2 and changes nothing.
                        if (page <= currentPage) {
                            return;
                        }
                        currentPage = page;
                        pageCount = totalPages;
                        // Page 1 replaces the whole list; every later page is appended after it.
                        if (page == 1) {
                            notices.clear();
                        }
                        notices.addAll(items);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                });
            }

            @Override
            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        String text = getString(R.string.system_notice_load_failed_prefix) + ": " + error;
                        // With nothing listed, the error takes the place of the empty text; when
                        // rows are already shown they stay, and the error only appears as a toast.
                        if (notices.size() == 0) {
                            emptyView.setText(text);
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(SystemNoticeActivity.this, text, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void confirmDelete(final VelteraApi.SystemMessage notice) {
        // Cancel has no listener, so cancelling only closes the dialog; only the positive button
        // goes on to deleteNotice.
        new AlertDialog.Builder(wrapWithTheme(this))
                .setMessage(R.string.system_notice_delete_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteNotice(notice);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteNotice(final VelteraApi.SystemMessage notice) {
        // The row is removed only after the server confirms; on error the list stays as it was and
        // the reason is shown in a toast.
        VelteraApi.deleteSystemMessage(apiKey(), notice.id, new VelteraApi.SystemDeleteCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the same message object that the long press handed to
                        // confirmDelete.
                        notices.remove(notice);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                        // The success toast reuses the download_manager_deleted string resource.
                        Toast.makeText(SystemNoticeActivity.this, R.string.download_manager_deleted, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SystemNoticeActivity.this,
                                getString(R.string.delete_failed_prefix) + ": " + error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Called after every list change; it also replaces any error text that onError left in
     * emptyView.
     */
    private void updateEmptyState() {
        if (notices.size() == 0) {
            emptyView.setText(R.string.system_notice_empty);
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds no data of its own: getCount, getItem and getView read the activity's notices list at
     * the time of each call.
     */
    private class NoticeAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public NoticeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int position) {
            return notices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are only positions, so they shift when an earlier row is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; a recycled row reuses
            // the ViewHolder kept in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_system_notice, parent, false);
                // Scaling runs only at inflation, so a recycled row is not passed to scaleViewTree
                // a second time.
                DeviceUtil.scaleViewTree(convertView, DeviceUtil.getScaleFactor(SystemNoticeActivity.this));
                holder = new ViewHolder();
                holder.time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.unread = (TextView) convertView.findViewById(R.id.tv_unread);
                holder.content = (TextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            VelteraApi.SystemMessage notice = notices.get(position);
            // A null time or content is shown as an empty string, which also clears leftover text
            // from a recycled row.
            holder.time.setText(notice.createdAt != null ? notice.createdAt : "");
            // Both states set the visibility explicitly, because a recycled row may still carry
            // the other state.
            holder.unread.setVisibility(notice.isRead ? View.GONE : View.VISIBLE);
            holder.content.setText(notice.content != null ? notice.content : "");
            return convertView;
        }

        private class ViewHolder {
            TextView time;
            TextView unread;
            TextView content;
        }
    }
}
