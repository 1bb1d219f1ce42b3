/*
 * Sends HTTP GET and POST requests over HttpURLConnection and keeps one shared session cookie
 * string that every request sends and every response updates. The public entry points (get,
 * getJson, postForm, postBody, getBytes, openRequest) all go through openConnection, which encodes
 * the URL, sets fixed headers plus the current cookie, and turns off automatic redirects.
 * Responses then pass through mergeSetCookies, so each Set-Cookie rewrites the static cookie
 * string, and redirects are followed by recursing with a counter. initSession should be called
 * with a Context first: without it cookies stay in memory only and the cached client header keeps
 * the version "unknown".
 */
package com.veltera.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the cookie string, application context and cached client header are
 * process-wide; the synchronized methods share the class lock.
 */
public class HttpUtil {

    /**
     * Maps a nibble 0–15 to an uppercase hex digit, e.g. 11 gives 11 - 10 + 'A' = 'B'. encodeUrl
     * only ever passes values in that range.
     */
    private static char toHexDigit(int value) {
        return value < 10 ? (char)(value + '0') : (char)(value - 10 + 'A');
    }

    /**
     * Each pattern keeps the key or header name through $1 and replaces only the value, e.g.
     * "a=1&token=abc&b=2" becomes "a=1&token=***&b=2". Null returns null and empty returns as is.
     * If the regex engine throws, a fixed placeholder is returned so the raw text is never logged.
     */
    static String maskSensitive(String log) {
        if (log == null) {
            return null;
        }
        if (log.length() == 0) {
            return log;
        }
        try {
            // The value class stops at '&', whitespace or a quote, so only that one parameter's
            // value is replaced.
            String cleaned = log.replaceAll("(?i)(api[_-]?key|password|passwd|pwd|token|access[_-]?token)=([^&\\s\"']+)", "$1=***");
            cleaned = cleaned.replaceAll("(?i)(Cookie\\s*[:=]\\s*)([^\\s;]+)", "$1***");
            cleaned = cleaned.replaceAll("(?i)(Set-Cookie\\s*:\\s*)([^\\s;]+)", "$1***");
            // Session ids are masked here as well because they can also appear as bare query or
            // cookie pairs, outside a Cookie header.
            cleaned = cleaned.replaceAll("(?i)(PHPSESSID|sessionid|session_id|sid)=([^&\\s;\"']+)", "$1=***");
            return cleaned;
        } catch (Throwable ignored) {
            return "(日志脱敏失败，已隐藏)";
        }
    }

    /**
     * formBody must already be URL-encoded, for example the output of FormParams.toString().
     */
    public static String postForm(String url, String formBody) throws IOException {
        return postBody(url, formBody, null, "application/x-www-form-urlencoded");
    }

    /**
     * headers is a flat list of alternating names and values, as read by openConnection.
     */
    public static String postForm(String url, String formBody, List headers) throws IOException {
        return postBody(url, formBody, headers, "application/x-www-form-urlencoded");
    }

    /**
     * Starts the redirect count at zero. The charset is appended later, so contentType must not
     * already carry one.
     */
    public static String postBody(String url, String body, List headers, String contentType) throws IOException {
        return postWithRetry(url, body, headers, contentType, 0);
    }

