/*
 * Keeps one device token per install and talks to the app server for daily check-in, the
 * leaderboard and a one-time device report. The token lives in a static cache; loadToken fills it
 * from a private file that stores the token XOR-masked with a fixed key and then Base64-encoded,
 * saveToken writes that same format, and getOrCreateToken generates a random token only when
 * nothing can be loaded. Each network method starts its own background thread and calls its
 * callback on that thread, never the main thread, so callers must post any UI work themselves.
 * reportDevice gathers device details on the calling thread and sends them at most once per
 * process.
 */
package com.veltera.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.veltera.app.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备管理器
 *
 * 职责：
 * 1. 生成并持久化设备标识（token）。
 * 2. 远程签到（调用 /api/checkin.php）。
 * 3. 获取排行榜（调用 /api/leaderboard.php）。
 * 4. 收集并上报设备信息（调用 /api/report_device.php）。
 */
public class DeviceManager {

    /**
     * Process-wide token cache shared by loadToken, saveToken and getOrCreateToken. Once it is
     * non-null, loadToken returns it without reading the file, so later changes to the file go
     * unseen until the process restarts.
     */
    private static String cachedToken = null;
    private static boolean tokenLoaded = false;
    // 进程内只上报一次设备信息
    private static volatile boolean deviceReported = false;

    /** 签到回调 */
    public interface SignInCallback {
        /**
         * The message is already built from localized strings by dailySign, and this runs on the
         * worker thread.
         */
        void onSignedIn(int coins, int bonus, int streak, int totalCoins, String msg);
        /**
         * msg can be null when it comes from an exception that has no message.
         */
        void onSignFailed(String msg);
    }

    /** 排行榜回调 */
    public interface LeaderboardCallback {
        /**
         * Never null; it is empty when the server sends no list.
         */
        void onLoaded(ArrayList<LeaderboardEntry> list);
        void onError(String msg);
    }

    /** 排行榜条目 */
    public static class LeaderboardEntry {
        /**
         * Falls back to the 1-based position in the server list when the item has no rank.
         */
        public int rank;
        public String nickname;
        public String avatar;
        public String time;
        public int streak;
    }

    // ─── 简单的 Base64 编解码 ─────

    // 使用固定密钥进行 XOR 混淆
    private static byte[] xorWithKey(byte[] data) {
        // The same fixed key is used on save and on load, and XOR undoes itself, so applying this
        // twice gives back the input. The key repeats every keyBytes.length bytes because of i %
        // keyBytes.length.
        byte[] keyBytes = "3e8f7a1c5b6d9e2f".getBytes();
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return result;
    }

