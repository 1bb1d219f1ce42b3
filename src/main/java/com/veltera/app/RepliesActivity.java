/*
 * Shows the signed-in user's replies as a paged list. Page 1 loads on create and on every resume,
 * and later pages are appended as the list scrolls to its end. The fields currentPage, pageCount,
 * loading and refreshing are shared by refresh, loadPage, the scroll listener and the network
 * callbacks. The callbacks change them only inside runOnUiThread. The inner adapter reads the
 * replies list directly, so each change to that list is followed by notifyDataSetChanged and
 * updateEmptyState. Tapping a row opens the app it points to. Long-pressing a row either asks to
 * delete the user's own reply or opens the sender's profile.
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

public class RepliesActivity extends BaseActivity {

    private ListView listView;
    private TextView emptyView;
    private RepliesAdapter adapter;

    /**
     * Backing list for the adapter, changed only on the UI thread: a page 1 response replaces its
     * contents and later pages append to it.
     */
    private List<VelteraApi.Reply> replies = new ArrayList<VelteraApi.Reply>();
    /**
     * Number of the last page applied to the list; 0 means nothing has been applied since the last
     * refresh, which the stale-page test in the load callback depends on.
     */
    private int currentPage = 0;
    /**
     * Total pages reported by the last applied response; the scroll listener stops asking for more
     * once currentPage reaches this value.
     */
    private int pageCount = 1;
    /**
     * Set synchronously by loadPage and cleared by either callback, so repeated onScroll calls
     * cannot start a second request while one is pending.
     */
    private boolean loading = false;
    /**
     * Blocks overlapping refreshes until a response or error arrives.
     */
    private boolean refreshing = false;

    @Override
    protected void onResume() {
        super.onResume();
        // On first start onCreate has already called refresh, so this call returns early while
        // that request is still pending.
        refresh();
    }

    private void refresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        // Resetting to 0 before requesting page 1 lets the callback accept page 1 and drop any
        // later page that was requested before the refresh.
        currentPage = 0;
        loadPage(1);
    }

    private void loadPage(final int targetPage) {
        loading = true;
        final SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        final String apiKey = prefs.getString("api_key", "");
        // With no stored key nothing can be requested, so both flags are cleared and the screen
        // closes instead.
        if (apiKey.length() == 0) {
            loading = false;
            refreshing = false;
            Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        VelteraApi.loadReplies(targetPage, apiKey, new VelteraApi.ReplyListCallback() {
            @Override
            public void onLoaded(final List<VelteraApi.Reply> items, final int page,
                                 final int totalPages, final int unread) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        refreshing = false;
                        // ignore pages that are not newer than what is already shown, and a later
                        // page that was in flight when a refresh reset the list to page 1
                        if (page <= currentPage || (currentPage == 0 && page != 1)) {
                            return;
                        }
                        // Example: after a refresh currentPage is 0, so a page 3 response that
                        // arrives first is dropped. Page 1 then sets currentPage to 1, and a
                        // duplicate page 1 arriving afterwards fails page <= currentPage.
                        currentPage = page;
                        pageCount = totalPages;
                        // Page 1 clears the list first, so a refresh replaces the old rows instead
                        // of appending to them.
                        if (page == 1) {
                            replies.clear();
                        }
                        replies.addAll(items);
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
                        refreshing = false;
                        // With nothing on screen the error is shown in the empty view; otherwise
                        // the existing rows stay visible and a toast reports the error.
                        if (replies.size() == 0) {
                            emptyView.setText(getString(R.string.replies_load_failed_prefix) + ": " + error);
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(RepliesActivity.this,
                                    getString(R.string.replies_load_failed_prefix) + ": " + error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void openProfile(VelteraApi.Reply reply) {
        Intent intent = new Intent(this, ProfileActivity.class);
        // Passes the sender's id, nickname and avatar to the profile screen under these keys.
        intent.putExtra("user_id", reply.senderId);
        intent.putExtra("nickname", reply.senderNickname);
        intent.putExtra("avatar", reply.senderAvatar);
        startActivity(intent);
    }

    private void confirmDelete(final VelteraApi.Reply reply) {
        // The delete runs only from the OK button; Cancel has a null listener, so it just closes
        // the dialog.
        new AlertDialog.Builder(wrapWithTheme(this))
                .setMessage(R.string.replies_delete_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteReply(reply);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteReply(final VelteraApi.Reply reply) {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        String apiKey = prefs.getString("api_key", "");
        VelteraApi.deleteReply(reply.id, apiKey, new VelteraApi.ReplyDeleteCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The entry leaves the local list only after the server reports success,
                        // so no reload is needed to reflect the delete.
                        replies.remove(reply);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                        Toast.makeText(RepliesActivity.this, R.string.download_manager_deleted, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RepliesActivity.this,
                                getString(R.string.delete_failed_prefix) + ": " + error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Switches between the list and the empty message; called after every change to replies.
     */
    private void updateEmptyState() {
        if (replies.size() == 0) {
            emptyView.setText(R.string.replies_empty);
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replies);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.lv_replies);
        listView.setScrollingCacheEnabled(false);
        emptyView = (TextView) findViewById(R.id.tv_empty);

        adapter = new RepliesAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions that fall inside the current replies list are handled.
                if (position >= 0 && position < replies.size()) {
                    VelteraApi.Reply reply = replies.get(position);
                    // An appId of 0 or less means the reply has no linked app, so the tap does
                    // nothing; the id is passed as a string extra.
                    if (reply.appId > 0) {
                        Intent intent = new Intent(RepliesActivity.this, AppDetailActivity.class);
                        intent.putExtra("app_id", String.valueOf(reply.appId));
                        startActivity(intent);
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < replies.size()) {
                    VelteraApi.Reply reply = replies.get(position);
                    SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
                    // The stored id defaults to 0 and senderId must be positive, so a missing
                    // stored id never matches and no reply with sender 0 is offered for deletion.
                    int myUserId = prefs.getInt("user_id", 0);
                    if (reply.senderId > 0 && reply.senderId == myUserId) {
                        confirmDelete(reply);
                    } else {
                        openProfile(reply);
                    }
                }
                // Returning true consumes the long press, so the normal click handler does not
                // also run.
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No request is made while one is pending or once the last reported page has been
                // applied.
                if (loading || currentPage >= pageCount) {
                    return;
                }
                // Fires when the last row is visible. Example: with 20 items, firstVisibleItem 12
                // and 8 rows visible, 12 + 8 >= 20, so currentPage + 1 is requested.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadPage(currentPage + 1);
                }
            }
        });

        refresh();
    }

    /**
     * Reads the activity's replies list directly instead of keeping its own copy, so its count
     * always matches the list the callbacks change.
     */
    private class RepliesAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        public RepliesAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public Object getItem(int position) {
            return replies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id, so ids shift when a reply is removed above a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflating and scaling happen only for new rows; recycled rows reuse their holder, so
            // scaling is never applied to the same view twice.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_reply, parent, false);
                float scale = DeviceUtil.getScaleFactor(RepliesActivity.this);
                DeviceUtil.scaleViewTree(convertView, scale);
                holder = new ViewHolder();
                holder.avatar = (AvatarView) convertView.findViewById(R.id.iv_avatar);
                holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
                holder.time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.app = (TextView) convertView.findViewById(R.id.tv_app);
                holder.content = (TextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            VelteraApi.Reply reply = replies.get(position);
            // An empty or null nickname falls back to the generic unknown label.
            holder.nickname.setText(reply.senderNickname != null && reply.senderNickname.length() > 0
                    ? reply.senderNickname : getString(R.string.unknown));
            holder.time.setText(reply.createdAt != null ? reply.createdAt : "");
            if (reply.appTitle != null && reply.appTitle.length() > 0) {
                holder.app.setText(reply.appTitle);
            } else {
                // With no title, the app number is shown as "#" followed by the id; with no app at
                // all the field is cleared, so a recycled row keeps no stale value.
                holder.app.setText(reply.appId > 0 ? "#" + reply.appId : "");
            }
            // commentText is shown when present; otherwise the row falls back to content.
            String content = reply.commentText != null && reply.commentText.length() > 0
                    ? reply.commentText : reply.content;
            holder.content.setText(content != null ? content : "");

            // A non-empty avatar URL is bound through the reply's senderFrame. Otherwise the
            // default drawable is set, which also clears an image left over from a recycled row.
            if (reply.senderAvatar != null && reply.senderAvatar.length() > 0) {
                reply.senderFrame.bindTo(holder.avatar, reply.senderAvatar);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_avatar);
            }

            return convertView;
        }

        private class ViewHolder {
            AvatarView avatar;
            TextView nickname;
            TextView time;
            TextView app;
            TextView content;
        }
    }
}
