/*
 * Part of the stand-in server (not the app): the in-memory state, a set of named tables (lists
 * of rows, a row being a map) plus named config objects, loaded from seed.json.
 */
package com.veltera.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class State {
    private Map<String, Object> root = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    synchronized void load(String json) {
        root = (Map<String, Object>) Json.parse(json);
    }

    /** The rows of a table (created empty when missing). */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> table(String name) {
        Object t = root.get(name);
        if (t == null) {
            t = new ArrayList<Map<String, Object>>();
            root.put(name, t);
        }
        return (List<Map<String, Object>>) t;
    }

    /** A config object (created empty when missing). */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> object(String name) {
        Object o = root.get(name);
        if (o == null) {
            o = new LinkedHashMap<String, Object>();
            root.put(name, o);
        }
        return (Map<String, Object>) o;
    }

    /** The first row whose field equals value (numbers compared by value), or null. */
    public synchronized Map<String, Object> find(String table, String field, Object value) {
        for (Map<String, Object> row : table(table)) {
            if (same(row.get(field), value)) return row;
        }
        return null;
    }

    /** Every row matching all field/value pairs. */
    public synchronized List<Map<String, Object>> where(String table, Object... fieldValues) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            boolean match = true;
            for (int i = 0; i + 1 < fieldValues.length; i += 2) {
                if (!same(row.get((String) fieldValues[i]), fieldValues[i + 1])) match = false;
            }
            if (match) out.add(row);
        }
        return out;
    }

    /** Adds a row with the next free id and returns it. */
    public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
        long max = 0;
        for (Map<String, Object> r : table(table)) max = Math.max(max, num(r.get("id")));
        row.put("id", max + 1);
        table(table).add(row);
        return row;
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number || b instanceof Number) {
            try {
                return num(a) == num(b);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    public static long num(Object o) {
        if (o == null) return 0;
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
        String s = o.toString().trim();
        return s.isEmpty() ? 0 : Long.parseLong(s);
    }

    public static String str(Object o) {
        return o == null ? "" : o.toString();
    }
}
