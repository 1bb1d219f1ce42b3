/*
 * Part of the stand-in server (not the app): accounts. /api/login.php (email + password → API
 * key), the cookie bootstrap GET / of app-server.example, and on app-server.example the daily
 * check-in and the device report.
 */
package com.veltera.stub;

import static com.veltera.stub.StandInServer.fail;
import static com.veltera.stub.StandInServer.map;
import static com.veltera.stub.StandInServer.ok;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AccountApi {
    static final String APP_SERVER = "app-server.example";
    /** Coins for a check-in, plus one a day of streak beyond the first, at most MAX_BONUS. */
    static final int CHECKIN_COINS = 5;
    static final int MAX_BONUS = 5;

    static void register(StandInServer s) {
        State st = s.state;
        s.route("/api/login.php", r -> {
            Map<String, Object> u = st.find("users", "email", r.param("email", "").trim());
            if (u == null || !State.str(u.get("password")).equals(r.param("password"))) {
                return fail(401, "邮箱或密码错误");
            }
            return ok("登录成功", map("api_key", u.get("api_key"), "user_id", u.get("id"),
                    "nickname", u.get("nickname"), "avatar", u.get("avatar")));
        });
        s.route(APP_SERVER, "/", r -> {
            r.startSession(map("id", 0));
            return "ok";
        });
        s.route(APP_SERVER, "/api/checkin.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            String today = LocalDate.now().toString();
            String yesterday = LocalDate.now().minusDays(1).toString();
            if (!st.where("checkins", "user_id", u.get("id"), "date", today).isEmpty()) {
                return ok("今天已经签到过了", map("coins", 0, "bonus", 0, "streak", streak(st, u, today),
                        "total_coins", State.num(u.get("coins")), "already_checked", true));
            }
            long streak = streak(st, u, yesterday) + 1;
            long bonus = Math.min(streak - 1, MAX_BONUS);
            u.put("coins", State.num(u.get("coins")) + CHECKIN_COINS + bonus);
            st.insert("checkins", map("user_id", u.get("id"), "date", today,
                    "time", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")), "streak", streak));
            return ok("签到成功", map("coins", CHECKIN_COINS, "bonus", bonus, "streak", streak,
                    "total_coins", State.num(u.get("coins")), "already_checked", false));
        });
        s.route(APP_SERVER, "/api/report_device.php", r -> {
            Map<String, Object> u = r.user();
            if (u == null) return fail(401, "请先登录");
            Map<String, Object> report = new LinkedHashMap<>(r.params);
            report.remove("api_key");
            u.put("device", report);
            return ok(null);
        });
    }

    /** The streak of the user's check-in on that date, 0 when there is none. */
    static long streak(State st, Map<String, Object> u, String date) {
        List<Map<String, Object>> rows = st.where("checkins", "user_id", u.get("id"), "date", date);
        return rows.isEmpty() ? 0 : State.num(rows.get(0).get("streak"));
    }
}
