/*
 * Part of the stand-in server (not the app): users, favourites and submissions.
 * - /api/search_users.php?q=&page=  users whose nickname holds q (or whose id is q), USER_PAGE a page.
 * - /api/user_info.php              the caller (API key): profile, coins, device filter.
 * - /api/user_profile.php?user_id=&page=  anyone's public profile plus their published apps,
 *   PROFILE_PAGE a page.
 * - /api/favorite.php action=list|toggle|remove (app_id): the caller's "favorites" rows
 *   ({user_id, app_id, created_at}), newest first; toggle answers the new is_favorited.
 * - app-catalog.example /api/submissions.php: every app the caller submitted (apps.submitter_id),
 *   with its status (publish / pending / rejected) and reject_reason.
 * A user row's optional fields member_type, member_expire, verify_badge, frame (image URL),
 * frame_w, frame_x, frame_y and device_filter_* are reported as they are stored.
 */
package com.veltera.stub;

import static com.veltera.stub.StandInServer.fail;
import static com.veltera.stub.StandInServer.map;
import static com.veltera.stub.StandInServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class UserApi {
    static final int USER_PAGE = 2;
    static final int PROFILE_PAGE = 3;
    static final int FAVORITE_PAGE = 100;

    static void register(StandInServer s) {
        State st = s.state;
        s.route("/api/search_users.php", r -> {
            String q = r.param("q", "").trim().toLowerCase();
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> u : st.table("users")) {
                if (q.isEmpty()) break;
                if (State.str(u.get("nickname")).toLowerCase().contains(q) || State.str(u.get("id")).equals(q)) {
                    Map<String, Object> item = bits(u);
                    item.put("user_id", u.get("id"));
                    item.put("bio", State.str(u.get("bio")));
                    found.add(item);
                }
            }
            return ok(page(found, r.intParam("page", 1), USER_PAGE));
        });
        s.route("/api/user_info.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            Map<String, Object> data = bits(u);
            data.put("user_id", u.get("id"));
            data.put("bio", State.str(u.get("bio")));
            data.put("coins", State.num(u.get("coins")));
            data.put("device_filter_enabled", State.num(u.get("device_filter_enabled")));
            for (String k : new String[] {"device_filter_os", "device_filter_os_version", "device_filter_arch"}) {
                data.put(k, State.str(u.get(k)));
            }
            return ok(data);
        });
        s.route("/api/user_profile.php", r -> {
            Map<String, Object> u = st.find("users", "id", r.intParam("user_id", 0));
            if (u == null) return fail(404, "用户不存在");
            List<Object> apps = new ArrayList<>();
            for (Map<String, Object> app : submitted(st, u)) {
                if (!"publish".equals(status(app))) continue;
                apps.add(map("id", app.get("id"), "title", app.get("title"), "system", app.get("system"),
                        "size", app.get("size"), "arch", app.get("arch")));
            }
            Map<String, Object> data = bits(u);
            data.put("bio", State.str(u.get("bio")));
            data.put("submissions", page(apps, r.intParam("page", 1), PROFILE_PAGE));
            return ok(data);
        });
        s.route("/api/favorite.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            String action = r.param("action", "");
            if ("list".equals(action)) {
                List<Map<String, Object>> rows = st.where("favorites", "user_id", u.get("id"));
                rows.sort(Comparator.comparingLong(f -> -State.num(f.get("id"))));
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> f : rows) {
                    Map<String, Object> app = st.find("apps", "id", f.get("app_id"));
                    if (app != null) list.add(CatalogApi.listItem(st, app));
                }
                return ok(page(list, r.intParam("page", 1), FAVORITE_PAGE));
            }
            if (!"toggle".equals(action) && !"remove".equals(action)) return fail(400, "未知操作");
            Map<String, Object> app = st.find("apps", "id", r.intParam("app_id", 0));
            if (app == null) return fail(404, "应用不存在");
            List<Map<String, Object>> mine = st.where("favorites", "user_id", u.get("id"), "app_id", app.get("id"));
            boolean favorited = "toggle".equals(action) && mine.isEmpty();
            st.table("favorites").removeAll(mine);
            if (favorited) {
                st.insert("favorites", map("user_id", u.get("id"), "app_id", app.get("id"),
                        "created_at", StandInServer.now()));
            }
            return ok(favorited ? "已收藏" : "已取消收藏", map("is_favorited", favorited));
        });
        s.route("app-catalog.example", "/api/submissions.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> app : submitted(st, u)) {
                list.add(map("id", app.get("id"), "title", app.get("title"), "status", status(app),
                        "reject_reason", State.str(app.get("reject_reason")), "system", app.get("system"),
                        "size", app.get("size"), "arch", app.get("arch"),
                        "folder", State.str(app.get("package_name")), "submitter", u.get("nickname")));
            }
            return ok(page(list, r.intParam("page", 1), FAVORITE_PAGE));
        });
    }

    /** The nickname, avatar, frame, badge and member fields every user-bearing object carries. */
    static Map<String, Object> bits(Map<String, Object> u) {
        return map("nickname", State.str(u.get("nickname")), "avatar", State.str(u.get("avatar")),
                "frame", State.str(u.get("frame")), "frame_w", u.getOrDefault("frame_w", 100),
                "frame_x", u.getOrDefault("frame_x", 0), "frame_y", u.getOrDefault("frame_y", 0),
                "verify_badge", State.str(u.get("verify_badge")),
                "member_type", u.getOrDefault("member_type", "none"),
                "member_expire", State.str(u.get("member_expire")));
    }

    /** The user's submitted apps, newest first. */
    private static List<Map<String, Object>> submitted(State st, Map<String, Object> u) {
        List<Map<String, Object>> apps = st.where("apps", "submitter_id", u.get("id"));
        apps.sort(Comparator.comparing((Map<String, Object> a) -> State.str(a.get("created_at"))).reversed());
        return apps;
    }

    private static String status(Map<String, Object> app) {
        return State.str(app.getOrDefault("status", "publish"));
    }

    /** {list, total, page, pages} of one page. */
    private static Map<String, Object> page(List<Object> all, int page, int size) {
        int pages = Math.max(1, (all.size() + size - 1) / size);
        page = Math.max(1, page);
        List<Object> list = new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * size),
                Math.min(all.size(), page * size)));
        return map("list", list, "total", all.size(), "page", page, "pages", pages);
    }
}
