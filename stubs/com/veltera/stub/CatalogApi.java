/*
 * Part of the stand-in server (not the app): the catalogue, home page, announcements and terms
 * (server.example /api/home.php, /api/app_list.php, /api/announcements.php, /api/terms.php).
 */
package com.veltera.stub;

import static com.veltera.stub.StandInServer.map;
import static com.veltera.stub.StandInServer.ok;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CatalogApi {
    /** Apps a page of app_list.php holds. */
    static final int PAGE_SIZE = 5;

    static void register(StandInServer s) {
        State st = s.state;
        s.route("/api/home.php", r -> {
            List<Object> groups = new ArrayList<>();
            Map<String, List<Object>> byGroup = new LinkedHashMap<>();
            for (Map<String, Object> c : st.table("categories")) {
                byGroup.computeIfAbsent(State.str(c.get("group_name")), k -> new ArrayList<>()).add(c);
            }
            groups.addAll(byGroup.values());
            return ok(map("banners", st.table("banners"), "categories", groups));
        });
        s.route("/api/app_list.php", r -> {
            List<Map<String, Object>> apps = listed(st, r);
            int total = apps.size();
            int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
            int page = Math.max(1, r.intParam("page", 1));
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(total, page * PAGE_SIZE); i++) {
                list.add(listItem(st, apps.get(i)));
            }
            return ok(map("list", list, "total", total, "page", page, "pages", pages));
        });
        s.route("/api/announcements.php", r -> ok(map("list", st.table("announcements"))));
        s.route("/api/terms.php", r -> ok(st.object("terms")));
    }

    /**
     * Published apps after the q / cat_ids / cat_groups filters and, when the key's user has the
     * device filter on, that user's device (OS, lowest version, 32-bit arch), in the asked order.
     */
    static List<Map<String, Object>> listed(State st, StandInServer.Request r) {
        Map<String, Object> user = r.user();
        boolean deviceFilter = user != null && State.num(user.get("device_filter_enabled")) == 1;
        Set<String> catIds = split(r.param("cat_ids"));
        Set<String> groups = split(r.param("cat_groups"));
        String q = r.param("q", "").trim().toLowerCase();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> app : st.table("apps")) {
            if (!"publish".equals(State.str(app.getOrDefault("status", "publish")))) continue;
            String cat = State.str(app.get("category_id"));
            if (!catIds.isEmpty() && !catIds.contains(cat)) continue;
            if (!groups.isEmpty()) {
                Map<String, Object> c = st.find("categories", "id", cat);
                if (c == null || !groups.contains(State.str(c.get("group_name")))) continue;
            }
            if (!q.isEmpty() && !State.str(app.get("title")).toLowerCase().contains(q)
                    && !State.str(app.get("package_name")).toLowerCase().contains(q)) continue;
            if (deviceFilter && !fitsDevice(user, app)) continue;
            out.add(app);
        }
        Comparator<Map<String, Object>> order;
        switch (r.param("sort", "new")) {
            case "downloads":
                order = Comparator.comparingLong(a -> -State.num(a.get("downloads")));
                break;
            case "rating":
                order = Comparator.comparingDouble(a -> -ratingAvg(st, a));
                order = order.thenComparingLong(a -> -ratingCount(st, a));
                break;
            case "hot":
                order = Comparator.comparingLong(a -> -(State.num(a.get("downloads")) + 10 * ratingCount(st, a)));
                break;
            case "update":
                order = Comparator.comparing(a -> State.str(a.getOrDefault("updated_at", a.get("created_at"))));
                order = order.reversed();
                break;
            default:
                order = Comparator.comparing(a -> State.str(a.get("created_at")));
                order = order.reversed();
        }
        out.sort(order.thenComparingLong(a -> -State.num(a.get("id"))));
        return out;
    }

    /** "Android 4.0+" fits an android device of version 4.0 or later; arm64 apps need 64 bits. */
    static boolean fitsDevice(Map<String, Object> user, Map<String, Object> app) {
        String system = State.str(app.get("system")).toLowerCase();
        String os = State.str(user.getOrDefault("device_filter_os", "android")).toLowerCase();
        if (!os.isEmpty() && !system.startsWith(os)) return false;
        String min = system.replaceAll("[^0-9.]", "");
        String mine = State.str(user.get("device_filter_os_version"));
        if (min.matches("\\d+(\\.\\d+)?") && mine.matches("\\d+(\\.\\d+)?")
                && Double.parseDouble(min) > Double.parseDouble(mine)) return false;
        return !(State.str(user.get("device_filter_arch")).contains("32")
                && State.str(app.get("arch")).contains("64"));
    }

    /** The AppListItem shape the app parses. */
    static Map<String, Object> listItem(State st, Map<String, Object> app) {
        return map("id", app.get("id"), "title", app.get("title"), "icon_url", app.get("icon_url"),
                "system", app.get("system"), "size", app.get("size"), "arch", app.get("arch"),
                "downloads", State.num(app.get("downloads")), "rating_avg", ratingAvg(st, app),
                "rating_count", ratingCount(st, app));
    }

    static long ratingCount(State st, Map<String, Object> app) {
        return st.where("ratings", "app_id", app.get("id")).size();
    }

    static double ratingAvg(State st, Map<String, Object> app) {
        List<Map<String, Object>> rs = st.where("ratings", "app_id", app.get("id"));
        if (rs.isEmpty()) return 0;
        double sum = 0;
        for (Map<String, Object> x : rs) sum += State.num(x.get("rating"));
        return Math.round(sum / rs.size() * 10) / 10.0;
    }

    private static Set<String> split(String csv) {
        Set<String> out = new HashSet<>();
        if (csv == null) return out;
        for (String p : Arrays.asList(csv.split(","))) {
            if (!p.trim().isEmpty()) out.add(p.trim());
        }
        return out;
    }
}
