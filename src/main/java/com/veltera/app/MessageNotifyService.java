/*
 * Polls the server's conversation list in the background and posts a single notification when a
 * conversation's last message has changed since the previous poll and was not sent by the current
 * user. onCreate starts a worker thread that rereads the enable flag and interval each cycle,
 * calls poll and then checkMessages, and waits on the service's own monitor. Clearing running and
 * calling notifyAll on that monitor ends the loop. checkMessages diffs the fetched list against a
 * conv_id to last-message JSON snapshot in user_prefs, rewrites it, and passes the first
 * qualifying conversation to showNotification. saveSnapshot lets callers record one conversation's
 * message so the next poll sees no change for it.
 */
package com.veltera.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.veltera.app.util.NotificationChannelHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lightweight polling service for message notifications.
 *
 * Detects NEW conversations/messages by diffing against a stored
 * snapshot of the last known last_message per conv_id.
 *
 * Flow:
 *   1. Fetch page 1 from the API and get data.list[] (each item has
 *      conv_id, last_message, peer_name, avatar, peer_id).
 *   2. Build the current state map {conv_id -> last_message}.
 *   3. Compare against stored snapshot (SharedPreferences key
 *      "notify_snapshot" = JSON object { "8": "msg", "9": "..." }).
 *   4. First run (snapshot empty): save snapshot silently, NO notify.
 *   5. Diff found: pick first item whose last_message changed (or is
 *      absent / new) and was not sent by me -> notify with that conv's
 *      peer_name & last msg. Save new snapshot.
 */
public class MessageNotifyService extends Service {

