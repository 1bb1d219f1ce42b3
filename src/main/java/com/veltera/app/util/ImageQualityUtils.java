/*
 * Turns the stored image-quality preference into a size multiplier and a size limit, and tags URLs
 * with the chosen quality.
 */
package com.veltera.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ImageQualityUtils {

    /**
     * Multiplies minSide by the level but caps the result at twice minSide. For minSide 720, level
     * 4 gives 2880, clamped to 1440, while level 1 gives 720. A minSide of 0 or less gives 480.
     */
    public static int computeTargetSize(int minSide, int qualityLevel) {
        int maxSide;
        if (minSide <= 0) {
            maxSide = 480;
        } else {
            maxSide = minSide * qualityLevel;
            int maxClamp = minSide * 2;
            
            if (maxSide > maxClamp) maxSide = maxClamp;
        }
        return maxSide;
    }

    public static String getImageQuality(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        return sp.getString("image_quality", "medium");
    }

    public static String appendImageQuality(Context ctx, String url) {
        // Appends the quality as a URL fragment, for example "#q=medium" with the default setting.
        return url + "#q=" + getImageQuality(ctx);
    }

    /**
     * "low" gives 1, "high" gives 4, and "medium" or any other stored value gives 2.
     */
    public static int getQualityLevel(Context ctx) {
        String q = getImageQuality(ctx);
        if ("low".equals(q)) return 1;
        if ("high".equals(q)) return 4;
        return 2;
    }
}
