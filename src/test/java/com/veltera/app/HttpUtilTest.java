/*
 * Checks the one HTTP helper that all server calls use, against the test server from AppTestBase.
 * An empty body must come back as an empty string after a single request. Cookies from a
 * Set-Cookie header of several lines must join the restored ones. A login post's redirect must be
 * followed.
 */
package com.veltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltera.app.util.HttpUtil;
import com.veltera.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/** The one request path that every screen's calls go through: answers, redirects and the session cookie. */
public class HttpUtilTest extends AppTestBase {

    @Before
    public void noCookie() {
        // Each test starts with an empty saved cookie, so cookies left by an earlier test can't
        // make the contains checks pass.
        HttpUtil.saveSessionCookie("");
    }

    @Test
    public void aPostWithAnEmptyAnswerIsSentOnce() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        server.route("/api/empty.php", r -> {
            calls.incrementAndGet();
            return "";
        });
        assertEquals("", HttpUtil.postForm("http://server.example/api/empty.php", "a=1"));
        // A count of 1 proves the empty answer was not sent a second time.
        assertEquals(1, calls.get());
    }

    @Test
    public void everyCookieOfAnAnswerJoinsTheRestoredOnes() throws Exception {
        server.route("/api/two-cookies.php", r -> {
            StandInServer.Response resp = new StandInServer.Response(200, "text/plain", "ok".getBytes());
            // The two cookies arrive as two lines of one header value, and both must be kept.
            resp.headers.put("Set-Cookie", "a=1; Path=/\nb=2; Path=/");
            return resp;
        });
        HttpUtil.saveSessionCookie("remember=abc");
        // The fetch must add a PHPSESSID cookie without dropping the restored one.
        HttpUtil.fetchSessionCookie();
        String cookie = HttpUtil.getSessionCookie();
        assertTrue(cookie, cookie.contains("remember=abc") && cookie.contains("PHPSESSID="));

        HttpUtil.get("http://server.example/api/two-cookies.php");
        cookie = HttpUtil.getSessionCookie();
        assertTrue(cookie, cookie.contains("a=1") && cookie.contains("b=2") && cookie.contains("remember=abc"));
    }

    @Test
    public void aRootRelativeRedirectIsFollowedOnTheSameHost() throws Exception {
        String page = HttpUtil.postForm("http://server.example/login.php",
                "email=alice%40example.com&password=alice-pass");
        // The text only appears if the login's root-relative redirect was followed on
        // server.example.
        assertTrue(page, page.contains("已登录"));
    }
}