    private Thread workerThread;
    /**
     * Volatile because it is written on the main thread (onDestroy) and by the worker itself, and
     * read by the worker.
     */
    private volatile boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.veltera.app.util.NotificationChannelHelper.createNotificationChannels(this);
        running = true;
        workerThread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    // The 120 s default still applies when reading the preferences throws before
                    // the interval is computed.
                    long sleepMs = 120000L;
                    try {
                        SharedPreferences prefs = getSharedPreferences(
                                "user_prefs", Context.MODE_PRIVATE);
                        // Checked on every cycle, so turning the setting off stops the service
                        // within one interval. The return skips the wait.
                        boolean enabled = prefs.getBoolean("notify_messages", false);
                        if (!enabled) {
                            running = false;
                            synchronized (MessageNotifyService.this) {
                                MessageNotifyService.this.notifyAll();
                            }
                            stopSelf();
                            return;
                        }
                        int sec = prefs.getInt("notify_interval_sec", 120);
                        // Clamped to 10 through 3600 seconds: a stored 5 becomes 10 s (10,000 ms),
                        // and 7200 becomes 3600 s (3,600,000 ms).
                        if (sec < 10) sec = 10;
                        if (sec > 3600) sec = 3600;
                        sleepMs = sec * 1000L;
                        poll();
                    } catch (Throwable t) {
                        Log.e("MsgNotify", "poll error", t);
                    }
                    synchronized (MessageNotifyService.this) {
                        try {
                            // wait rather than sleep lets onDestroy's notifyAll on this same
                            // monitor end the pause early, after which running is false and the
                            // loop exits. Calling wait requires holding the monitor, hence the
                            // synchronized block.
                            MessageNotifyService.this.wait(sleepMs);
                        } catch (InterruptedException e) {
                            // An interrupt ends the worker for good.
                            return;
                        }
                    }
                }
            }
        });
        workerThread.start();
    }

    @Override
    public void onDestroy() {
        // running is cleared before notifyAll, so the woken worker sees false at the loop test.
        running = false;
        synchronized (this) {
            notifyAll();
        }
        super.onDestroy();
    }

    /**
     * Logs and swallows the IOException or JSONException from checkMessages.
     */
    private void poll() {
        try {
            checkMessages();
        } catch (Throwable t) {
            Log.e("MsgNotify", "poll error", t);
        }
    }

    /**
     * Tapping the notification opens MessageDetailActivity for that conversation. convId serves as
     * both the notification id and the PendingIntent request code, so each conversation owns one
     * notification that later messages replace and that cancelNotification can remove.
     */
    private void showNotification(int convId, int peerId, String peerName,
                                  String lastMessage, String avatar) {
        String ticker;
        try {
            String title = getString(R.string.notify_new_message);
            // With title T and peer name P the ticker is "T: P"; a null or empty name leaves just
            // T.
            ticker = peerName != null && peerName.length() > 0 ? title + ": " + peerName : title;
        } catch (Exception e) {
            Log.e("MsgNotify", "notify fail", e);
            return;
        }
        // Legacy Notification constructor and setLatestEventInfo are invoked reflectively, with
        // Notification.Builder where setLatestEventInfo is gone
        Notification notification;
        try {
            // If the reflective constructor is unavailable, the method returns and nothing is
            // shown.
            notification = Notification.class
                    .getConstructor(int.class, CharSequence.class, long.class)
                    .newInstance(android.R.drawable.stat_notify_chat, ticker, System.currentTimeMillis());
        } catch (Exception e) {
            return;
        }
        PendingIntent pendingIntent;
        try {
            Intent intent = new Intent(this, MessageDetailActivity.class);
            intent.putExtra("conv_id", convId);
            intent.putExtra("peer_id", peerId);
            intent.putExtra("peer_name", peerName);
            intent.putExtra("peer_avatar", avatar);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Because the request code is per conversation and FLAG_UPDATE_CURRENT is set, a new
            // message for the same conversation replaces the extras of the existing intent, while
            // other conversations keep their own intents.
            pendingIntent = PendingIntent.getActivity(this, convId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            Log.e("MsgNotify", "notify fail", e);
            return;
        }
        // An empty name or message falls back to the generic new-message string, so neither line
        // is ever blank.
        CharSequence contentTitle = peerName == null || peerName.length() <= 0
                ? getString(R.string.notify_new_message) : peerName;
        CharSequence contentText = lastMessage == null || lastMessage.length() <= 0
                ? getString(R.string.notify_new_message) : lastMessage;
        try {
            Notification.class
                    .getMethod("setLatestEventInfo", Context.class, CharSequence.class,
                            CharSequence.class, PendingIntent.class)
                    .invoke(notification, this, contentTitle, contentText, pendingIntent);
        } catch (Exception e) {
            // Android 6.0 dropped setLatestEventInfo and later versions refuse it to apps; the
            // builder sets the same icon, ticker, title, text and intent
            notification = new Notification.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setTicker(ticker)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        try {
            // Auto-cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Uses the "messages" channel that createNotificationChannels registers in onCreate.
            NotificationChannelHelper.setNotificationChannelId(notification, "messages");
            NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(convId, notification);
        } catch (Exception e) {
            Log.e("MsgNotify", "notify fail", e);
        }
    }

    /**
     * Cancel the notification for a conversation id.
     */
    public static void cancelNotification(Context ctx, int convId) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(convId);
        } catch (Exception e) {
            // ignore
        }
    }

    // ------------------------------------------------------------------
    //  Snapshot helpers (SharedPreferences key "notify_snapshot")
    // ------------------------------------------------------------------

    /**
     * Save last_message snapshot for a given conv_id into the
     * SharedPreferences JSON object (uses commit()).
     */
    public static void saveSnapshot(Context ctx, int convId, String lastMessage) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(
                    "user_prefs", Context.MODE_PRIVATE);
            HashMap<String, String> map = new HashMap<String, String>();
            String raw = prefs.getString("notify_snapshot", "");
            // Without a snapshot the service's first run has not happened yet; creating one here
            // would make that run notify old messages instead of staying silent.
            if (raw == null || raw.length() == 0) return;
            try {
                JSONObject obj = new JSONObject(raw);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    map.put(k, obj.optString(k, ""));
                }
            } catch (Exception e) {
                // ignore
            }
            // Truncating to 200 characters matches checkMessages, so a long message stored here
            // compares equal to the truncated text on the next poll.
            map.put(String.valueOf(convId),
                    lastMessage == null ? "" : truncate(lastMessage, 200));

            StringBuilder sb = new StringBuilder();
            sb.append("{");
            boolean first = true;
            for (String k : map.keySet()) {
                String v = map.get(k);
                if (v == null) v = "";
                // Backslashes are escaped before quotes so the backslashes added for quotes are
                // not doubled: a"b becomes a\"b.
                v = v.replace("\\", "\\\\").replace("\"", "\\\"");
                String entry = "\"" + k + "\":\"" + v + "\"";
                if (!first) {
                    sb.append(",");
                }
                sb.append(entry);
                first = false;
            }
            sb.append("}");
            // commit writes synchronously on the caller's thread.
            prefs.edit().putString("notify_snapshot", sb.toString()).commit();
        } catch (Throwable e) {
            // prefs commit failure -> ignore
        }
    }

    /**
     * 判断会话最后一条消息是否是"我"发出的（sender_id == me_id）。
     * 调用 messages.php?action=detail 取最后一页中最新一条消息，
     * 兼容服务端两种字段名 messages / list。
     * 任何异常（网络/解析）均返回 false（按"不是我"处理，不阻断通知）。
     */
    private boolean isLastMessageFromMe(int convId, String apiKey) {
        try {
            String detailUrl = "http://app-server.example/api/messages.php?action=detail"
                    + "&conv_id=" + convId
                    + "&api_key=" + java.net.URLEncoder.encode(apiKey, "UTF-8") + "&page=";
            JSONObject data;
            int page = 1;
            while (true) {
                String detailJson = com.veltera.app.util.HttpUtil.get(detailUrl + page);
                JSONObject root = new JSONObject(detailJson);
                if (root.optInt("code") != 200) return false;
                data = root.optJSONObject("data");
                if (data == null) return false;
                // Pages run oldest to newest, so the latest message is on the last page.
                int pages = data.optInt("pages", 1);
                if (page >= pages) break;
                page = pages;
            }
            int meId = data.optInt("me_id", 0);
            JSONArray messages = data.optJSONArray("messages");
            if (messages == null) messages = data.optJSONArray("list");
            if (messages == null || messages.length() == 0) return false;
            // 取 id 最大（最新）的一条
            JSONObject latest = messages.getJSONObject(0);
            long maxId = latest.optLong("id", 0);
            for (int i = 1; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                long mid = m.optLong("id", 0);
                if (mid > maxId) {
                    maxId = mid;
                    latest = m;
                }
            }
            // 服务端已返回 is_me 则直接用
            int isMe = latest.optInt("is_me", -1);
            if (isMe == 1) return true;
            if (isMe == 0) return false;
            int senderId = latest.optInt("sender_id", 0);
            // is_me 缺失时，用 me_id 比对 sender_id；
            // me_id 为 0 或 sender_id 为 0 时改为与 peer 的 id 比对。
            if (meId != 0 && senderId != 0) return senderId == meId;
            JSONObject peer = data.optJSONObject("peer");
            int peerId = peer != null ? peer.optInt("id", 0) : 0;
            if (peerId == 0 || senderId == 0) return false;
            // Fallback rule: the sender is "me" when it is not the peer. If either id is 0, the
            // answer is false, so the notification still goes out.
            return senderId != peerId;
        } catch (Throwable e) {
            // 失败 -> 按"不是我"处理
            return false;
        }
    }

    /**
     * Returns "" for null and otherwise at most the first max characters, so a 250-character text
     * keeps its first 200.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max);
    }

    /**
     * Needs a stored api_key. Without one, the loop is stopped and the service stops itself.
     */
    private void checkMessages() throws IOException, JSONException {
        SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        String apiKey = prefs.getString("api_key", "");
        if (apiKey.length() == 0) {
            running = false;
            synchronized (this) { notifyAll(); }
            stopSelf();
            return;
        }

        String urlStr = "http://app-server.example/api/messages.php?action=list&page=1"
                + "&api_key=" + java.net.URLEncoder.encode(apiKey, "UTF-8");

        String json = com.veltera.app.util.HttpUtil.get(urlStr);
        JSONObject root = new JSONObject(json);
        // A non-200 code returns before the snapshot is touched, so the next poll diffs against
        // the same stored state.
        if (root.optInt("code") != 200) return;
        // A missing data or list throws JSONException, which poll logs.
        JSONObject data = root.getJSONObject("data");
        JSONArray items = data.getJSONArray("list");

        // 1) Load stored snapshot
        HashMap<Integer, String> prevStates = new HashMap<Integer, String>();
        boolean firstRun = true;
        String snapJson = prefs.getString("notify_snapshot", "");
        // An empty snapshot, or one that fails to parse, counts as a first run: the snapshot is
        // rebuilt and no notification is posted.
        if (snapJson != null && snapJson.length() > 0) {
            firstRun = false;
            try {
                JSONObject snapObj = new JSONObject(snapJson);
                Iterator<String> keys = snapObj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    try {
                        // Non-numeric keys are skipped rather than failing the whole snapshot.
                        prevStates.put(Integer.parseInt(k), snapObj.optString(k, ""));
                    } catch (Exception e) {
                        // skip malformed key
                    }
                }
            } catch (Exception e) {
                firstRun = true;
            }
        }

        // 2) Build current state map
        HashMap<Integer, String> currentStates = new HashMap<Integer, String>();
        int firstNewConvId = 0;
        int firstNewPeerId = 0;
        String firstNewPeerName = "";
        String firstNewLastMessage = "";
        String firstNewAvatar = "";
        boolean found = false;

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Falls back from conv_id to id and then to 0.
            int convId = item.optInt("conv_id", item.optInt("id", 0));
            String lastMsg = item.optString("last_msg", item.optString("last_message", ""));
            // optString turns a JSON null into the text "null", which is normalised to empty here.
            if ("null".equals(lastMsg)) lastMsg = "";
            lastMsg = truncate(lastMsg, 200);
            currentStates.put(convId, lastMsg);

            // Every item is still recorded in currentStates after a match or on a first run, so
            // the saved snapshot covers the whole page.
            if (found || firstRun) {
                continue;
            }
            String prev = prevStates.get(convId);
            // An item counts as changed when it has no previous entry or different text. An empty
            // last message never triggers a notification.
            boolean changed = (prev == null) || !prev.equals(lastMsg);
            if (changed && lastMsg.length() > 0) {
                // 跳过"我自己发出"的消息，不弹通知
                if (isLastMessageFromMe(convId, apiKey)) {
                    continue;
                }
                found = true;
                firstNewConvId = convId;
                firstNewPeerId = item.optInt("peer_id", 0);
                firstNewPeerName = item.optString("nickname", item.optString("peer_name", ""));
                firstNewAvatar = item.optString("avatar", item.optString("peer_avatar", ""));
                firstNewLastMessage = lastMsg;
            }
        }

        // 3) Save new snapshot
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        boolean firstEntry = true;
        for (Integer k : currentStates.keySet()) {
            String v = currentStates.get(k);
            if (v == null) v = "";
            v = v.replace("\\", "\\\\").replace("\"", "\\\"");
            String entry = "\"" + k + "\":\"" + v + "\"";
            if (!firstEntry) {
                sb.append(",");
            }
            sb.append(entry);
            firstEntry = false;
        }
        sb.append("}");
        // The snapshot is saved before notifying, so a failure while showing the notification does
        // not cause the same change to be reported again.
        prefs.edit().putString("notify_snapshot", sb.toString()).commit();

        // 4) Notify only if found a changed conv AND not first run
        if (found) {
            showNotification(firstNewConvId, firstNewPeerId, firstNewPeerName,
                    firstNewLastMessage, firstNewAvatar);
        }
    }
}