    /**
     * Makes one POST attempt; unlike GET, an empty body is not retried, and retryCount counts only
     * redirects here.
     */
    private static String postWithRetry(String url, String body, List headers, String contentType, int retryCount) throws IOException {
        HttpURLConnection conn = null;
        try {
            String logBody = body;
            // Only the first 200 characters go to the first log line.
            if (logBody != null && logBody.length() > 200) logBody = logBody.substring(0, 200) + "...";
            Log.d("NetWorkUtil", "POST " + maskSensitive(url) + "  data=" + maskSensitive(logBody));
            conn = openConnection(url, "POST", headers);
            conn.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            // Encoding happens before Content-Length is set so the header gives the byte count,
            // e.g. two Chinese characters give 6 UTF-8 bytes.
            byte[] postData = (body != null) ? body.getBytes("UTF-8") : new byte[0];
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
            Log.d("NetWorkUtil", "sending POST data: " + maskSensitive(body));
            // The body must be written before getResponseCode sends the request; getOutputStream
            // works because openConnection enabled output for POST.
            OutputStream out = conn.getOutputStream();
            out.write(postData);
            out.flush();
            out.close();
            int code = conn.getResponseCode();
            Log.d("NetWorkUtil", "POST response code: " + code);
            // Only 301, 302 and 307 are followed, since automatic redirects are off; every other
            // code, including other 3xx, goes to readResponseBody.
            if (code == 301 || code == 302 || code == 307) {
                String loc = conn.getHeaderField("Location");
                Log.d("NetWorkUtil", "redirect to: " + loc);
                return followRedirect(conn, url, headers, "POST", body, contentType, retryCount);
            }
            return readResponseBody(conn, code);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Repeats a GET whose body comes back empty until retryCount reaches 2, so one URL gets at
     * most three requests. Redirects share the same counter, so after one redirect (count 1) only
     * one empty-body retry remains.
     */
    private static String getWithRetry(String url, List headers, int retryCount) throws IOException {
        HttpURLConnection conn = null;
        try {
            Log.d("NetWorkUtil", "GET " + maskSensitive(url));
            conn = openConnection(url, "GET", headers);
            // The read timeout replaces the 15 s set in openConnection with 30 s for GETs.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.connect();
            int code = conn.getResponseCode();
            Log.d("NetWorkUtil", "GET response code: " + code + " for " + maskSensitive(url));
            if (code == 301 || code == 302 || code == 307) {
                return followRedirect(conn, url, headers, "GET", null, null, retryCount);
            }
            String resp = readResponseBody(conn, code);
            // readResponseBody returns "" when no stream is available, so a 4xx or 5xx without a
            // body is also retried.
            if ((resp == null || resp.length() == 0) && retryCount < 2) {
                Log.d("NetWorkUtil", "empty GET response, retrying...");
                return getWithRetry(url, headers, retryCount + 1);
            }
            return resp;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Cookies are merged before the body is read, so error responses update the session too. For
     * codes of 400 and above it tries the error stream, then the input stream; below 400 an
     * IOException propagates.
     */
    private static String readResponseBody(HttpURLConnection conn, int code) throws IOException {
        mergeSetCookies(conn);
        InputStream is = null;
        try {
            if (code >= 400) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }
        } catch (IOException e) {
            if (code < 400) throw e;
            Log.d("NetWorkUtil", "getErrorStream failed, falling back to getInputStream: " + e.getMessage());
        }
        if (is == null && code >= 400) {
            try {
                is = conn.getInputStream();
            } catch (IOException e) {
                Log.d("NetWorkUtil", "getInputStream also failed: " + e.getMessage());
            }
        }
        if (is == null) {
            return "";
        }
        // Once the running total passes 1048576 bytes the read aborts with an IOException; a body
        // of exactly 1048576 bytes is accepted.
        int limit = 1024 * 1024; // 1MB 限制
        ArrayList chunks = new ArrayList();
        int totalRead = 0;
        byte[] tmp = new byte[4096];
        int n;
        try {
            while ((n = is.read(tmp)) != -1) {
                totalRead += n;
                if (totalRead > limit) {
                    Log.w("NetWorkUtil", "response too large (" + totalRead + " bytes), aborting");
                    throw new IOException("响应数据过大 (" + totalRead + " 字节)");
                }
                // Each chunk is copied because tmp is reused by the next read.
                byte[] chunk = new byte[n];
                System.arraycopy(tmp, 0, chunk, 0, n);
                chunks.add(chunk);
            }
        } finally {
            is.close();
        }
        // The total is exact after the loop, so the chunks are joined into one array sized once.
        byte[] bs = new byte[totalRead];
        int offset = 0;
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = (byte[]) chunks.get(i);
            System.arraycopy(chunk, 0, bs, offset, chunk.length);
            offset += chunk.length;
        }
        chunks.clear();
        // Always decoded as UTF-8, whatever charset the response declares.
        String result = new String(bs, "UTF-8");
        Log.d("NetWorkUtil", "response body (" + result.length() + " bytes): " + maskSensitive(result.substring(0, Math.min(result.length(), 500))));
        return result;
    }

    /**
     * Throws once retryCount reaches 5: counts 0 to 4 are followed, so five redirects succeed and
     * a sixth fails. Cookies are merged before disconnecting so the next request picks them up
     * through getSessionCookie in openConnection.
     */
    private static String followRedirect(HttpURLConnection conn, String url, List headers, String method, String body, String contentType, int retryCount) throws IOException {
        if (retryCount >= 5) {
            throw new IOException("重定向次数超过上限: " + url);
        }
        mergeSetCookies(conn);
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        if (location == null || location.length() == 0) {
            throw new IOException("重定向缺少Location");
        }
        // A Location not starting with "http" (which covers https) is resolved against the current
        // URL, so a bare path keeps the current scheme and host.
        if (!location.startsWith("http")) {
            location = new URL(new URL(url), location).toString();
        }
        // A POST with a body is re-sent as a POST for all three codes; a POST with a null body
        // continues as a GET.
        if ("POST".equals(method) && body != null) {
            return postWithRetry(location, body, headers, contentType, retryCount + 1);
        }
        return getWithRetry(location, headers, retryCount + 1);
    }

    /**
     * An empty body, or any text whose trimmed form does not start with '{' (a JSON array or an
     * HTML page), raises JSONException before parsing.
     */
    public static JSONObject getJson(String url, List headers) throws IOException, JSONException {
        String result = get(url, headers);
        if (result == null || result.length() == 0) {
            throw new JSONException("返回数据为空: " + url);
        }
        if (!result.trim().startsWith("{")) {
            throw new JSONException("接口返回异常(非JSON): " + url);
        }
        return new JSONObject(result);
    }

    /**
     * Errs toward true: a missing service or a failure outside the inner catches counts as
     * connected. It checks the active network first, then mobile, Wi-Fi and Ethernet, and looks
     * methods up by reflection so a missing method only skips that check.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            Object cm = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Method method = null;
            try {
                method = cm.getClass().getMethod("getActiveNetworkInfo");
            } catch (Exception e) {
            }
            if (method != null) {
                Object info = method.invoke(cm);
                if (isNetworkInfoConnected(info)) return true;
            }
            Method method2 = null;
            try {
                method2 = cm.getClass().getMethod("getNetworkInfo", new Class[]{Integer.TYPE});
            } catch (Exception e) {
            }
            if (method2 != null) {
                int[] checkTypes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
                for (int i = 0; i < checkTypes.length; i++) {
                    try {
                        Object info = method2.invoke(cm, new Object[]{Integer.valueOf(checkTypes[i])});
                        if (isNetworkInfoConnected(info)) return true;
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            // Only when every check ran and none was connected does the method fall through to
            // false.
            return true;
        }
        return false;
    }

    /**
     * A null info, a missing isConnected method or a non-Boolean result all give false.
     */
    private static boolean isNetworkInfoConnected(Object info) {
        try {
            if (info != null) {
                Method isConnected = info.getClass().getMethod("isConnected");
                Object result = isConnected.invoke(info);
                if (result instanceof Boolean) {
                    return ((Boolean) result).booleanValue();
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Buffers the whole stream in memory, failing with an IOException once more than 8388608 bytes
     * have been read. The input is closed after a full read.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bbuf = new byte[1024];
        int len;
        int maxSize = 8 * 1024 * 1024; // 8MB 限制
        int totalRead = 0;
        while ((len = in.read(bbuf)) != -1) {
            totalRead += len;
            if (totalRead > maxSize) {
                Log.w("NetWorkUtil", "stream too large (" + totalRead + " bytes), aborting");
                throw new IOException("数据过大 (" + totalRead + " 字节)");
            }
            baos.write(bbuf, 0, len);
        }
        baos.close();
        in.close();
        return baos.toByteArray();
    }

    /**
     * Builds a URL-encoded key=value string; entries come from a HashMap, so pair order does not
     * follow insertion order, and adding a key again replaces its value.
     */
    public static class FormParams {
        private final Map params = new HashMap();
        private boolean asQuery = false;

        public FormParams add(String key, Object value) {
            // String.valueOf turns a null value into the text "null".
            params.put(key, String.valueOf(value));
            return this;
        }

        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();
            if (asQuery) {
                result.append("?");
            }
            try {
                Set keys = params.keySet();
                for (String key : (Iterable<String>) keys) {
                    // Puts '&' before every pair but the first; the threshold is 1 when the '?'
                    // prefix is already in the buffer.
                    if (result.length() > (asQuery ? 1 : 0)) {
                        result.append("&");
                    }
                    // URLEncoder encodes a space as '+', form style.
                    result.append(URLEncoder.encode(key, "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode((String) params.get(key), "UTF-8"));
                }
                return result.toString();
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public static String get(String url, List headers) throws IOException {
        return getWithRetry(url, headers, 0);
    }

    /**
     * Returns a configured but unconnected connection; callers write or connect afterwards. Caller
     * headers are applied last, and setRequestProperty replaces values, so they can override
     * Cookie, Accept or the other fixed headers.
     */
    public static HttpURLConnection openConnection(String url, String method, List headers) throws IOException {
        String safeUrl = encodeUrl(url);
        URL u = new URL(safeUrl);
        Log.d("NetWorkUtil", "connect " + method + " " + maskSensitive(safeUrl) + "  (raw: " + maskSensitive(url) + ")");
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        Log.d("NetWorkUtil", "connection opened to " + u.getHost());
        // Each HTTPS connection gets a freshly built TLS factory; if building it fails, the
        // platform defaults stay in place.
        if (safeUrl.startsWith("https") && conn instanceof HttpsURLConnection) {
            SSLSocketFactory sslFactory = createSslSocketFactory();
            if (sslFactory != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
                ((HttpsURLConnection) conn).setHostnameVerifier(defaultHostnameVerifier);
            }
        }
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        // Output is enabled only for POST and PUT, the methods that write a body.
        conn.setDoOutput("POST".equals(method) || "PUT".equals(method));
        // Redirects stay visible to callers so they can merge cookies from the 3xx response before
        // following it.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.6261.95 Safari/537.36");
        conn.setRequestProperty("X-App-Client", getUserAgent());
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        // Asking for identity encoding means the body arrives uncompressed and can be read raw.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Referer", "http://app-server.example/");
        conn.setRequestProperty("Origin", "http://app-server.example/");
        String ck = getSessionCookie();
        // The Cookie header is left out while the stored string is empty.
        if (ck.length() > 0) {
            conn.setRequestProperty("Cookie", ck);
        }
        Log.d("NetWorkUtil", "request: " + method + " " + maskSensitive(safeUrl) + "  Cookie=" + maskSensitive(ck));
        // 额外请求头按 名称、值 成对存放
        if (headers != null) {
            // The bound size - 1 drops a trailing name without a value, e.g. size 5 applies pairs
            // (0,1) and (2,3). A pair with a null name or value is skipped.
            for (int i = 0; i < headers.size() - 1; i += 2) {
                String n = (String) headers.get(i);
                String v = (String) headers.get(i + 1);
                if (n != null && v != null) {
                    conn.setRequestProperty(n, v);
                }
            }
        }
        return conn;
    }

    private static void mergeSetCookies(HttpURLConnection conn) {
        // Walks header fields by index until getHeaderField returns null. Index 0 is the status
        // line, whose null key fails equalsIgnoreCase harmlessly, and each Set-Cookie is merged on
        // its own.
        for (int i = 0; conn.getHeaderField(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
                mergeSetCookie(conn.getHeaderField(i));
            }
        }
    }

    /**
     * Does the read-modify-write under the class lock, which getSessionCookie and
     * saveSessionCookie also hold, so concurrent responses don't lose each other's updates.
     * Example: stored "a=1; b=2" plus "b=3; Path=/; HttpOnly" saves "a=1; b=3".
     */
    private static synchronized void mergeSetCookie(String setCookie) {
        if (setCookie == null || setCookie.length() == 0) {
            return;
        }
        Log.d("NetWorkUtil", "Set-Cookie recv: " + maskSensitive(setCookie));
        // LinkedHashMap keeps an existing name in its old position with the new value and appends
        // new names at the end.
        Map cookieMap = new LinkedHashMap();
        String existing = getSessionCookie();
        if (existing != null && existing.length() > 0) {
            String[] arr = existing.split(";");
            for (int i = 0; i < arr.length; i++) {
                String part = arr[i].trim();
                int eq = part.indexOf('=');
                // eq > 0 skips parts without '=' and parts that begin with '='.
                if (eq > 0) {
                    String name = part.substring(0, eq).trim();
                    String value = part.substring(eq + 1).trim();
                    cookieMap.put(name, value);
                }
            }
        }
        String[] newArr = setCookie.split(";");
        for (int i = 0; i < newArr.length; i++) {
            String part = newArr[i].trim();
            int eq = part.indexOf('=');
            if (eq > 0) {
                String lower = part.toLowerCase();
                // Attributes are dropped by prefix. Flags such as Secure and HttpOnly have no '='
                // and were already skipped, and Expires or Max-Age are never evaluated, so a
                // cookie is stored with whatever value the header carries.
                if (lower.startsWith("path") || lower.startsWith("expires") || lower.startsWith("domain") || lower.startsWith("secure") || lower.startsWith("httponly") || lower.startsWith("samesite") || lower.startsWith("max-age")) {
                    continue;
                }
                String name = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                cookieMap.put(name, value);
            }
        }
        StringBuilder sb = new StringBuilder();
        Set entries = cookieMap.entrySet();
        for (Object obj : entries) {
            Map.Entry entry = (Map.Entry) obj;
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append((String) entry.getKey()).append("=").append((String) entry.getValue());
        }
        // Replaces the whole stored string and persists it if a context is set.
        saveSessionCookie(sb.toString());
    }

    /**
     * Looks up the platform default verifier on each call, so it follows any later change to
     * HttpsURLConnection's default.
     */
    public static final HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Null key and trust managers make SSLContext.init use the JSSE defaults. Returns null on
     * failure, and callers then leave the connection's factory unchanged.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            return sc.getSocketFactory();
        } catch (Exception e) {
            Log.e("NetWorkUtil", "创建 SSLFactory 失败: " + e.getMessage());
            return null;
        }
    }

    /** 非空的 http / https 地址 */
    public static boolean isValidUrl(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase();
        return (lower.startsWith("http://") || lower.startsWith("https://")) && lower.length() > 8;
    }

    /**
     * Only the path is examined; without any listed character the URL is returned unchanged.
     * Otherwise every UTF-8 byte except letters, digits, "-_.~/" and '%' becomes %XX, e.g. "/a b"
     * gives "/a%20b". '%' is kept so sequences already encoded are not encoded twice. The rebuilt
     * URL has no fragment, and a parse failure returns the input unchanged.
     */
    public static String encodeUrl(String url) {
        try {
            URL parsed = new URL(url);
            String path = parsed.getPath();
            boolean needsEncoding = false;
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c > 127 || c == ' ' || c == '\'' || c == '"' || c == '<' || c == '>'
                    || c == '#' || c == '\\' || c == '|' || c == '^' || c == '{' || c == '}') {
                    needsEncoding = true; break;
                }
            }
            if (!needsEncoding) return url;
            StringBuilder encoded = new StringBuilder();
            byte[] bytes = path.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masking makes the byte unsigned, e.g. byte -61 becomes 195 (0xC3), written as
                // "%C3".
                int ch = bytes[i] & 0xFF;
                char c = (char) ch;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || c == '/' || c == '%') {
                    encoded.append(c);
                } else {
                    encoded.append('%').append(toHexDigit(ch >> 4)).append(toHexDigit(ch & 0x0F));
                }
            }
            String safePath = encoded.toString();
            String query = parsed.getQuery();
            String result = parsed.getProtocol() + "://" + parsed.getAuthority() + safePath;
            if (query != null) result = result + "?" + query;
            Log.d("NetWorkUtil", "encodeUrl: " + maskSensitive(url) + " -> " + maskSensitive(result));
            return result;
        } catch (Exception e) {
            Log.e("NetWorkUtil", "encodeUrl failed: " + e.getMessage());
            return url;
        }
    }

    /**
     * Built once and then reused for every request in the process.
     */
    private static String userAgent;

    /**
     * Cached on first use, so if a request runs before initSession sets the context, the version
     * stays "unknown" for the process. versionName is read reflectively, and any failure keeps the
     * fallback.
     */
    private static synchronized String getUserAgent() {
        if (userAgent != null) return userAgent;
        String versionName = "unknown";
        try {
            if (appContext != null) {
                PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                Object vn = PackageInfo.class.getField("versionName").get(pi);
                if (vn != null && vn.toString().length() > 0) versionName = vn.toString();
            }
        } catch (Throwable ignored) {}
        String model = null;
        try { model = Build.MODEL; } catch (Throwable ignored) {}
        userAgent = "VelteRa/" + versionName + " (Android " + AndroidVersion.getSdkInt()
            + (model != null && model.length() > 0 ? "; " + model : "") + ")";
        return userAgent;
    }

    /**
     * Matches the host exactly or as a subdomain, case-insensitively; a URL that cannot be parsed
     * gives false.
     */
    public static boolean isWhitelistedHost(String url) {
        try {
            URL u = new URL(url);
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase();
            return host.equals("mirror-host.example") || host.endsWith(".mirror-host.example");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns a TlsHttpConnection only for a GET to an https URL on a whitelisted host, when the
     * SDK is below LOLLIPOP and WolfTls.isAvailable() is true. The && chain evaluates isAvailable
     * last, only after the other checks pass. Every other request wraps openConnection.
     */
    public static HttpConnection openRequest(String url, String method, ArrayList headers) throws IOException {
        if ("GET".equals(method)
            && AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP
            && url.toLowerCase().startsWith("https://")
            && isWhitelistedHost(url)
            && WolfTls.isAvailable()) {
            return new TlsHttpConnection(url, headers);
        }
        return new HttpUrlConnectionWrapper(openConnection(url, method, headers));
    }

    /**
     * Holds the application context taken in initSession, not the caller's context.
     */
    private static Context appContext;
    /**
     * Never null: saveSessionCookie stores "" in place of null.
     */
    private static String sessionCookie = "";

    public static synchronized String getSessionCookie() {
        return sessionCookie;
    }

    /**
     * Makes sure the saved cookie is restored and the background fetch started at most once per
     * process.
     */
    private static boolean sessionRestored = false;

    /**
     * A later call does nothing once restored. If getApplicationContext returned null, the flag
     * stays false so a later call can try again.
     */
    public static synchronized void initSession(Context ctx) {
        if (ctx == null) return;
        if (appContext == null) {
            appContext = ctx.getApplicationContext();
        }
        if (sessionRestored || appContext == null) return;
        sessionRestored = true;
        try {
            android.content.SharedPreferences sp = appContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            String savedCookie = sp.getString("session_cookie", "");
            if (savedCookie != null && savedCookie.length() > 0) {
                sessionCookie = savedCookie;
                Log.d("NetWorkUtil", "restored session cookie: " + maskSensitive(savedCookie));
            }
        } catch (Throwable ignored) {
        }
        // 启动后台线程获取会话Cookie，不阻塞主线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil.fetchSessionCookie();
            }
        }).start();
    }

    /**
     * Does a plain GET to the server root only to collect Set-Cookie headers; it sends no stored
     * Cookie, reads no body, and only logs failures. It skips openConnection, so the fixed client
     * headers and URL encoding are not applied.
     */
    public static void fetchSessionCookie() {
        try {
            URL url = new URL("http://app-server.example/");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                SSLSocketFactory sslFactory = createSslSocketFactory();
                if (sslFactory != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
                    ((HttpsURLConnection) conn).setHostnameVerifier(defaultHostnameVerifier);
                }
            }
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.6261.95 Safari/537.36");
            conn.setRequestProperty("Referer", "http://app-server.example/");
            // Connecting alone is enough, because reading the header fields in mergeSetCookies
            // pulls in the response.
            conn.connect();
            mergeSetCookies(conn);
            conn.disconnect();
        } catch (Exception e) {
            Log.e("NetWorkUtil", "获取Cookie失败: " + e.getMessage());
        }
    }

    /**
     * commit() writes synchronously while the class lock is held; before initSession the value is
     * kept in memory only.
     */
    public static synchronized void saveSessionCookie(String cookie) {
        sessionCookie = cookie == null ? "" : cookie;
        if (appContext != null) {
            try {
                appContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putString("session_cookie", sessionCookie).commit();
            } catch (Throwable ignored) {
            }
        }
    }

    public static String get(String url) throws IOException {
        return get(url, null);
    }

    public static JSONObject getJson(String url) throws IOException, JSONException {
        return getJson(url, null);
    }

    public static byte[] getBytes(String url) throws IOException {
        return getBytes(url, 0);
    }

    /**
     * Follows its own redirects up to five, like followRedirect, but any code other than 200 and
     * those redirects throws, including other 2xx codes.
     */
    private static byte[] getBytes(String url, int redirects) throws IOException {
        HttpURLConnection conn = null;
        Log.d("NetWorkUtil", "getBytes url=" + maskSensitive(url));
        try {
            conn = openConnection(url, "GET", null);
            conn.connect();
            int code = conn.getResponseCode();
            Log.d("NetWorkUtil", "getBytes responseCode=" + code + " for " + maskSensitive(url));
            if (code == 301 || code == 302 || code == 307) {
                String loc = conn.getHeaderField("Location");
                String cl = conn.getHeaderField("Content-Length");
                Log.d("NetWorkUtil", "redirect to " + maskSensitive(loc) + " content-length=" + cl);
                conn.disconnect();
                // The Location check comes before the redirect limit, so a missing Location is
                // reported even at the limit.
                if (loc == null || loc.length() == 0) {
                    throw new IOException("Redirect missing Location");
                }
                if (redirects >= 5) {
                    throw new IOException("重定向次数超过上限: " + url);
                }
                if (!loc.startsWith("http")) {
                    loc = new URL(new URL(url), loc).toString();
                }
                return getBytes(loc, redirects + 1);
            }
            if (code != 200) {
                Log.e("NetWorkUtil", "non-200 response: " + code + " for " + maskSensitive(url));
                throw new IOException("HTTP " + code + ": " + url);
            }
            // Binary downloads get the 8 MiB cap of readStream, not the 1 MiB text cap of
            // readResponseBody.
            byte[] data = readStream(conn.getInputStream());
            Log.d("NetWorkUtil", "getBytes success: " + data.length + " bytes from " + maskSensitive(url));
            return data;
        } catch (IOException e) {
            // The exception is logged with a masked URL and rethrown unchanged; the finally block
            // still disconnects.
            Log.e("NetWorkUtil", "getBytes failed: " + maskSensitive(url) + " - " + e.getMessage());
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
