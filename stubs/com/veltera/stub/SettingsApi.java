/*
 * Part of the stand-in server (not the app): the settings, backpack, frames and shop area.
 * - /api/device_filter.php (enabled=1|0): the caller's device_filter_enabled.
 * - /api/update_profile.php: nickname (1-20), bio (at most 100; left out = cleared), the device
 *   filter flag and, when sent, device_filter_os / _os_version / _arch, stored on the user row.
 * - /api/backpack.php: GET the caller's "backpacks" row (makeups, vouchers), yesterday's
 *   check-in and owned frames; POST use_makeup=1 spends a card on a check-in for yesterday.
 * - /api/user_frames.php: GET the frames the caller owns ("user_frames" rows over "frames");
 *   POST use_frame=<key> wears an owned frame ("" takes it off). The worn frame's image and
 *   geometry go onto the user row as frame, frame_w, frame_x, frame_y, which every user-bearing
 *   answer reports.
 * - /api/shop.php: GET "shop_items" with the caller's coins; POST item_id buys one: refused when
 *   sold out, over the per-user limit, already owned (frames) or the coins are short; delivers a
 *   frame, a make-up card, a voucher or a redemption code, and records the order.
 * - app-server.example /api/leaderboard.php?type=today|streak: from the recorded check-ins,
 *   today's by time, or each user's latest by streak.
 */
package com.veltera.stub;

