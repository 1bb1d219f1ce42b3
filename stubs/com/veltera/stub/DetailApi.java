/*
 * Part of the stand-in server (not the app): the app detail screen. /api/app_detail.php,
 * /api/rating.php, /api/reward.php, /api/comments.php, /api/download.php
 * (coins, unlocks, links), and the web pages login.php / profile.php / app.php (comment delete) /
 * download.php (redirect to the file). The files are DownloadsApi's /files/. What only the
 * detail screen shows (description, screenshots, download buttons) is in the "app_details"
 * table, one row per app_id; a button's "file" names a row of the "files" table.
 */
package com.veltera.stub;

import static com.veltera.stub.StandInServer.fail;
import static com.veltera.stub.StandInServer.map;
import static com.veltera.stub.StandInServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class DetailApi {
    /** Words a comment may not contain. */
    static final String[] BANNED = {"外挂", "赌博"};
    /** Coins a tip moves from the caller to the uploader. */
    static final int TIP_COINS = 1;
    /** The state of the server these routes were registered on. */
    private static State st;

    static void register(StandInServer s) {
        st = s.state;
        s.route("/api/app_detail.php", r -> {
            Map<String, Object> app = app(st, r.param("id"));
            if (app == null) return fail(404, "应用不存在");
            return ok(detail(st, r, app, r.user()));
        });
        s.route("/api/rating.php", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> app = app(st, r.param("app_id"));
            int rating = r.intParam("rating", 0);
            if (u == null) return fail(401, "请先登录");
            if (app == null) return fail(404, "应用不存在");
            if (rating < 1 || rating > 5) return fail(400, "评分须为 1 到 5");
            List<Map<String, Object>> mine = st.where("ratings", "user_id", u.get("id"), "app_id", app.get("id"));
            if (!mine.isEmpty()) return fail(400, "已评分");
            st.table("ratings").add(map("user_id", u.get("id"), "app_id", app.get("id"), "rating", rating));
            return ok(null);
        });
        s.route("/api/reward.php", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> app = app(st, r.param("app_id"));
            if (app == null) return fail(404, "应用不存在");
            Map<String, Object> owner = st.find("users", "id", app.get("submitter_id"));
            boolean tipped = u != null && !st.where("tips", "user_id", u.get("id"), "app_id", app.get("id")).isEmpty();
            boolean own = u != null && State.same(u.get("id"), app.get("submitter_id"));
            if ("POST".equals(r.method)) {
                if (u == null) return fail(401, "请先登录");
                if (own) return fail(400, "不能打赏自己的应用");
                if (tipped) return fail(400, "已经打赏过了");
                if (State.num(u.get("coins")) < TIP_COINS) return fail(402, "金币不足");
                u.put("coins", State.num(u.get("coins")) - TIP_COINS);
                if (owner != null) owner.put("coins", State.num(owner.get("coins")) + TIP_COINS);
                st.table("tips").add(map("user_id", u.get("id"), "app_id", app.get("id"), "amount", TIP_COINS));
                return ok("打赏成功", map("coins_left", State.num(u.get("coins")), "my_given", TIP_COINS));
            }
            long total = 0;
            for (Map<String, Object> t : st.where("tips", "app_id", app.get("id"))) total += State.num(t.get("amount"));
            // supported: the caller has already tipped this app (what the screen shows it as).
            return ok(map("app_id", app.get("id"), "owner_id", app.get("submitter_id"),
                    "owner_name", owner == null ? "" : owner.get("nickname"),
                    "can_reward", u != null && !own && !tipped && State.num(u.get("coins")) >= TIP_COINS,
                    "supported", tipped, "total_received", total,
                    "my_coins", u == null ? 0 : State.num(u.get("coins")), "coin_amount", TIP_COINS));
        });
        s.route("/api/comments.php", r -> {
            Map<String, Object> app = app(st, r.param("app_id"));
            if (app == null) return fail(404, "应用不存在");
            if ("POST".equals(r.method)) return postComment(st, r, app);
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> c : st.where("comments", "app_id", app.get("id"))) {
                if (!Boolean.TRUE.equals(c.get("deleted"))) all.add(c);
            }
            int per = Math.max(1, r.intParam("per_page", 20));
            int pages = Math.max(1, (all.size() + per - 1) / per);
            int page = Math.max(1, r.intParam("page", 1));
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) {
                Map<String, Object> c = all.get(i);
                Map<String, Object> parent = st.find("comments", "id", c.get("parent_id"));
                Map<String, Object> out = person(st, c.get("user_id"));
                out.putAll(map("id", c.get("id"), "user_id", c.get("user_id"), "content", c.get("content"),
                        "parent_id", State.num(c.get("parent_id")), "created_at", c.get("created_at"), "deleted", false,
                        "parent_deleted", parent != null && Boolean.TRUE.equals(parent.get("deleted"))));
                list.add(out);
            }
            return ok(map("total", all.size(), "page", page, "pages", pages, "list", list));
        });
        s.route("/api/download.php", r -> {
            Map<String, Object> app = app(st, r.param("app_id"));
            if (app == null) return fail(404, "应用不存在");
            List<Map<String, Object>> buttons = buttons(app);
            int idx = r.intParam("btn_index", -1);
            if (idx < 0 || idx >= buttons.size()) return fail(400, "下载选项不存在");
            Map<String, Object> u = r.user();
            String err = unlock(st, u, app, idx, true);
            if (err != null) return fail(err.equals("请先登录") ? 401 : 402, err);
            app.put("downloads", State.num(app.get("downloads")) + 1);
            return ok("success", map("download_url", link(r, app, idx),
                    "coins_left", u == null ? -1 : State.num(u.get("coins"))));
        });
        // ---- web pages ----
        s.route("/login.php", r -> {
            if (!"POST".equals(r.method)) return page("登录");
            Map<String, Object> u = login(st, r);
            if (u == null) return page("邮箱或密码错误");
            StandInServer.Response resp = new StandInServer.Response(302, "text/html; charset=utf-8", new byte[0]);
            resp.headers.put("Location", "/profile.php");
            return resp;
        });
        s.route("/profile.php", r -> {
            if ("POST".equals(r.method)) return page(login(st, r) == null ? "邮箱或密码错误" : "已登录");
            Map<String, Object> u = r.sessionUser();
            return page(u == null ? "请登录" : State.str(u.get("nickname")));
        });
        s.route("/app.php", r -> {
            Map<String, Object> app = app(st, r.param("id"));
            if (app == null) return page("应用不存在");
            String del = r.param("delete_comment");
            if (del == null) return page(State.str(app.get("title")));
            Map<String, Object> u = r.sessionUser();
            Map<String, Object> c = st.find("comments", "id", del);
            if (u == null || c == null || !State.same(c.get("user_id"), u.get("id"))) return page("无权删除");
            c.put("deleted", true);
            return page("评论已删除");
        });
        s.route("/download.php", r -> {
            Map<String, Object> app = app(st, r.param("app_id"));
            int idx = r.intParam("btn", 0) - 1;
            if (app == null || idx < 0 || idx >= buttons(app).size()) return page("下载不存在");
            if (unlock(st, r.sessionUser(), app, idx, false) != null) return page("请先解锁");
            app.put("downloads", State.num(app.get("downloads")) + 1);
            StandInServer.Response resp = new StandInServer.Response(302, "text/html; charset=utf-8", new byte[0]);
            resp.headers.put("Location", link(r, app, idx));
            return resp;
        });
    }

    static Map<String, Object> app(State st, String id) {
        Map<String, Object> app = id == null ? null : st.find("apps", "id", id.trim());
        return app == null || !"publish".equals(State.str(app.getOrDefault("status", "publish"))) ? null : app;
    }

    /** The app's row in "app_details" (empty when it has none). */
    static Map<String, Object> extra(Map<String, Object> app) {
        for (Map<String, Object> d : st.table("app_details")) {
            if (State.same(d.get("app_id"), app.get("id"))) return d;
        }
        return map();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> buttons(Map<String, Object> app) {
        Object b = extra(app).get("download_buttons");
        return b instanceof List ? (List<Map<String, Object>>) b : new ArrayList<>();
    }

    static boolean isCoin(Map<String, Object> btn) {
        return "coin".equals(State.str(btn.get("type")));
    }

    static boolean unlocked(State st, Map<String, Object> u, Map<String, Object> app, int idx) {
        return u != null && !st.where("unlocks", "user_id", u.get("id"), "app_id", app.get("id"), "btn_index", idx).isEmpty();
    }

    /** Null when the button may be had (charging a coin button once when charge is set), else why not. */
    static String unlock(State st, Map<String, Object> u, Map<String, Object> app, int idx, boolean charge) {
        Map<String, Object> btn = buttons(app).get(idx);
        if (!isCoin(btn) || unlocked(st, u, app, idx)) return null;
        if (u == null) return "请先登录";
        long price = State.num(btn.get("coins"));
        if (!charge) return "请先解锁";
        if (State.num(u.get("coins")) < price) return "金币不足，需要 " + price + " 金币";
        u.put("coins", State.num(u.get("coins")) - price);
        st.table("unlocks").add(map("user_id", u.get("id"), "app_id", app.get("id"), "btn_index", idx));
        return null;
    }

    /** The button's file on this server, or its own link when the server holds no file for it. */
    static String link(StandInServer.Request r, Map<String, Object> app, int idx) {
        Map<String, Object> btn = buttons(app).get(idx);
        String file = State.str(btn.get("file"));
        return file.isEmpty() ? State.str(btn.get("url")) : r.base() + "/files/" + file;
    }

    static Map<String, Object> detail(State st, StandInServer.Request r, Map<String, Object> app, Map<String, Object> u) {
        List<Object> cats = new ArrayList<>();
        Map<String, Object> cat = st.find("categories", "id", app.get("category_id"));
        if (cat != null) {
            cats.add(cat.get("group_name"));
            cats.add(cat.get("name"));
        }
        List<Object> shots = new ArrayList<>();
        Object raw = extra(app).get("screenshots");
        if (raw instanceof List) for (Object o : (List<?>) raw) shots.add(abs(r, State.str(o)));
        List<Object> buttons = new ArrayList<>();
        List<Map<String, Object>> own = buttons(app);
        for (int i = 0; i < own.size(); i++) {
            Map<String, Object> b = own.get(i);
            boolean coin = isCoin(b);
            buttons.add(map("text", b.get("text"), "type", State.str(b.get("type")), "kind", State.str(b.get("kind")),
                    "url", coin ? "" : State.str(b.get("url")), "coins", State.num(b.get("coins")),
                    "is_unlocked", coin && unlocked(st, u, app, i), "need_pay", coin));
        }
        List<Map<String, Object>> mine = u == null ? new ArrayList<>()
                : st.where("ratings", "user_id", u.get("id"), "app_id", app.get("id"));
        return map("id", app.get("id"), "title", app.get("title"), "description", State.str(extra(app).get("description")),
                "system_requirements", app.get("system"), "file_size", app.get("size"), "architecture", app.get("arch"),
                "downloads", State.num(app.get("downloads")), "rating_avg", CatalogApi.ratingAvg(st, app),
                "rating_count", CatalogApi.ratingCount(st, app),
                "my_rating", mine.isEmpty() ? 0 : State.num(mine.get(0).get("rating")),
                "package_name", app.get("package_name"), "icon_url", abs(r, State.str(app.get("icon_url"))),
                "categories", cats, "screenshots", shots, "download_buttons", buttons,
                "submitter", person(st, app.get("submitter_id")));
    }

    /** A user as the app's user-bearing objects carry it. */
    static Map<String, Object> person(State st, Object userId) {
        Map<String, Object> p = st.find("users", "id", userId);
        if (p == null) return map("id", userId, "nickname", "", "avatar", "");
        return map("id", p.get("id"), "nickname", p.get("nickname"), "avatar", p.get("avatar"),
                "member_type", State.str(p.getOrDefault("member_type", "none")),
                "member_expire", State.str(p.get("member_expire")), "verify_badge", State.str(p.get("verify_badge")));
    }

    static Object postComment(State st, StandInServer.Request r, Map<String, Object> app) {
        Map<String, Object> u = r.user();
        if (u == null) return fail(401, "请先登录");
        String content = r.param("content", "").trim();
        if (content.isEmpty()) return fail(400, "评论内容不能为空");
        for (String w : BANNED) if (content.contains(w)) return fail(400, "评论包含违规词：" + w);
        long parent = r.intParam("parent_id", 0);
        if (parent > 0) {
            Map<String, Object> p = st.find("comments", "id", parent);
            if (p == null || !State.same(p.get("app_id"), app.get("id")) || Boolean.TRUE.equals(p.get("deleted"))) {
                return fail(404, "回复的评论不存在");
            }
        }
        st.insert("comments", map("app_id", app.get("id"), "user_id", u.get("id"), "content", content,
                "parent_id", parent, "created_at", StandInServer.now(), "deleted", false));
        return ok(null);
    }

    static Map<String, Object> login(State st, StandInServer.Request r) {
        Map<String, Object> u = st.find("users", "email", r.param("email", "").trim());
        if (u == null || !State.str(u.get("password")).equals(r.param("password"))) return null;
        r.startSession(u);
        return u;
    }

    static String page(String text) {
        return "<html><body>" + text + "</body></html>";
    }

    static String abs(StandInServer.Request r, String url) {
        return url.isEmpty() || url.startsWith("http") ? url : r.base() + (url.startsWith("/") ? "" : "/") + url;
    }
}
