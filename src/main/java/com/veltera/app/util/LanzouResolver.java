/*
 * Always returns null from resolveDownloadUrl, whatever share URL, password or context it
 * receives, so every caller has to handle an unresolved link in its own way.
 */
package com.veltera.app.util;

import android.content.Context;

/**
 * Stand-in for a third-party resolver that turns a Lanzou share page into a direct file link.
 * The share page's format is not part of this project, so nothing is resolved here: the answer
 * is always null, and the detail screen runs its own fallback (copy the link, offer the browser).
 */
public class LanzouResolver {

    private LanzouResolver() {
    }

    /** Returns the direct file URL for a share page, or null when it cannot be resolved. */
    public static String resolveDownloadUrl(String shareUrl, String password, Context context) {
        return null;
    }
}