import static com.veltera.stub.StandInServer.fail;
import static com.veltera.stub.StandInServer.map;
import static com.veltera.stub.StandInServer.ok;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class SettingsApi {

    static void register(StandInServer s) {
        State st = s.state;
        s.route("/api/device_filter.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            long on = r.intParam("enabled", 0) == 1 ? 1 : 0;
            u.put("device_filter_enabled", on);
            return ok(on == 1 ? "设备过滤已开启" : "设备过滤已关闭", null);
        });
        s.route("/api/update_profile.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            String nickname = r.param("nickname", "").trim();
            String bio = r.param("bio", "").trim();
            if (nickname.isEmpty() || nickname.length() > 20) return fail(400, "昵称长度应为 1-20 个字");
            if (bio.length() > 100) return fail(400, "签名不能超过 100 个字");
            u.put("nickname", nickname);
            u.put("bio", bio);
            u.put("device_filter_enabled", r.intParam("device_filter_enabled", 0) == 1 ? 1L : 0L);
            for (String k : new String[] {"device_filter_os", "device_filter_os_version", "device_filter_arch"}) {
                if (r.param(k) != null) u.put(k, r.param(k));
            }
            return ok("保存成功", null);
        });
        s.route("/api/backpack.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            Map<String, Object> bag = backpack(st, u);
            String yesterday = LocalDate.now().minusDays(1).toString();
            boolean signed = AccountApi.streak(st, u, yesterday) > 0;
            if ("1".equals(r.param("use_makeup"))) {
                if (State.num(bag.get("makeups")) <= 0) return fail(400, "没有补签卡");
                if (signed) return fail(400, "昨天已签到，无需补签");
                bag.put("makeups", State.num(bag.get("makeups")) - 1);
                long streak = AccountApi.streak(st, u, LocalDate.now().minusDays(2).toString()) + 1;
                st.insert("checkins", map("user_id", u.get("id"), "date", yesterday,
                        "time", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")), "streak", streak));
                // Today's check-in, if any, now continues the mended streak.
                for (Map<String, Object> c : st.where("checkins", "user_id", u.get("id"), "date", LocalDate.now().toString())) {
                    c.put("streak", streak + 1);
                }
                return ok("补签成功", map("cards", bag.get("makeups")));
            }
            List<Object> frames = new ArrayList<>();
            for (Map<String, Object> f : st.where("user_frames", "user_id", u.get("id"))) frames.add(f.get("key"));
            return ok(map("makeups", State.num(bag.get("makeups")), "vouchers", State.num(bag.get("vouchers")),
                    "yesterday_signed", signed, "yesterday", yesterday, "frames", frames));
        });
        s.route("/api/user_frames.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            String active = State.str(u.get("frame_key"));
            if (r.param("use_frame") != null) {
                String key = r.param("use_frame").trim();
                Map<String, Object> f = st.find("frames", "key", key);
                if (!key.isEmpty() && (f == null || st.where("user_frames", "user_id", u.get("id"), "key", key).isEmpty())) {
                    return fail(403, "你还没有这个头像框");
                }
                u.put("frame_key", key);
                u.put("frame", f == null ? "" : f.get("url"));
                u.put("frame_w", f == null ? 100 : f.get("w"));
                u.put("frame_x", f == null ? 0 : f.get("x"));
                u.put("frame_y", f == null ? 0 : f.get("y"));
                return ok(key.isEmpty() ? "已取下头像框" : "已更换头像框", null);
            }
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> own : st.where("user_frames", "user_id", u.get("id"))) {
                Map<String, Object> f = st.find("frames", "key", own.get("key"));
                if (f == null) continue;
                list.add(map("key", f.get("key"), "name", f.get("name"), "url", f.get("url"),
                        "w", f.get("w"), "x", f.get("x"), "y", f.get("y"), "active", active.equals(f.get("key"))));
            }
            return ok(map("active", active, "list", list));
        });
        s.route("/api/shop.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            if (!"POST".equals(r.method)) {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> item : st.table("shop_items")) {
                    String reason = refusal(st, u, item);
                    long stock = State.num(item.get("stock")), limit = State.num(item.get("limit"));
                    Map<String, Object> out = map("id", item.get("id"), "name", item.get("name"),
                            "subtitle", State.str(item.get("subtitle")), "icon", State.str(item.get("icon")),
                            "desc", State.str(item.get("desc")), "price", item.get("price"),
                            "delivery", item.get("delivery"), "partner", State.str(item.get("partner")),
                            "stock_text", stock < 0 ? "不限量" : "库存 " + stock,
                            "limit_text", limit > 0 ? "每人限购 " + limit : "",
                            "can", reason == null, "btn", reason == null ? "立即兑换" : reason,
                            "reason", reason == null ? "" : reason);
                    Map<String, Object> f = st.find("frames", "key", item.get("frame_key"));
                    if (f != null) {
                        out.put("frame", f.get("url"));
                        out.put("frame_w", f.get("w"));
                        out.put("frame_x", f.get("x"));
                        out.put("frame_y", f.get("y"));
                    }
                    list.add(out);
                }
                return ok(map("coins", State.num(u.get("coins")), "list", list));
            }
            Map<String, Object> item = st.find("shop_items", "id", r.intParam("item_id", 0));
            if (item == null) return fail(404, "商品不存在");
            String reason = refusal(st, u, item);
            if (reason != null) return fail(400, reason);
            long price = State.num(item.get("price"));
            if (State.num(u.get("coins")) < price) return fail(400, "金币不足");
            u.put("coins", State.num(u.get("coins")) - price);
            if (State.num(item.get("stock")) > 0) item.put("stock", State.num(item.get("stock")) - 1);
            String delivery = State.str(item.get("delivery"));
            Map<String, Object> bag = backpack(st, u);
            String code = "", content = "";
            if ("frame".equals(delivery)) {
                st.insert("user_frames", map("user_id", u.get("id"), "key", item.get("frame_key")));
                content = "头像框已放入背包";
            } else if ("makeup".equals(delivery) || "voucher".equals(delivery)) {
                String field = delivery + "s";
                bag.put(field, State.num(bag.get(field)) + 1);
                content = "已放入背包";
            } else {
                code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                content = State.str(item.get("desc"));
            }
            Map<String, Object> order = st.insert("orders", map("user_id", u.get("id"), "item_id", item.get("id"),
                    "name", item.get("name"), "price", price, "delivery", delivery, "code", code,
                    "content", content, "created_at", StandInServer.now()));
            return ok("兑换成功", map("coins", State.num(u.get("coins")), "order", order));
        });
        s.route(AccountApi.APP_SERVER, "/api/leaderboard.php", r -> {
            boolean today = "today".equals(r.param("type", "today"));
            List<Map<String, Object>> rows = new ArrayList<>();
            Map<Long, Map<String, Object>> latest = new LinkedHashMap<>();
            for (Map<String, Object> c : st.table("checkins")) {
                if (today) {
                    if (LocalDate.now().toString().equals(c.get("date"))) rows.add(c);
                } else {
                    Map<String, Object> prev = latest.get(State.num(c.get("user_id")));
                    if (prev == null || State.str(prev.get("date")).compareTo(State.str(c.get("date"))) < 0) {
                        latest.put(State.num(c.get("user_id")), c);
                    }
                }
            }
            rows.addAll(latest.values());
            rows.sort(today ? Comparator.comparing(c -> State.str(c.get("time")))
                    : Comparator.comparingLong(c -> -State.num(c.get("streak"))));
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> c : rows) {
                Map<String, Object> u = st.find("users", "id", c.get("user_id"));
                list.add(map("rank", list.size() + 1, "nickname", State.str(u.get("nickname")),
                        "avatar", State.str(u.get("avatar")),
                        "time", today ? c.get("time") : c.get("date") + " " + c.get("time"), "streak", c.get("streak")));
            }
            return ok(map("list", list));
        });
    }

    /** The user's backpack row (make-up cards, vouchers), created empty when missing. */
    static Map<String, Object> backpack(State st, Map<String, Object> u) {
        Map<String, Object> bag = st.find("backpacks", "user_id", u.get("id"));
        return bag != null ? bag : st.insert("backpacks", map("user_id", u.get("id"), "makeups", 0L, "vouchers", 0L));
    }

    /** Why the user can't buy the item (coins aside), or null when they can. */
    static String refusal(State st, Map<String, Object> u, Map<String, Object> item) {
        if (item.get("frame_key") != null
                && !st.where("user_frames", "user_id", u.get("id"), "key", item.get("frame_key")).isEmpty()) {
            return "已拥有";
        }
        if (State.num(item.get("stock")) == 0) return "已售罄";
        long limit = State.num(item.get("limit"));
        if (limit > 0 && st.where("orders", "user_id", u.get("id"), "item_id", item.get("id")).size() >= limit) {
            return "已达限购数量";
        }
        return null;
    }
}
