/*
 * Shows the terms text and records which version the user agreed to, keeping everything in the
 * terms_prefs SharedPreferences. The screen first shows any cached copy, then a background thread
 * fetches the terms, caches them and applies them on the UI thread, or falls back to built-in text
 * when nothing is shown yet. Agreeing stores the displayed version under agreed_version, where
 * "unknown" means the user agreed without a known version. Static helpers read the agreement state
 * and check in the background whether the server version differs from the agreed one.
 */
package com.veltera.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.HttpUtil;

import org.json.JSONObject;

public class TermsActivity extends BaseActivity {

    /**
     * Receives the new server version on the main thread from checkForUpdate.
     */
    public interface VersionCallback { void onVersionReady(String version); }

    private TextView titleView, bodyView;
    private CheckBox agreeCheckBox;
    private TextView agreeButton;
    /**
     * mandatory shows the agree bar. openMain, which defaults to mandatory, makes a confirmed
     * agreement also start MainActivity.
     */
    private boolean mandatory;
    private boolean openMain;
    /**
     * Holds the version of the terms now on screen, which becomes the stored agreed version when
     * the user confirms.
     */
    private String agreedVersion = "";
    private String versionLabel = "";
    private String termsTitle = "";

    /** 正文若以标题开头，剥掉标题及其后的换行和空格，以免标题重复 */
    private static String trimPrefix(String text, String title, String displayTitle) {
        if (text == null || text.length() == 0) return text;
        String strip = null;
        // The display title is tried first because it begins with the plain title; checking the
        // plain title first would leave the version label in the body.
        if (displayTitle != null && displayTitle.length() > 0 && text.startsWith(displayTitle)) {
            strip = text.substring(displayTitle.length());
        } else if (title != null && title.length() > 0 && text.startsWith(title)) {
            strip = text.substring(title.length());
        }
        if (strip != null) {
            // Only newlines, carriage returns and spaces are skipped, so "Terms\n\n Body" with
            // title "Terms" becomes "Body". Text that starts with neither title is returned
            // unchanged.
            int s = 0;
            while (s < strip.length() && (strip.charAt(s) == '\n' || strip.charAt(s) == '\r' || strip.charAt(s) == ' ')) s++;
            text = strip.substring(s);
        }
        return text;
    }
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_terms);

        mandatory = getIntent().getBooleanExtra("mandatory", false);
        openMain = getIntent().getBooleanExtra("openMain", mandatory);

        titleView = (TextView) findViewById(R.id.tv_terms_title);
        bodyView = (TextView) findViewById(R.id.tv_terms_body);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_terms_agree);
        agreeButton = (TextView) findViewById(R.id.btn_terms_agree);

        // 非强制模式不显示底部操作栏
        if (!mandatory) {
            findViewById(R.id.terms_agree_bar).setVisibility(View.GONE);
        }

        // 先用默认标题，服务端返回后更新
        termsTitle = getString(R.string.terms_default_title);
        // The checkbox gets the default title now and is relabelled when applyTerms or
        // showFallbackTerms runs.
        agreeCheckBox.setText(getString(R.string.terms_agree_checkbox, termsTitle));

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { setResult(RESULT_CANCELED); finish(); }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!agreeCheckBox.isChecked()) {
                    Toast.makeText(TermsActivity.this, R.string.terms_need_agree, Toast.LENGTH_SHORT).show();
                    return;
                }
                String ver = agreedVersion;
                if (ver == null || ver.length() == 0) {
                    // With no version on screen, the cached server version is used. If that is
                    // empty too, "unknown" is stored so that hasAgreed still reports agreement.
                    ver = getSharedPreferences("terms_prefs", MODE_PRIVATE).getString("cache_version", "");
                }
                if (ver == null || ver.length() == 0) ver = "unknown";
                // commit writes synchronously, so the agreement is stored before MainActivity
                // starts or the result is delivered.
                getSharedPreferences("terms_prefs", MODE_PRIVATE)
                    .edit().putString("agreed_version", ver).commit();
                if (openMain) {
                    startActivity(new Intent(TermsActivity.this, MainActivity.class));
                }
                setResult(RESULT_OK);
                finish();
            }
        });

        loadTerms();
    }

    private void loadTerms() {
        final SharedPreferences prefs = getSharedPreferences("terms_prefs", MODE_PRIVATE);
        String cachedText = prefs.getString("cache_text", null);
        // A cached copy is shown at once so the screen is not blank while the request runs.
        if (cachedText != null && cachedText.length() > 0) {
            applyTerms(prefs.getString("cache_version", ""),
                       prefs.getString("cache_version_label", ""),
                       prefs.getString("cache_title", ""), cachedText);
        }

        new Thread(new Runnable() { public void run() {
            try {
                String body = HttpUtil.get(VelteraApi.getBaseUrl() + "/api/terms.php");
                JSONObject json = new JSONObject(body);
                if (json.optInt("code") == 200) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        final String ver = data.optString("version", "");
                        final String label = data.optString("version_label", "");
                        final String title = data.optString("title", "");
                        final String text = data.optString("text", "");
                        // Only a non-empty text replaces the cache and the screen. A bad code,
                        // missing data, empty text or any exception ends in showFallbackTerms
                        // instead.
                        if (text.length() > 0) {
                            prefs.edit().putString("cache_version", ver)
                                .putString("cache_version_label", label)
                                .putString("cache_title", title)
                                .putString("cache_text", text).commit();
                            runOnUiThread(new Runnable() { public void run() {
                                applyTerms(ver, label, title, text);
                            }});
                            return;
                        }
                    }
                }
                showFallbackTerms();
            } catch (Throwable t) { showFallbackTerms(); }
        }}).start();
    }

    public static void checkForUpdate(final Context context, final VersionCallback callback) {
        if (context == null) return;
        final String agreed = getAgreedVersion(context);
        // This is true when agreed_version holds "unknown": getAgreedVersion maps that to empty,
        // while hasAgreed still sees a value.
        final boolean agreedVersionUnknown = agreed.length() == 0 && hasAgreed(context);
        new Thread(new Runnable() { public void run() {
            try {
                String body = HttpUtil.get(VelteraApi.getBaseUrl() + "/api/terms.php");
                JSONObject json = new JSONObject(body);
                if (json.optInt("code") == 200) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        final String ver = data.optString("version", "");
                        // A blank server version, or one equal to the agreed version, ends the
                        // check with no writes and no callback.
                        if (ver.length() == 0) return;
                        // 版本未变化则无需处理
                        if (ver.equals(agreed)) return;
                        final String label = data.optString("version_label", "");
                        final String title = data.optString("title", "");
                        final String text = data.optString("text", "");
                        SharedPreferences.Editor pe = context.getSharedPreferences("terms_prefs", MODE_PRIVATE).edit();
                        // The cache is refreshed only when the response carries text, but the
                        // editor is still committed for the agreed_version write below.
                        if (text.length() > 0) {
                            pe.putString("cache_version", ver)
                              .putString("cache_version_label", label)
                              .putString("cache_title", title)
                              .putString("cache_text", text);
                        }
                        // 已同意但版本未知：静默记录服务端版本为已同意
                        if (agreedVersionUnknown) pe.putString("agreed_version", ver);
                        pe.commit();
                        // 静默同步时不回调
                        if (!agreedVersionUnknown) {
                            // For a user who has never agreed, agreed is empty, so any server
                            // version triggers the callback. An "unknown" agreement is instead
                            // upgraded silently.
                            runOnMainThread(new Runnable() { public void run() {
                                try { if (callback != null) callback.onVersionReady(ver); } catch (Throwable ig) {}
                            }});
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }}).start();
    }

    private void applyTerms(String version, String label, String title, String text) {
        if (version == null) version = "";
        // An empty incoming version keeps the one already on screen, so a response without a
        // version does not erase the cached version.
        if (version.length() == 0 && agreedVersion != null && agreedVersion.length() > 0) {
            version = agreedVersion;
        }
        agreedVersion = version;
        versionLabel = (label != null) ? label : "";
        termsTitle = (title != null && title.length() > 0) ? title : getString(R.string.terms_default_title);

        // 有版本标签时附在标题后
        String displayTitle = termsTitle;
        if (versionLabel.length() > 0) {
            // The label is wrapped between the two escaped characters after the title, and
            // trimPrefix receives both the plain and the labelled forms.
            displayTitle = termsTitle + "\uFF08" + versionLabel + "\uFF09";
        }
        titleView.setText(displayTitle);
        bodyView.setText(trimPrefix(text, termsTitle, displayTitle));
        agreeCheckBox.setText(getString(R.string.terms_agree_checkbox, displayTitle));

        try {
            SharedPreferences lp = getSharedPreferences("terms_prefs", MODE_PRIVATE);
            String cur = lp.getString("agreed_version", "");
            // Backfills a version for someone who agreed while it was unknown: a stored "unknown"
            // with version 3 on screen becomes 3. An empty stored value fails hasAgreed and is
            // left alone.
            boolean agreedVersionMissing = (cur == null || cur.length() == 0 || "unknown".equals(cur));
            if (agreedVersion.length() > 0 && agreedVersionMissing) {
                if (hasAgreed(this)) {
                    lp.edit().putString("agreed_version", agreedVersion).commit();
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void runOnMainThread(Runnable r) {
        // Posting through the main looper runs the runnable on the UI thread; if posting throws,
        // the runnable is run on the calling thread instead.
        try { new Handler(Looper.getMainLooper()).post(r); }
        catch (Throwable t) { try { r.run(); } catch (Throwable ig) {} }
    }

    public static boolean hasAgreed(Context ctx) {
        try {
            String av = ctx.getSharedPreferences("terms_prefs", MODE_PRIVATE).getString("agreed_version", null);
            return av != null && av.length() > 0;
        } catch (Throwable t) { return false; }
    }

    public static String getAgreedVersion(Context ctx) {
        try {
            String v = ctx.getSharedPreferences("terms_prefs", MODE_PRIVATE).getString("agreed_version", "");
            // "unknown" reads as empty here, although hasAgreed counts it as agreement.
            if (v != null && "unknown".equals(v)) v = "";
            return (v != null) ? v : "";
        } catch (Throwable t) { return ""; }
    }

    private void showFallbackTerms() {
        runOnUiThread(new Runnable() { public void run() {
            String cur = (bodyView.getText() != null) ? bodyView.getText().toString() : "";
            // The fallback replaces the body only if it is empty or still equals the terms_loading
            // string, so cached or fetched terms already on screen stay.
            if (cur.length() == 0 || cur.equals(getString(R.string.terms_loading))) {
                termsTitle = getString(R.string.terms_default_title);
                titleView.setText(termsTitle);
                bodyView.setText(R.string.terms_fallback);
                agreeCheckBox.setText(getString(R.string.terms_agree_checkbox, termsTitle));
            }
        }});
    }
}
