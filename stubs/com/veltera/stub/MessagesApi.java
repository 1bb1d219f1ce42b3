/*
 * Part of the stand-in server (not the app): private messages, system messages, unread counts
 * and replies. /api/messages.php (list, detail, send, delete_conv, block, unblock, system_list,
 * system_delete) on every host (the app polls it on app-server.example too), /api/unread_count.php
 * and /replies.php.
 *
 * Tables: conversations {id, user1, user2, cleared_<user id>: the last message id that user
 * deleted the conversation at}, private_messages {id, conv_id, sender_id, content, created_at,
 * is_read}, blocks {user_id, peer_id}, system_messages {id, user_id, type, app_id, content, is_read,
 * created_at}. Replies are the rows of the shared comments table (id, app_id, user_id, parent_id,
 * content, created_at, deleted) whose parent is another user's comment; reply_read marks them seen.
 */
package com.veltera.stub;

import static com.veltera.stub.StandInServer.fail;
import static com.veltera.stub.StandInServer.map;
import static com.veltera.stub.StandInServer.now;
import static com.veltera.stub.StandInServer.ok;
import static com.veltera.stub.State.num;
import static com.veltera.stub.State.str;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class MessagesApi {
    static final int LIST_SIZE = 20;
    /** Large, so a test conversation fits on one page (the notifier reads the last page). */
    static final int DETAIL_SIZE = 50;

    static void register(StandInServer s) {
        State st = s.state;
        s.route("/api/messages.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            long me = num(u.get("id"));
            int page = Math.max(1, r.intParam("page", 1));
            switch (r.param("action", "")) {
                case "list": return list(st, me, page);
                case "detail": return detail(st, u, r.intParam("conv_id", 0), page);
                case "send": return send(st, me, r.intParam("peer_id", 0), r.param("content", "").trim());
                case "delete_conv": {
                    Map<String, Object> c = conversation(st, me, r.intParam("conv_id", 0));
                    if (c == null) return fail(404, "会话不存在");
                    List<Map<String, Object>> msgs = st.where("private_messages", "conv_id", c.get("id"));
                    c.put("cleared_" + me, msgs.isEmpty() ? 0 : num(msgs.get(msgs.size() - 1).get("id")));
                    return ok(null);
                }
                case "block":
                case "unblock": {
                    long peer = r.intParam("peer_id", 0);
                    if (st.find("users", "id", peer) == null) return fail(404, "用户不存在");
                    st.table("blocks").removeAll(st.where("blocks", "user_id", me, "peer_id", peer));
                    if ("block".equals(r.param("action"))) st.table("blocks").add(map("user_id", me, "peer_id", peer));
                    return ok(null);
                }
                case "system_list": {
                    List<Map<String, Object>> mine = st.where("system_messages", "user_id", me);
                    mine.sort(Comparator.comparingLong(m -> -num(m.get("id"))));
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> m : slice(mine, page, LIST_SIZE)) {
                        list.add(map("id", m.get("id"), "type", m.get("type"), "app_id", num(m.get("app_id")),
                                "content", m.get("content"), "is_read", num(m.get("is_read")), "created_at", m.get("created_at")));
                        m.put("is_read", 1);
                    }
                    return ok(map("list", list, "total", mine.size(), "page", page, "pages", pages(mine.size(), LIST_SIZE)));
                }
                case "system_delete": {
                    List<Map<String, Object>> m = st.where("system_messages", "id", r.intParam("msg_id", 0), "user_id", me);
                    if (m.isEmpty()) return fail(404, "消息不存在");
                    st.table("system_messages").removeAll(m);
                    return ok(null);
                }
                default:
                    return fail(400, "未知操作");
            }
        });
        s.route("/api/unread_count.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            long me = num(u.get("id"));
            long pm = 0;
            for (Map<String, Object> c : st.table("conversations")) {
                if (peerOf(c, me) != 0) pm += unread(st, c, me);
            }
            long reply = 0;
            for (Map<String, Object> c : replies(st, me)) {
                if (num(c.get("user_id")) != me && num(c.get("reply_read")) == 0) reply++;
            }
            long system = st.where("system_messages", "user_id", me, "is_read", 0).size();
            return ok(map("pm_unread", pm, "reply_unread", reply, "system_unread", system,
                    "total_unread", pm + reply + system));
        });
        s.route("/replies.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            long me = num(u.get("id"));
            if (r.param("delete_id") != null) {
                List<Map<String, Object>> c = st.where("comments", "id", r.intParam("delete_id", 0), "user_id", me);
                if (c.isEmpty()) return fail(403, "只能删除自己的回复");
                st.table("comments").removeAll(c);
                return ok(null);
            }
            int page = Math.max(1, r.intParam("page", 1));
            List<Map<String, Object>> all = replies(st, me);
            long unread = 0;
            for (Map<String, Object> c : all) {
                if (num(c.get("user_id")) != me && num(c.get("reply_read")) == 0) unread++;
            }
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> c : slice(all, page, LIST_SIZE)) {
                Map<String, Object> sender = st.find("users", "id", c.get("user_id"));
                Map<String, Object> parent = st.find("comments", "id", c.get("parent_id"));
                Map<String, Object> app = st.find("apps", "id", c.get("app_id"));
                Map<String, Object> item = user(sender, "sender_id", "sender_nickname", "sender_avatar");
                item.put("id", c.get("id"));
                item.put("related_app_id", num(c.get("app_id")));
                item.put("app_title", app == null ? "" : app.get("title"));
                item.put("comment_text", c.get("content"));
                item.put("content", "回复：" + str(parent.get("content")));
                item.put("created_at", c.get("created_at"));
                list.add(item);
            }
            if (page == 1) {
                for (Map<String, Object> c : all) c.put("reply_read", 1);
            }
            return ok(map("list", list, "page", page, "pages", pages(all.size(), LIST_SIZE), "unread", unread));
        });
    }

    /** Replies to the user's comments and the user's own replies, newest first. */
    static List<Map<String, Object>> replies(State st, long me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : st.table("comments")) {
            if (num(c.get("parent_id")) <= 0 || num(c.get("deleted")) != 0) continue;
            Map<String, Object> parent = st.find("comments", "id", c.get("parent_id"));
            if (parent == null || num(parent.get("user_id")) == num(c.get("user_id"))) continue;
            if (num(parent.get("user_id")) == me || num(c.get("user_id")) == me) out.add(c);
        }
        out.sort(Comparator.comparingLong(c -> -num(c.get("id"))));
        return out;
    }

    static Map<String, Object> list(State st, long me, int page) {
        List<Map<String, Object>> convs = new ArrayList<>();
        for (Map<String, Object> c : st.table("conversations")) {
            if (peerOf(c, me) != 0 && !visible(st, c, me).isEmpty()) convs.add(c);
        }
        convs.sort(Comparator.comparingLong(c -> -lastId(st, c, me)));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : slice(convs, page, LIST_SIZE)) {
            List<Map<String, Object>> msgs = visible(st, c, me);
            Map<String, Object> last = msgs.get(msgs.size() - 1);
            Map<String, Object> item = user(st.find("users", "id", peerOf(c, me)), "peer_id", "nickname", "avatar");
            item.put("conv_id", c.get("id"));
            item.put("last_msg", last.get("content"));
            item.put("last_time", last.get("created_at"));
            item.put("unread", unread(st, c, me));
            list.add(item);
        }
        return ok(map("list", list, "page", page, "pages", pages(convs.size(), LIST_SIZE)));
    }

    static Map<String, Object> detail(State st, Map<String, Object> u, int convId, int page) {
        long me = num(u.get("id"));
        Map<String, Object> c = conversation(st, me, convId);
        if (c == null) return fail(404, "会话不存在");
        long peerId = peerOf(c, me);
        List<Map<String, Object>> msgs = visible(st, c, me);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> m : slice(msgs, page, DETAIL_SIZE)) {
            list.add(map("id", m.get("id"), "sender_id", m.get("sender_id"), "content", m.get("content"),
                    "created_at", m.get("created_at"), "is_me", num(m.get("sender_id")) == me ? 1 : 0));
        }
        // Reading the conversation marks the peer's messages read.
        for (Map<String, Object> m : msgs) {
            if (num(m.get("sender_id")) == peerId) m.put("is_read", 1);
        }
        Map<String, Object> peer = user(st.find("users", "id", peerId), "id", "nickname", "avatar");
        Map<String, Object> myFrame = user(u, "id", "nickname", "avatar");
        return ok(map("me_id", me, "peer", peer, "my_frame", myFrame,
                "is_blocked", !st.where("blocks", "user_id", me, "peer_id", peerId).isEmpty(),
                "messages", list, "page", page, "pages", pages(msgs.size(), DETAIL_SIZE)));
    }

    static Map<String, Object> send(State st, long me, long peerId, String content) {
        if (content.isEmpty()) return fail(400, "内容不能为空");
        if (peerId == me || st.find("users", "id", peerId) == null) return fail(404, "用户不存在");
        if (!st.where("blocks", "user_id", peerId, "peer_id", me).isEmpty()) return fail(403, "对方已将你拉黑");
        if (!st.where("blocks", "user_id", me, "peer_id", peerId).isEmpty()) return fail(403, "你已将对方拉黑");
        Map<String, Object> conv = null;
        for (Map<String, Object> c : st.table("conversations")) {
            if (peerOf(c, me) == peerId) conv = c;
        }
        if (conv == null) conv = st.insert("conversations", map("user1", me, "user2", peerId));
        Map<String, Object> m = st.insert("private_messages", map("conv_id", conv.get("id"), "sender_id", me,
                "content", content, "created_at", now(), "is_read", 0));
        return ok(map("conv_id", conv.get("id"), "id", m.get("id")));
    }

    /** The conversation with that id if the user takes part in it. */
    static Map<String, Object> conversation(State st, long me, int convId) {
        Map<String, Object> c = st.find("conversations", "id", convId);
        return c == null || peerOf(c, me) == 0 ? null : c;
    }

    /** The other participant, or 0 when the user is not one. */
    static long peerOf(Map<String, Object> c, long me) {
        if (num(c.get("user1")) == me) return num(c.get("user2"));
        if (num(c.get("user2")) == me) return num(c.get("user1"));
        return 0;
    }

    /** The conversation's messages after the user's last delete, oldest first. */
    static List<Map<String, Object>> visible(State st, Map<String, Object> c, long me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : st.where("private_messages", "conv_id", c.get("id"))) {
            if (num(m.get("id")) > num(c.get("cleared_" + me))) out.add(m);
        }
        out.sort(Comparator.comparingLong(m -> num(m.get("id"))));
        return out;
    }

    static long lastId(State st, Map<String, Object> c, long me) {
        List<Map<String, Object>> msgs = visible(st, c, me);
        return msgs.isEmpty() ? 0 : num(msgs.get(msgs.size() - 1).get("id"));
    }

    static long unread(State st, Map<String, Object> c, long me) {
        long n = 0;
        for (Map<String, Object> m : visible(st, c, me)) {
            if (num(m.get("sender_id")) != me && num(m.get("is_read")) == 0) n++;
        }
        return n;
    }

    /** A user's public fields (id, nickname, avatar and frame) under the given names. */
    static Map<String, Object> user(Map<String, Object> u, String id, String nickname, String avatar) {
        if (u == null) u = map();
        return map(id, num(u.get("id")), nickname, str(u.get("nickname")), avatar, str(u.get("avatar")),
                "frame", str(u.get("frame")), "frame_w", u.getOrDefault("frame_w", 100),
                "frame_x", u.getOrDefault("frame_x", 0), "frame_y", u.getOrDefault("frame_y", 0));
    }

    static <T> List<T> slice(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static int pages(int total, int size) {
        return Math.max(1, (total + size - 1) / size);
    }
}
