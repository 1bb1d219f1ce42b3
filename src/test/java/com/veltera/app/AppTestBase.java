/*
 * Shared Robolectric setup for the app's tests, run under the zh-rCN locale so screens show their
 * Chinese resource strings. Before each test it takes the shared StandInServer and resets it, so
 * rows one test changed never reach the next. loginAs copies a seeded user's columns into the
 * preferences the app reads. The app does its network work off the main thread, so tests call
 * waitUntil, which drains the main looper over and over until a condition holds. The dialog
 * helpers find their targets by exact visible text through findText.
 */
package com.veltera.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.veltera.stub.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Starts the stand-in server (seeded afresh for each test) and waits for the app's threads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public abstract class AppTestBase {
    /**
     * Set anew before every test; subclasses seed data and check results by reading and changing
     * server.state directly.
     */
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.shared();
        // The instance from shared() outlives a single test, so without reset the rows changed by
        // an earlier test would still be there.
        server.reset();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Terms agreed, as after the first start. */
    protected static void agreeTerms() {
        // commit writes synchronously, so the agreed version is stored before the caller goes on
        // to start an activity.
        context().getSharedPreferences("terms_prefs", Context.MODE_PRIVATE).edit()
                .putString("agreed_version", "3").commit();
    }

    /** Logged in as the seeded user with that email (the keys MainActivity's login stores). */
    protected void loginAs(String email) {
        // The row's id must be a Long, or the cast chain below throws; it is unboxed to long and
        // then narrowed to the int the app stores.
        java.util.Map<String, Object> u = server.state.find("users", "email", email);
        context().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                .putString("api_key", (String) u.get("api_key"))
                .putString("username", email)
                .putString("password", (String) u.get("password"))
                .putInt("user_id", (int) (long) (Long) u.get("id"))
                .putString("nickname", (String) u.get("nickname"))
                .putString("avatar", (String) u.get("avatar"))
                .commit();
    }

    /** Runs the main looper until the condition holds (the app's work runs on its own threads). */
    protected static void waitUntil(Callable<Boolean> condition) {
        // The ten-second limit is wall-clock time from this call, not looper time, which advances
        // by 16 ms per pass.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Advancing the clock by a frame also runs layout passes (list scroll callbacks).
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
                // Boolean.TRUE.equals also treats a null result from the condition as not yet.
                if (Boolean.TRUE.equals(condition.call())) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                // The real sleep gives the app's background threads time to progress between
                // polls.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // The timeout's own AssertionError is rethrown as is; any other exception from the
            // condition is wrapped below so the test fails with it as the cause.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first view under root that is a TextView showing exactly that text, or null. */
    protected static TextView findText(View root, String text) {
        // Depth-first, parent before children, so the first match in layout order wins; the match
        // is on the whole text, not a substring.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing that text in the latest dialog. */
    protected static void clickInDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog gives null when no dialog has been shown, so this line then throws
        // before the text check.
        TextView v = findText(d.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in the dialog");
        v.performClick();
        // Idling runs the click's posted main-thread work, such as the dialog closing, before the
        // caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest DialogUtils input dialog and confirms it. */
    protected static void answerInputDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_dialog_input)).setText(text);
        clickInDialog(context().getString(R.string.ok));
    }
}
