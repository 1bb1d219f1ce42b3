/*
 * Lets a signed-in user edit nickname, bio and a device filter made of an on/off flag, an OS, an
 * OS version and an architecture. The screen is seeded from the "user_prefs" SharedPreferences,
 * and the server's user_info response then overwrites it on a background thread. Three
 * single-choice dialogs move index fields and raise per-field changed flags. saveProfile validates
 * the input, posts a form body on a worker thread, and on code 200 writes the accepted values back
 * to prefs and finishes with RESULT_OK. onCreate must bind the views and build osNames and
 * archNames before loadPreferences, which indexes into both arrays.
 */
package com.veltera.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.LocaleUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {

    private EditText nicknameEditText;
    private EditText bioEditText;
    /**
     * Held as a plain View but cast to CheckBox wherever it is read or set, so the toggle_enable
     * view in the layout must be a CheckBox or a subclass of one, or those casts throw
     * ClassCastException.
     */
    private View deviceFilterToggle;
    private TextView osTextView;
    private TextView osVersionTextView;
    private EditText osVersionEditText;
    private TextView archTextView;

    /**
     * Keys that are stored in prefs and sent to the server, index-aligned with osNames built in
     * onCreate; for example index 3, "wm", shows as the localized Windows Mobile label.
     */
    private String[] osKeys = {"android", "ios", "j2me", "wm"};
    private String[] osNames;
    /**
     * Localized labels that are themselves stored and sent as the architecture value, so a value
     * saved while another language was active will not match in loadPreferences and falls back to
     * index 0.
     */
    private String[] archNames;

    /**
     * Positions in osKeys/osNames, in the array from buildOsVersionNames (where 0 is the unknown
     * entry) and in archNames; all start at 0 until loadPreferences restores them.
     */
    private int osIndex = 0;
    private int osVersionIndex = 0;
    private int archIndex = 0;

    /**
     * Set when the user picks from a dialog, or types another version for a non-Android OS. Filter
     * fields left untouched are neither sent nor stored on save, so their server values stay as
     * they are.
     */
    private boolean osChanged = false;
    private boolean osVersionChanged = false;
    private boolean archChanged = false;

    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);

        String nickname = prefs.getString("nickname", "");
        nicknameEditText.setText(nickname);

        String bio = prefs.getString("bio", "");
        bioEditText.setText(bio);

        boolean enabled = prefs.getBoolean("device_filter_enabled", false);
        ((CheckBox) deviceFilterToggle).setChecked(enabled);

        // Defaults to "android" when nothing is stored, and the two alternate Windows Mobile
        // spellings are mapped to "wm" before the lookup; a key not in osKeys leaves osIndex at 0,
        // i.e. Android.
        String os = prefs.getString("device_filter_os", "android");
        if ("windowsmobile".equalsIgnoreCase(os) || "winmo".equalsIgnoreCase(os)) os = "wm";
        osIndex = 0;
        for (int i = 0; i < osKeys.length; i++) {
            if (osKeys[i].equals(os)) {
                osIndex = i;
                break;
            }
        }
        osTextView.setText(osNames[osIndex]);

        // Runs before the version is restored so that only the control matching the current OS is
        // visible: the picker for Android, the free-text field otherwise.
        updateOsVersionVisibility();

        // Default 9 is "Android 2.3" (item 0 is the unknown entry, item 9 is androidVersions[8]);
        // a stored index outside 0..40, such as 50, resets to 0.
        int versionIndex = prefs.getInt("device_filter_os_version", 9);
        String[] versionNames = buildOsVersionNames();
        if (versionIndex < 0 || versionIndex >= versionNames.length) {
            versionIndex = 0;
        }
        osVersionIndex = versionIndex;
        osVersionTextView.setText(versionNames[osVersionIndex]);

        // The typed version is restored whatever the OS is, so it survives switching back and
        // forth even though the field is hidden for Android.
        String customVersion = prefs.getString("device_filter_os_version_custom", "");
        osVersionEditText.setText(customVersion);

        boolean isZh = LocaleUtils.isChineseLanguage(this);
        // The default is a literal chosen by LocaleUtils and is compared against archNames from
        // string resources; when nothing matches, index 0 is used.
        String arch = prefs.getString("device_filter_arch", isZh ? "32位" : "32-bit");
        archIndex = 0;
        for (int i = 0; i < archNames.length; i++) {
            if (archNames[i].equals(arch)) {
                archIndex = i;
                break;
            }
        }
        archTextView.setText(archNames[archIndex]);
    }

    private void updateOsVersionVisibility() {
        // The bounds check keeps a bad index from throwing; any OS other than "android" swaps the
        // picker for the text field.
        boolean isAndroid = (osIndex >= 0 && osIndex < osKeys.length && "android".equals(osKeys[osIndex]));
        osVersionTextView.setVisibility(isAndroid ? View.VISIBLE : View.GONE);
        osVersionEditText.setVisibility(isAndroid ? View.GONE : View.VISIBLE);
    }

    /**
     * Picking an item updates the index, label and visibility and closes the dialog; Cancel leaves
     * both the index and osChanged untouched.
     */
    private void showOsDialog() {
        new AlertDialog.Builder(wrapWithTheme(this))
                .setTitle(R.string.device_filter_os)
                .setSingleChoiceItems(osNames, osIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        osIndex = which;
                        osChanged = true;
                        osTextView.setText(osNames[osIndex]);
                        updateOsVersionVisibility();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showOsVersionDialog() {
        // The names are rebuilt on each call so the labels follow the current default locale, and
        // the listener reads from this same array, so the label shown matches the item picked.
        final String[] versions = buildOsVersionNames();
        new AlertDialog.Builder(wrapWithTheme(this))
                .setTitle(R.string.device_filter_os_version)
                .setSingleChoiceItems(versions, osVersionIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        osVersionIndex = which;
                        osVersionChanged = true;
                        osVersionTextView.setText(versions[osVersionIndex]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showArchDialog() {
        new AlertDialog.Builder(wrapWithTheme(this))
                .setTitle(R.string.device_filter_arch)
                .setSingleChoiceItems(archNames, archIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        archIndex = which;
                        archChanged = true;
                        archTextView.setText(archNames[archIndex]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Does nothing without an api_key; otherwise it fetches user_info off the UI thread and
     * applies the result through runOnUiThread. Any exception is swallowed, which leaves the
     * locally loaded values on screen.
     */
    private void fetchRemoteProfile() {
        final SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        final String apiKey = prefs.getString("api_key", "");
        if (apiKey.length() == 0) return;

        final String baseUrl = VelteraApi.getBaseUrl();
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<String> headers = new ArrayList<String>();
                    headers.add("API-Key");
                    headers.add(apiKey);
                    JSONObject json = HttpUtil.getJson(baseUrl + "/api/user_info.php", headers);
                    // A response code other than 200, or a missing data object, returns without
                    // touching the UI or prefs.
                    if (json.optInt("code") != 200) return;

                    final JSONObject data = json.optJSONObject("data");
                    if (data == null) return;

                    final String nickname = data.optString("nickname", "");
                    final String bio = data.optString("bio", "");
                    // The server sends the flag as an int, and only 1 counts as enabled; any other
                    // value or an absent key gives false.
                    final boolean enabled = data.optInt("device_filter_enabled", 0) == 1;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // An empty nickname or bio from the server does not blank the local
                            // text, but the enabled flag is always applied and persisted, even
                            // when it is false.
                            if (nickname.length() > 0) {
                                nicknameEditText.setText(nickname);
                            }
                            if (bio.length() > 0) {
                                bioEditText.setText(bio);
                            }
                            if (deviceFilterToggle != null) {
                                ((CheckBox) deviceFilterToggle).setChecked(enabled);
                            }
                            prefs.edit().putBoolean("device_filter_enabled", enabled).commit();
                        }
                    });
                } catch (Exception e) {
                    /* ignore */
                }
            }
        }).start();
    }

    /**
     * All view state is read on the UI thread and copied into finals before the worker thread
     * starts, so later edits do not affect a request already in flight.
     */
    private void saveProfile() {
        final SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        final String apiKey = prefs.getString("api_key", "");
        if (apiKey.length() == 0) {
            Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
            return;
        }

        final String nickname = nicknameEditText.getText().toString().trim();
        if (nickname.length() == 0) {
            Toast.makeText(this, R.string.nickname_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Limits apply after trimming and count UTF-16 chars: a 21-character nickname is refused,
        // and so is a 101-character bio.
        if (nickname.length() > 20) {
            Toast.makeText(this, R.string.nickname_too_long, Toast.LENGTH_SHORT).show();
            return;
        }

        final String bio = bioEditText.getText().toString().trim();
        if (bio.length() > 100) {
            Toast.makeText(this, R.string.bio_too_long, Toast.LENGTH_SHORT).show();
            return;
        }

        final boolean enabled = ((CheckBox) deviceFilterToggle).isChecked();
        final String selectedOs = osKeys[osIndex];
        boolean isAndroidOs = "android".equals(selectedOs);
        final int versionSelectedIndex = osVersionIndex;
        final String selectedArch = archNames[archIndex];
        final String[] versionNames = buildOsVersionNames();
        final String customOsVersion = osVersionEditText.getText().toString().trim();
        // Android takes the picked label and other OSes take the typed text; for example English
        // index 9 gives "Android 2.3", which becomes "2.3" after the prefix strip, and index 0
        // "Android Unknown" becomes "Unknown".
        String rawOsVersion = isAndroidOs
                ? (versionSelectedIndex >= 0 && versionSelectedIndex < versionNames.length ? versionNames[versionSelectedIndex] : "")
                : customOsVersion;
        // Strip the localized "安卓" or "Android " prefix from the version text
        final String selectedOsVersion = rawOsVersion.replaceFirst("^(安卓|Android )", "");
        // Other OSes have no dialog: a typed version that differs from the stored one counts as changed
        if (!isAndroidOs && !customOsVersion.equals(prefs.getString("device_filter_os_version_custom", ""))) {
            // The flag is set on the activity itself, so it stays set for a later save if this
            // request fails.
            osVersionChanged = true;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Nickname and the enabled flag are always sent. Bio is sent only when
                    // non-empty, and each filter field only when its changed flag is set, so the
                    // server keeps its value for untouched fields.
                    StringBuilder postData = new StringBuilder();
                    postData.append("nickname=").append(URLEncoder.encode(nickname, "UTF-8"));
                    if (bio.length() > 0) {
                        postData.append("&bio=").append(URLEncoder.encode(bio, "UTF-8"));
                    }
                    // Sent as "1"/"0", which matches the int that fetchRemoteProfile reads back.
                    postData.append("&device_filter_enabled=").append(enabled ? "1" : "0");
                    if (osChanged) {
                        postData.append("&device_filter_os=").append(URLEncoder.encode(selectedOs, "UTF-8"));
                    }
                    if (osVersionChanged) {
                        postData.append("&device_filter_os_version=").append(URLEncoder.encode(selectedOsVersion, "UTF-8"));
                    }
                    if (archChanged) {
                        postData.append("&device_filter_arch=").append(URLEncoder.encode(selectedArch, "UTF-8"));
                    }

                    List<String> headers = new ArrayList<String>();
                    headers.add("API-Key");
                    headers.add(apiKey);
                    String baseUrl = VelteraApi.getBaseUrl();
                    String response = HttpUtil.postForm(baseUrl + "/api/update_profile.php", postData.toString(), headers);

                    // A body that is not JSON throws here and ends in the catch below, which shows
                    // the failure prefix plus the exception message.
                    JSONObject json = new JSONObject(response);
                    if (json.optInt("code") == 200) {
                        // Only after the server accepts: nickname, bio and enabled are always
                        // written, and device_filter_changed is set true on every successful save.
                        SharedPreferences.Editor editor = prefs.edit()
                                .putString("nickname", nickname)
                                .putString("bio", bio)
                                .putBoolean("device_filter_enabled", enabled)
                                .putBoolean("device_filter_changed", true);
                        if (osChanged) {
                            editor.putString("device_filter_os", selectedOs);
                        }
                        if (osVersionChanged) {
                            // The picker index and the typed text are stored together, whichever
                            // OS was active, so both controls restore on the next load.
                            editor.putInt("device_filter_os_version", versionSelectedIndex);
                            editor.putString("device_filter_os_version_custom", customOsVersion);
                        }
                        if (archChanged) {
                            editor.putString("device_filter_arch", selectedArch);
                        }
                        editor.commit();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(EditProfileActivity.this, R.string.device_filter_saved, Toast.LENGTH_SHORT).show();
                                // RESULT_OK tells the calling activity that the profile changed
                                // before this screen closes.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    } else {
                        // Shows the server's msg, falling back to the localized failure prefix
                        // when the response has no msg.
                        final String msg = json.optString("msg", getString(R.string.save_failed_prefix));
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(EditProfileActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(EditProfileActivity.this, getString(R.string.save_failed_prefix) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds 41 labels: item 0 is the unknown entry, and item i+1 is androidVersions[i] with a
     * localized prefix. For example, in a Chinese locale item 1 is "安卓1.0". The language comes
     * from Locale.getDefault, not LocaleUtils, and stored indices point into this fixed order.
     */
    private static String[] buildOsVersionNames() {
        String[] androidVersions = {
                "1.0", "1.1", "1.5", "1.6", "2.0", "2.0.1", "2.1", "2.2", "2.3", "2.3.3",
                "3.0", "3.1", "3.2", "4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4", "4.4W",
                "5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9.0", "10", "11", "12",
                "12L", "13", "14", "15", "16", "17", "18", "19", "20"
        };
        // 根据语言环境显示不同前缀
        boolean isZh = false;
        try {
            Locale locale = Locale.getDefault();
            isZh = locale.getLanguage().startsWith("zh");
        } catch (Throwable ex) {
            // ignore
        }
        String[] items = new String[androidVersions.length + 1];
        items[0] = isZh ? "未知版本" : "Android Unknown";
        for (int i = 0; i < androidVersions.length; i++) {
            String prefix = isZh ? "安卓" : "Android ";
            items[i + 1] = prefix + androidVersions[i];
        }
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Must be built before loadPreferences, which matches stored arch text against it; index 0
        // is the 32-bit label and index 1 the 64-bit one.
        archNames = new String[]{getString(R.string.device_arch_32), getString(R.string.device_arch_64)};

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        nicknameEditText = (EditText) findViewById(R.id.et_nickname);
        bioEditText = (EditText) findViewById(R.id.et_bio);
        deviceFilterToggle = findViewById(R.id.toggle_enable);
        osTextView = (TextView) findViewById(R.id.tv_os);
        osVersionTextView = (TextView) findViewById(R.id.tv_os_version);
        osVersionEditText = (EditText) findViewById(R.id.et_os_version);
        archTextView = (TextView) findViewById(R.id.tv_arch);

        // The order must match osKeys, because the same index selects both the label and the key
        // that is sent.
        osNames = new String[]{"Android", "iOS", "J2ME", getString(R.string.device_os_windows_mobile)};
        // Shows the index-0 labels until loadPreferences replaces them from prefs a few lines
        // below.
        osTextView.setText(osNames[osIndex]);
        osVersionTextView.setText(buildOsVersionNames()[osVersionIndex]);
        archTextView.setText(archNames[archIndex]);

        osTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOsDialog();
            }
        });

        osVersionTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOsVersionDialog();
            }
        });

        archTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showArchDialog();
            }
        });

        // Local values go on screen first, and the remote fetch then overwrites nickname, bio and
        // the flag once its response arrives.
        loadPreferences();
        fetchRemoteProfile();

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveProfile();
            }
        });
    }
}