    /**
     * Standard Base64 with '=' padding and no line breaks: each pass turns up to three bytes into
     * four characters. For example, the single byte 0x4D gives 0x4D>>>2 = 19 ('T'), then (0x4D &
     * 3)<<4 = 16 ('Q'), then "==", so the result is "TQ==".
     */
    private static String base64Encode(byte[] data) {
        final String BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < data.length) {
            int b0 = data[i++] & 0xFF;
            // -1 marks a missing byte. Masked values run from 0 to 255, so the marker can never
            // clash with real data.
            int b1 = (i < data.length) ? (data[i++] & 0xFF) : -1;
            int b2 = (i < data.length) ? (data[i++] & 0xFF) : -1;

            sb.append(BASE64_CHARS.charAt(b0 >>> 2));
            int second = (b1 == -1) ? 0 : b1 >>> 4;
            sb.append(BASE64_CHARS.charAt(((b0 & 0x03) << 4) | second));
            // A missing b1 means the input has ended, so breaking after the padding cannot skip
            // any data.
            if (b1 == -1) { sb.append("=="); break; }
            int third = (b2 == -1) ? 0 : b2 >>> 6;
            sb.append(BASE64_CHARS.charAt(((b1 & 0x0F) << 2) | third));
            if (b2 == -1) { sb.append("="); break; }
            sb.append(BASE64_CHARS.charAt(b2 & 0x3F));
        }
        return sb.toString();
    }

    /**
     * Drops the padding, then decodes four-character groups into a buffer sized from the unpadded
     * length. For example, "TQ==" becomes "TQ", so the buffer holds 1 byte; b0=19 and b1=16 give
     * (19<<2)|(16>>>4) = 77 = 0x4D, and the bounds checks then skip the other two writes.
     */
    private static byte[] base64Decode(String base64) {
        if (base64 == null) return new byte[0];
        base64 = base64.trim();
        final String BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // 去掉末尾的填充字符
        if (base64.endsWith("==")) base64 = base64.substring(0, base64.length() - 2);
        else if (base64.endsWith("=")) base64 = base64.substring(0, base64.length() - 1);
        byte[] buf = new byte[base64.length() * 3 / 4];
        int outPos = 0;
        // At least two characters must remain, because one leftover character cannot form a byte.
        for (int i = 0; i < base64.length() && i + 1 < base64.length(); i += 4) {
            int b0 = BASE64_CHARS.indexOf(base64.charAt(i));
            int b1 = BASE64_CHARS.indexOf(base64.charAt(i + 1));
            int b2 = (i + 2 < base64.length()) ? BASE64_CHARS.indexOf(base64.charAt(i + 2)) : 0;
            int b3 = (i + 3 < base64.length()) ? BASE64_CHARS.indexOf(base64.charAt(i + 3)) : 0;
            // Decoding stops at the first group whose first two characters are not in the
            // alphabet. What was written so far is returned after the trim below.
            if (b0 < 0 || b1 < 0) break;
            buf[outPos++] = (byte) ((b0 << 2) | (b1 >>> 4));
            // These bounds checks let a final group of two or three characters produce only one or
            // two bytes.
            if (outPos < buf.length) buf[outPos++] = (byte) (((b1 & 0x0F) << 4) | (b2 >>> 2));
            if (outPos < buf.length) buf[outPos++] = (byte) (((b2 & 0x03) << 6) | b3);
        }
        // Returns a trimmed copy when an early stop left the buffer partly filled.
        if (outPos < buf.length) {
            byte[] result = new byte[outPos];
            System.arraycopy(buf, 0, result, 0, outPos);
            return result;
        }
        return buf;
    }

    /**
     * 从文件读取 token（XOR 混淆后 base64 编码存储）
     * 文件路径: /data/data/<pkg>/files/.cache/check.md5
     * 格式: "MD5: <base64编码的XOR后数据>"
     */
    public static String loadToken(Context context) {
        // Never generates a token. It returns null when the file is missing, lacks the prefix, or
        // cannot be read.
        if (cachedToken != null) return cachedToken;
        try {
            File cacheFile = new File(context.getFilesDir(), ".cache/check.md5");
            if (cacheFile.exists()) {
                RandomAccessFile raf = new RandomAccessFile(cacheFile, "r");
                byte[] data = new byte[(int) raf.length()];
                raf.readFully(data);
                raf.close();
                String fileContent = new String(data, "UTF-8").trim();
                // 解析 "MD5: <base64>" 格式
                if (fileContent.startsWith("MD5: ")) {
                    // substring(5) skips the five-character prefix, and trim drops the newline
                    // that saveToken adds.
                    String base64Encoded = fileContent.substring(5).trim();
                    byte[] decoded = base64Decode(base64Encoded);
                    decoded = xorWithKey(decoded);  // 还原 XOR
                    // saveToken encodes as UTF-8, so decoding as UTF-8 gives back the original
                    // string.
                    cachedToken = new String(decoded, "UTF-8");
                    tokenLoaded = true;
                    Log.d("DeviceManager", "token loaded from file");
                    return cachedToken;
                }
            }
        } catch (Exception e) {
            // Any failure only logs and returns null, which makes getOrCreateToken create a new
            // token and save it.
            Log.e("DeviceManager", "load token from file failed", e);
        }
        return null;
    }

    /**
     * 保存 token 到文件（XOR 混淆后 base64 编码）
     * 格式: "MD5: <base64编码的XOR后数据>"
     */
    public static void saveToken(Context context, String token) {
        // Updates the cache before writing the file, so the token stays in memory for this process
        // even if the write fails. A null token clears the cache and leaves any existing file
        // untouched.
        Log.d("DeviceManager", "saveToken: " + HttpUtil.maskSensitive(token));
        cachedToken = token;
        tokenLoaded = true;
        if (token == null) return;
        try {
            File cacheDir = new File(context.getFilesDir(), ".cache");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            File cacheFile = new File(cacheDir, "check.md5");
            // 对 token 进行 XOR 混淆，然后编码为 base64
            byte[] tokenBytes = token.getBytes("UTF-8");
            byte[] encrypted = xorWithKey(tokenBytes);
            String encodedData = base64Encode(encrypted);
            // The trailing newline is removed by the trim in loadToken.
            String output = "MD5: " + encodedData + "\n";
            RandomAccessFile raf = new RandomAccessFile(cacheFile, "rw");
            raf.write(output.getBytes("UTF-8"));
            raf.close();
            Log.d("DeviceManager", "token saved to file");
        } catch (Exception e) {
            Log.e("DeviceManager", "save token to file failed, keeping in memory", e);
        }
    }

    /**
     * 生成随机 token（24 字节随机数的 base64 字符串）
     */
    private static String generateToken() {
        // 24 bytes divide evenly into groups of three, so the encoded token is always exactly 32
        // characters with no padding.
        SecureRandom rand = new SecureRandom();
        byte[] bytes = new byte[24];
        rand.nextBytes(bytes);
        return base64Encode(bytes);
    }

    /**
     * 获取或生成设备 token（首次调用时持久化）
     */
    public static String getOrCreateToken(Context context) {
        String token = loadToken(context);
        // An empty string loaded from the file also counts as having no token.
        if (token == null || token.length() == 0) {
            token = generateToken();
            saveToken(context, token);
        }
        return token;
    }

    /**
     * 远程签到
     */
    public static void dailySign(final Context context, final String apiKey,
                                 final SignInCallback callback) {
        // Runs on a new thread, so the callback methods run there too.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Headers go in as a flat list of name, value pairs.
                    ArrayList<String> headers = new ArrayList<String>();
                    headers.add("API-Key");
                    headers.add(apiKey);
                    String url = "http://app-server.example/api/checkin.php";
                    Log.d("DeviceManager", "dailySign POST " + HttpUtil.maskSensitive(url));
                    // The POST body is empty; only the API-Key header identifies the caller.
                    String response = HttpUtil.postForm(url, "", headers);
                    Log.d("DeviceManager", "dailySign response: " + HttpUtil.maskSensitive(response));
                    // A null or empty reply fails at once with a localized message.
                    if (response == null || response.length() == 0) {
                        if (callback != null) callback.onSignFailed(context.getString(R.string.server_empty_response));
                        return;
                    }
                    // These defaults stand for failure; 400 is a local marker used when the JSON
                    // cannot be parsed.
                    int code = 400;
                    String msg = context.getString(R.string.sign_in_failed);
                    int coins = 0;
                    int bonus = 0;
                    int streak = 0;
                    int totalCoins = 0;
                    boolean alreadyChecked = false;
                    try {
                        JSONObject json = new JSONObject(response);
                        // optInt returns 0 when "code" is missing, so a reply without a code
                        // counts as a failure.
                        code = json.optInt("code");
                        if (code != 200) {
                            msg = json.optString("msg", context.getString(R.string.sign_in_failed));
                        } else {
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                coins = data.optInt("coins", 0);
                                bonus = data.optInt("bonus", 0);
                                streak = data.optInt("streak", 0);
                                totalCoins = data.optInt("total_coins", 0);
                                alreadyChecked = data.optBoolean("already_checked", false);
                            }
                            msg = json.optString("msg", alreadyChecked
                                    ? context.getString(R.string.sign_in_already)
                                    : context.getString(R.string.sign_in_success));
                        }
                    } catch (JSONException e) {
                        code = 400;
                        msg = context.getString(R.string.sign_in_failed);
                    }
                    // On success the server's msg is ignored and a local message is built instead.
                    // Already checked in gives only that string; otherwise the bonus, streak and
                    // total parts are added only when they are positive. For example, bonus 0,
                    // streak 3 and total 120 give the success text plus the streak and total
                    // parts.
                    if (code == 200) {
                        String message;
                        if (alreadyChecked) {
                            message = context.getString(R.string.sign_in_already);
                        } else {
                            StringBuilder sb = new StringBuilder(context.getString(R.string.sign_in_success));
                            if (bonus > 0) {
                                sb.append(context.getString(R.string.sign_bonus, Integer.valueOf(bonus)));
                            }
                            if (streak > 0) {
                                sb.append(context.getString(R.string.sign_streak, Integer.valueOf(streak)));
                            }
                            if (totalCoins > 0) {
                                sb.append(context.getString(R.string.sign_total, Integer.valueOf(totalCoins)));
                            }
                            message = sb.toString();
                        }
                        if (callback != null) callback.onSignedIn(coins, bonus, streak, totalCoins, message);
                    } else {
                        if (callback != null) callback.onSignFailed(msg);
                    }
                } catch (Exception e) {
                    Log.e("DeviceManager", "sign failed", e);
                    // Network and other errors arrive here; the message can be null.
                    if (callback != null) callback.onSignFailed(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * 获取排行榜
     * type 为空时默认 today
     */
    public static void fetchLeaderboard(final String type, final LeaderboardCallback callback) {
        // Runs on a new thread, so the callback methods run there too.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only null falls back to "today"; an empty string is sent as it is.
                    String t = (type != null) ? type : "today";
                    String url = "http://app-server.example/api/leaderboard.php?type=" + t;
                    String response = HttpUtil.get(url);
                    // A null or non-JSON reply throws here and reaches onError through the catch
                    // block below.
                    JSONObject json = new JSONObject(response);
                    int code = json.optInt("code");
                    if (code == 200) {
                        JSONObject data = json.optJSONObject("data");
                        JSONArray arr = data.optJSONArray("list");
                        ArrayList<LeaderboardEntry> list = new ArrayList<LeaderboardEntry>();
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                // getJSONObject throws on an element that is not an object, which
                                // drops the whole list and goes to onError.
                                JSONObject item = arr.getJSONObject(i);
                                LeaderboardEntry entry = new LeaderboardEntry();
                                entry.rank = item.optInt("rank", i + 1);
                                entry.nickname = item.optString("nickname", "");
                                entry.avatar = item.optString("avatar", "");
                                entry.time = item.optString("time", "");
                                entry.streak = item.optInt("streak", 0);
                                list.add(entry);
                            }
                        }
                        if (callback != null) callback.onLoaded(list);
                    } else {
                        if (callback != null) callback.onError(json.optString("msg", "error"));
                    }
                } catch (Exception e) {
                    Log.e("DeviceManager", "leaderboard failed", e);
                    if (callback != null) callback.onError(e.getMessage());
                }
            }
        }).start();
    }

    // ─── 设备信息收集与上报 ────────────────────────────────────

    // 反射读取对象的 int 字段（用于获取 densityDpi），失败返回 -1
    private static int readIntField(Object obj, String name) {
        // Uses getField, so only public fields are found. Any failure, including a missing field,
        // gives -1, which collectDeviceInfo turns into an empty value.
        try {
            java.lang.reflect.Field f = obj.getClass().getField(name);
            return f.getInt(obj);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * A null value or any lookup failure gives "", so callers always get a non-null string.
     */
    private static String readStaticField(Class c, String name) {
        try {
            java.lang.reflect.Field f = c.getField(name);
            Object v = f.get(null);
            return v == null ? "" : String.valueOf(v);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 收集本机公开的设备信息（设备型号、系统版本、屏幕、应用版本）
     */
    public static LinkedHashMap<String, String> collectDeviceInfo(Context context) {
        // LinkedHashMap keeps insertion order, so reportDevice sends the form fields in the order
        // they are put here. Build fields are always present, with "" for missing values; the
        // screen and app-version keys are left out entirely when their lookups throw.
        LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
        Class buildClass = null;
        Class versionClass = null;
        try { buildClass = Build.class; } catch (Throwable t) {}
        try { versionClass = Build.VERSION.class; } catch (Throwable t) {}

        if (buildClass != null) {
            info.put("manufacturer", readStaticField(buildClass, "MANUFACTURER"));
            info.put("brand", readStaticField(buildClass, "BRAND"));
            info.put("model", readStaticField(buildClass, "MODEL"));
            info.put("device", readStaticField(buildClass, "DEVICE"));
            info.put("display_id", readStaticField(buildClass, "DISPLAY"));
            info.put("abi", readStaticField(buildClass, "CPU_ABI"));
        }
        if (versionClass != null) {
            info.put("android_version", readStaticField(versionClass, "RELEASE"));
            // Reads the SDK field as a string through the same reflective helper as the other
            // fields.
            info.put("sdk_int", readStaticField(versionClass, "SDK"));
            if (info.get("android_version").length() == 0) {
                info.put("android_version", readStaticField(buildClass, "MODEL"));
            }
        }

        // 屏幕信息
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            info.put("screen", dm.widthPixels + "x" + dm.heightPixels);
            int densityDpi = readIntField(dm, "densityDpi");
            // A non-positive or failed read is stored as an empty string.
            info.put("density", densityDpi > 0 ? String.valueOf(densityDpi) : "");
        } catch (Throwable t) {}

        // 应用版本
        try {
            // Flags are 0; if the package lookup throws, both app-version keys are left out.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("app_version", nullToEmpty(pi.versionName));
            info.put("app_version_code", String.valueOf(pi.versionCode));
        } catch (Throwable t) {}

        return info;
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * 上报设备信息到服务端（进程内只发送一次）。
     * apiKey 为空时直接跳过；失败时只记录日志。
     *
     * @param apiKey 登录拿到的 API-Key
     */
    public static void reportDevice(final Context context, final String apiKey) {
        // Returns before the one-time flag is set, so a call without a key does not use up the
        // single report.
        if (context == null || apiKey == null || apiKey.length() == 0) return;
        // Checking and setting the flag under the class lock stops two concurrent callers from
        // both reporting. Because the flag is set before sending, a failed send is never retried
        // in this process.
        synchronized (DeviceManager.class) {
            if (deviceReported) return;
            deviceReported = true;
        }
        // Collected on the calling thread before the worker starts; the worker only reads the map.
        final LinkedHashMap<String, String> info = collectDeviceInfo(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> headers = new ArrayList<String>();
                    headers.add("API-Key");
                    headers.add(apiKey);
                    HttpUtil.FormParams params = new HttpUtil.FormParams();
                    for (Map.Entry<String, String> e : info.entrySet()) {
                        params.add(e.getKey(), e.getValue());
                    }
                    String url = "http://app-server.example/api/report_device.php";
                    // The body is built by FormParams from the collected pairs; the reply is only
                    // logged.
                    String response = HttpUtil.postForm(url, params.toString(), headers);
                    Log.d("DeviceManager", "reportDevice -> " + HttpUtil.maskSensitive(response));
                } catch (Throwable t) {
                    // Catching Throwable means no failure reaches the caller; it is only logged as
                    // a warning.
                    Log.w("DeviceManager", "reportDevice 失败（忽略）: " + t.getMessage());
                }
            }
        }).start();
    }
}
