/*
 * Decides which locale the app displays in. getAppLanguage reads the saved language code and
 * localeForCode maps it to a Locale. When no known code is saved, isChineseDevice and
 * isTraditionalChineseRegion decide from the device locale instead. wrapContextWithLocale applies
 * the chosen locale to a Context, and isChineseLanguage gives the same decision as a boolean. The
 * public methods catch their own failures and fall back to the unchanged context or to false.
 */
package com.veltera.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.reflect.Method;
import java.util.Locale;

public class LocaleUtils {

    /**
     * Returns an empty string when nothing is saved or the preferences cannot be read.
     */
    public static String getAppLanguage(Context ctx) {
        String lang = "";
        try {
            SharedPreferences sp = ctx.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            lang = sp.getString("app_language", "");
        } catch (Throwable ignore) {
        }
        return lang;
    }

    /**
     * Recognises only zh, zh_tw and en; anything else, including the empty default, returns null
     * so the device locale decides.
     */
    private static Locale localeForCode(String lang) {
        if ("zh".equals(lang)) return Locale.SIMPLIFIED_CHINESE;
        if ("zh_tw".equals(lang)) return new Locale("zh", "TW");
        if ("en".equals(lang)) return Locale.ENGLISH;
        return null;
    }

    /**
     * A saved zh or zh_tw means true and a saved en means false. With no saved choice the device
     * language decides, so a device set to yue counts as Chinese.
     */
    public static boolean isChineseLanguage(Context ctx) {
        try {
            String lang = getAppLanguage(ctx);
            if ("zh".equals(lang) || "zh_tw".equals(lang)) return true;
            if ("en".equals(lang)) return false;
            return isChineseDevice(ctx);
        } catch (Throwable t) {
            return false;
        }
    }

    public static Context wrapContextWithLocale(Context ctx) {
        try {
            String lang = getAppLanguage(ctx);
            Locale locale = localeForCode(lang);
            // With no recognised saved code, a Chinese device in a traditional-Chinese region gets
            // Locale.TRADITIONAL_CHINESE. Any other Chinese device gets its context back
            // untouched, and every non-Chinese device is switched to English.
            if (locale == null) {
                if (isChineseDevice(ctx)) {
                    if (isTraditionalChineseRegion(ctx)) {
                        locale = Locale.TRADITIONAL_CHINESE;
                    } else {
                        locale = null;
                    }
                } else {
                    locale = Locale.ENGLISH;
                }
                if (locale == null) return ctx;
            }
            try {
                // createConfigurationContext is looked up reflectively; when the call succeeds, a
                // new Context carrying the locale is returned and the original is left as it was.
                Method m = Context.class.getMethod("createConfigurationContext", Configuration.class);
                Configuration conf = new Configuration(ctx.getResources().getConfiguration());
                conf.locale = locale;
                return (Context) m.invoke(ctx, conf);
            } catch (Throwable ignore) {
            }
            // Fallback: updates the existing Resources in place, so the original ctx is returned
            // but now resolves strings in the new locale.
            Resources res = ctx.getResources();
            Configuration conf = new Configuration(res.getConfiguration());
            conf.locale = locale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        } catch (Throwable t) {
        }
        return ctx;
    }

    /**
     * Uses the language of the resource configuration, or the JVM default locale if that cannot be
     * read. Codes starting with zh, plus cn, yue and wuu, count as Chinese.
     */
    private static boolean isChineseDevice(Context ctx) {
        String lang = null;
        try {
            Configuration cfg = ctx.getResources().getConfiguration();
            if (cfg.locale != null) {
                lang = cfg.locale.getLanguage();
            }
        } catch (Throwable ignore) {
        }
        if (lang == null) {
            try {
                lang = Locale.getDefault().getLanguage();
            } catch (Throwable ignore) {
            }
        }
        if (lang == null) return false;
        return lang.startsWith("zh") || lang.equals("cn") || lang.equals("yue") || lang.equals("wuu");
    }

    private static boolean isTraditionalChineseRegion(Context ctx) {
        String lang = null;
        String country = null;
        try {
            Locale loc = ctx.getResources().getConfiguration().locale;
            if (loc != null) {
                lang = loc.getLanguage();
                country = loc.getCountry();
            }
        } catch (Throwable ignore) {
        }
        if (lang == null) {
            try {
                Locale def = Locale.getDefault();
                lang = def.getLanguage();
                country = def.getCountry();
            } catch (Throwable ignore) {
            }
        }
        if (lang == null) return false;
        // A country of TW, HK or MO in any letter case returns true at once; otherwise the full
        // locale string is searched for those suffixes.
        if (country != null) {
            if (country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("HK") || country.equalsIgnoreCase("MO")) {
                return true;
            }
        }
        String full = null;
        try {
            full = ctx.getResources().getConfiguration().locale == null ? null : ctx.getResources().getConfiguration().locale.toString().toLowerCase();
        } catch (Throwable ignore) {
        }
        // Built from lang and country only when the configuration's locale string could not be
        // read; for example, zh with CN gives "zh_cn".
        if (full == null && country != null) {
            full = (lang + "_" + (country == null ? "" : country)).toLowerCase();
        }
        if (full != null) {
            return full.contains("_tw") || full.contains("_hk") || full.contains("_mo") || full.contains("-tw") || full.contains("-hk") || full.contains("-mo");
        }
        return false;
    }
}
