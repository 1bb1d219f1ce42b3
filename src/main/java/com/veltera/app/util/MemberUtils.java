/*
 * Reads the membership fields of a user JSON object as one of three member types, then turns a
 * type into a label and a text style. getMemberType checks member_type first, then
 * is_member_permanent, then is_member together with member_expire. isTrueValue and isBlankString
 * accept booleans, numbers and text forms such as "1" or "null".
 */
package com.veltera.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.veltera.app.R;

import org.json.JSONObject;

public final class MemberUtils {

    public static final int MEMBER_TYPE_NONE = 0;
    public static final int MEMBER_TYPE_FOREVER = 1;
    public static final int MEMBER_TYPE_EXPIRING = 2;

    /**
     * An explicit member_type of permanent, expiring or none decides on its own, and any other
     * value falls through. For example, with no member_type, is_member "1" and an empty
     * member_expire give FOREVER, while a non-blank expiry gives EXPIRING.
     */
    public static int getMemberType(JSONObject obj) {
        if (obj == null) return MEMBER_TYPE_NONE;
        
        String memberType = obj.optString("member_type", "").trim();
        if ("permanent".equalsIgnoreCase(memberType)) return MEMBER_TYPE_FOREVER;
        if ("expiring".equalsIgnoreCase(memberType)) return MEMBER_TYPE_EXPIRING;
        if ("none".equalsIgnoreCase(memberType)) return MEMBER_TYPE_NONE;

        Object forever = obj.opt("is_member_permanent");
        if (isTrueValue(forever)) return MEMBER_TYPE_FOREVER;
        
        if (!isMember(obj)) return MEMBER_TYPE_NONE;
        
        String expireStr = obj.optString("member_expire", "");
        return isBlankString(expireStr) ? MEMBER_TYPE_FOREVER : MEMBER_TYPE_EXPIRING;
    }

    public static CharSequence getMemberLabel(Context ctx, int memberType) {
        if (ctx == null || memberType == MEMBER_TYPE_NONE) return null;
        if (memberType == MEMBER_TYPE_FOREVER) {
            return ctx.getString(R.string.profile_member_forever);
        }
        return ctx.getString(R.string.profile_member_yes);
    }

    /**
     * Returns the plain member label when the expiry text does not reduce to a usable date part.
     */
    public static CharSequence getMemberLabelWithExpiry(Context ctx, int memberType, String expireStr) {
        if (ctx == null || memberType == MEMBER_TYPE_NONE) return null;
        if (memberType == MEMBER_TYPE_FOREVER) {
            return ctx.getString(R.string.profile_member_forever);
        }
        String dateText = formatExpireDate(expireStr);
        if (dateText.length() == 0) {
            return ctx.getString(R.string.profile_member_yes);
        }
        return ctx.getString(R.string.member_expire_format, dateText);
    }

    /**
     * Turns every T into a space and keeps the text before the first space, so input shaped
     * DATE'T'TIME keeps DATE. Null, blank, null and undefined give empty, and so does any result
     * of three characters or fewer.
     */
    public static String formatExpireDate(String raw) {
        if (raw == null) return "";
        String cleaned = raw.replace('T', ' ').trim();
        if (cleaned.length() == 0 || "null".equalsIgnoreCase(cleaned) || "undefined".equalsIgnoreCase(cleaned)) return "";
        int spaceIndex = cleaned.indexOf(' ');
        if (spaceIndex > 0) {
            cleaned = cleaned.substring(0, spaceIndex);
        }
        return cleaned.length() > 3 ? cleaned : "";
    }

    /**
     * NONE restores the default color, unless it is 0, and normal weight. Any member type gets the
     * holo_amber color, bold only for FOREVER.
     */
    public static void applyMemberStyle(TextView view, int memberType, int defaultColor) {
        if (view == null) return;
        if (memberType == MEMBER_TYPE_NONE) {
            if (defaultColor != 0) view.setTextColor(defaultColor);
            view.setTypeface(Typeface.DEFAULT);
            return;
        }

        view.setTextColor(view.getResources().getColor(R.color.holo_amber));
        
        if (memberType == MEMBER_TYPE_FOREVER) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            view.setTypeface(Typeface.DEFAULT);
        }
    }

    private static boolean isTrueValue(Object val) {
        if (val == null) return false;
        if (val instanceof Boolean) return ((Boolean) val).booleanValue();
        // Numbers are truncated to int first, so 0.5 counts as false and 2 as true.
        if (val instanceof Number) return ((Number) val).intValue() != 0;
        
        String s = String.valueOf(val).trim();
        if (s.length() == 0 || "null".equalsIgnoreCase(s)) return false;
        // For text, only 1, true and yes count as true, so "no" and "0" are false.
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    private static boolean isBlankString(String s) {
        // The literal text null also counts as blank, so a member_expire of "null" means no
        // expiry.
        return s == null || s.trim().length() == 0 || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean isMember(JSONObject obj) {
        // Reads only is_member, skipping the member_type and permanent checks that getMemberType
        // applies first.
        return obj != null && isTrueValue(obj.opt("is_member"));
    }
}
