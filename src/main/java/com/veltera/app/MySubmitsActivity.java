/*
 * Shows the signed-in user's app submissions with their review status. loadSubmissions reads a
 * stored key, fetches the first page on a worker thread, parses and sorts the items, and posts
 * them through handler. Only handler changes the shared submissions list, always on the main
 * thread, after which SubmitAdapter redraws. Tapping a row opens the app detail screen for a
 * published item, or shows a toast for a rejected or other one. onCreate must wire the list and
 * adapter before loadSubmissions runs, since handler touches both.
 */
package com.veltera.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.HttpUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySubmitsActivity extends BaseActivity {

    private ListView listView;
    private TextView emptyView;
    private SubmitAdapter adapter;
    /**
     * The same instance is handed to SubmitAdapter, so clearing and refilling it in handler
     * changes what the list shows.
     */
    private List<Submit> submissions = new ArrayList<Submit>();

    /**
     * Created on the main thread when the activity is constructed, so its messages run there. what
     * 0 carries an error string for a toast, what 1 carries the parsed and sorted list, and any
     * other code is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String errorMsg = (String) msg.obj;
                    Toast.makeText(MySubmitsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    break;

                case 1:
                    List<Submit> items = (List<Submit>) msg.obj;
                    // Replacing rather than appending means a reload never duplicates rows.
                    submissions.clear();
                    submissions.addAll(items);
                    adapter.notifyDataSetChanged();
                    
                    // An empty result swaps the list for the empty-state text, and any rows bring
                    // the list back.
                    if (submissions.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Without a stored api_key the screen closes. Otherwise a worker thread requests page 1 only.
     * It reports through handler with what 0 on a non-200 code or any exception, or with what 1
     * and the items.
     */
    private void loadSubmissions() {
        final String apiKey = getSharedPreferences("user_prefs", MODE_PRIVATE)
            .getString("api_key", "");

        // A missing key defaults to empty, so absent and blank keys both end here.
        if (apiKey.length() == 0) {
            Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The key is URL-encoded as UTF-8 so reserved characters survive in the query
                    // string.
                    String url = "http://app-catalog.example/api/submissions.php"
                            + "?api_key=" + URLEncoder.encode(apiKey, "UTF-8")
                            + "&page=1";
                    String json = HttpUtil.get(url);
                    JSONObject obj = new JSONObject(json);
                    int code = obj.optInt("code");
                    
                    if (code != 200) {
                        // Uses the server's msg when present, else the local fetch-failed text.
                        String msg = obj.optString("msg", getString(R.string.fetch_data_failed));
                        Message m = handler.obtainMessage(0, msg);
                        handler.sendMessage(m);
                        return;
                    }

                    // getJSONObject and getJSONArray throw when data or list is missing, which
                    // lands in the catch and shows the network-error text.
                    JSONObject data = obj.getJSONObject("data");
                    JSONArray list = data.getJSONArray("list");

                    List<Submit> items = new ArrayList<Submit>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        Submit s = new Submit();
                        s.setStatus(item.optString("status", "pending"));
                        s.setRejectReason(item.optString("reject_reason", ""));
                        s.setTitle(item.optString("title", getString(R.string.unknown)));
                        s.setSystem(item.optString("system", ""));
                        s.setSize(item.optString("size", ""));
                        s.setArch(item.optString("arch", ""));
                        // A missing id becomes the string "0", which a published item would then
                        // pass on as app_id.
                        s.setId(String.valueOf(item.optInt("id", 0)));
                        s.setFolder(item.optString("folder", ""));
                        s.setSubmitter(item.optString("submitter", ""));
                        items.add(s);
                    }

                    // Pending submissions are listed first
                    Collections.sort(items, new Comparator<Submit>() {
                        @Override
                        public int compare(Submit o1, Submit o2) {
                            // Collections.sort is stable, so pending items move to the front while
                            // each group keeps the server's order. Only an exact "pending" status
                            // counts here.
                            boolean pending1 = o1.isPending();
                            boolean pending2 = o2.isPending();
                            if (pending1 && !pending2) return -1;
                            if (!pending1 && pending2) return 1;
                            return 0;
                        }
                    });

                    Message m = handler.obtainMessage(1, items);
                    handler.sendMessage(m);

                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = getString(R.string.network_error) + ": " + e.getMessage();
                    Message m = handler.obtainMessage(0, msg);
                    handler.sendMessage(m);
                }
            }
        }).start();
    }

    /**
     * Views and the adapter must exist before loadSubmissions, because a fast reply reaches
     * handler, which uses adapter, emptyView and listView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_submits);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.lv_submits);
        listView.setScrollingCacheEnabled(false);
        emptyView = (TextView) findViewById(R.id.tv_empty);

        adapter = new SubmitAdapter(this, submissions);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // position indexes submissions directly, which matches the rows because the
                // adapter shows that same list in order.
                Submit submit = submissions.get(position);
                if (submit.isPublished()) {
                    Intent intent = new Intent(MySubmitsActivity.this, AppDetailActivity.class);
                    intent.putExtra("app_id", submit.getId());
                    startActivity(intent);
                } else if (submit.isRejected()) {
                    String reason = submit.getRejectReason();
                    String message = getString(R.string.submit_click_rejected);
                    if (reason != null && reason.length() > 0) {
                        message = message + "\n" + reason;
                    }
                    Toast.makeText(MySubmitsActivity.this, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MySubmitsActivity.this, R.string.submit_click_pending, Toast.LENGTH_SHORT).show();
                }
            }
        });

        loadSubmissions();
    }

    /**
     * Plain record for one submission. pending is cached from status inside setStatus, so status
     * must be set through setStatus to keep the two in step.
     */
    private static class Submit {
        private String status = "pending";
        private String rejectReason = "";
        private String title;
        private String system;
        private String size;
        private String arch;
        private String id;
        private String folder;
        private String submitter;
        private boolean pending;

        public void setStatus(String status) {
            // Null or empty becomes "pending". pending is true only for that exact string, while
            // getStatusText and getStatusColor treat every status other than "rejected" and
            // "publish" as pending. For example, "reviewing" shows the pending text and color but
            // sorts after real pending items.
            this.status = status == null || status.length() == 0 ? "pending" : status;
            this.pending = "pending".equals(this.status);
        }

        public boolean isPending() {
            return this.pending;
        }

        public void setRejectReason(String rejectReason) {
            this.rejectReason = rejectReason == null ? "" : rejectReason;
        }

        public boolean isRejected() {
            return "rejected".equals(this.status);
        }

        public boolean isPublished() {
            return "publish".equals(this.status);
        }

        public String getRejectReason() {
            return rejectReason;
        }

        public String getStatusText(Context context) {
            if ("rejected".equals(status)) {
                return context.getString(R.string.submit_status_rejected);
            } else if ("publish".equals(status)) {
                return context.getString(R.string.submit_status_approved);
            } else {
                return context.getString(R.string.submit_status_pending);
            }
        }

        /**
         * Returns a fully opaque ARGB color int for the status label, using the same three-way
         * split as getStatusText.
         */
        public int getStatusColor() {
            if ("rejected".equals(status)) {
                return 0xffe53935;
            } else if ("publish".equals(status)) {
                return 0xff4caf50;
            } else {
                return 0xffffa726;
            }
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setSystem(String system) {
            this.system = system;
        }

        public String getSystem() {
            return system;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getSize() {
            return size;
        }

        public void setArch(String arch) {
            this.arch = arch;
        }

        public String getArch() {
            return arch;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }

        public void setSubmitter(String submitter) {
            this.submitter = submitter;
        }
    }

    /**
     * Non-static so it can reach the activity for the scale factor. It reads the list it was
     * given, which is submissions, and reuses row views through ViewHolder.
     */
    private class SubmitAdapter extends BaseAdapter {
        private Context context;
        private List<Submit> items;
        private LayoutInflater inflater;

        public SubmitAdapter(Context context, List<Submit> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Scaling and view lookups happen only when a row is first inflated. Recycled rows
            // carry their ViewHolder in the tag and are not scaled again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_my_submit, parent, false);
                DeviceUtil.scaleViewTree(convertView, DeviceUtil.getScaleFactor(MySubmitsActivity.this));
                holder = new ViewHolder();
                holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Submit submit = items.get(position);
            holder.statusView.setText(submit.getStatusText(context));
            holder.statusView.setTextColor(submit.getStatusColor());
            holder.nameView.setText(submit.getTitle());
            // Joins the non-empty values among system, size and arch with a full-width comma. For
            // example, system "Android 10", size "12MB" and an empty arch give "Android 10，12MB",
            // and all empty gives blank text.
            StringBuilder desc = new StringBuilder();
            if (submit.getSystem() != null && submit.getSystem().length() > 0) {
                desc.append(submit.getSystem());
            }
            if (submit.getSize() != null && submit.getSize().length() > 0) {
                if (desc.length() > 0) desc.append("，");
                desc.append(submit.getSize());
            }
            if (submit.getArch() != null && submit.getArch().length() > 0) {
                if (desc.length() > 0) desc.append("，");
                desc.append(submit.getArch());
            }
            holder.descView.setText(desc.toString());

            return convertView;
        }

        private class ViewHolder {
            TextView statusView;
            TextView nameView;
            TextView descView;
        }
    }
}
