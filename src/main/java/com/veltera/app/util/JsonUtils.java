/*
 * Reads a JSON field as trimmed text, returning the fallback when it is absent, blank, JSON null
 * or null-like.
 */
package com.veltera.app.util;

import org.json.JSONObject;

public final class JsonUtils {

    public static String optNonBlankString(JSONObject json, String name, String fallback) {
        if (json == null || name == null) return fallback;
        try {
            Object raw = json.opt(name);
            if (raw == null || raw == JSONObject.NULL) return fallback;
            String value = String.valueOf(raw).trim();
            if (value.length() == 0) return fallback;
            // The text null or undefined in any letter case counts as absent, so " NULL " also
            // returns the fallback.
            if ("null".equalsIgnoreCase(value) || "undefined".equalsIgnoreCase(value)) return fallback;
            return value;
        } catch (Throwable t) {
            return fallback;
        }
    }
}
