package com.veltera.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.DialogUtils;
import com.veltera.app.util.FolderPicker;
import com.veltera.app.util.ImageCache;
import com.veltera.app.util.ImageQualityUtils;
import com.veltera.app.util.LocaleUtils;
import com.veltera.app.util.CacheManager;
import com.veltera.app.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    private ListView listView;
    private SettingsAdapter adapter;
    private List<SettingItem> items = new ArrayList<SettingItem>();
    private SettingItem downloadItem;
    private SettingItem qualityItem;
    private SettingItem deviceFilterItem;
    private SettingItem intervalItem;
    /**
     * While true, onItemToggled returns without saving, so a programmatic reset of a CheckBox is
     * not persisted.
     */
    private boolean suppressToggle = false;
    private boolean deviceFilterEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        listView = (ListView) findViewById(R.id.lv_settings);
        listView.setScrollingCacheEnabled(false);

        buildItems();
        adapter = new SettingsAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Rejects a position outside the items list before it is used as an index.
                if (position < 0 || position >= items.size()) return;
                SettingItem item = items.get(position);
                if (item.toggleable) {
                    // The CheckBox in the tapped row is flipped first, so onItemToggled receives
                    // its new state.
                    CheckBox cb = (CheckBox) view.findViewById(R.id.cb_toggle);
                    cb.toggle();
                    onItemToggled(item, cb, cb.isChecked());
                } else if (item.action != null) {
                    item.action.run();
                }
            }
        });
    }

    private void buildItems() {
        items.clear();

        SettingItem editProfile = new SettingItem();
        editProfile.titleRes = R.string.edit_profile;
        editProfile.summaryRes = R.string.settings_edit_profile_summary;
        editProfile.action = new Runnable() {
            public void run() {
                startActivity(new Intent(SettingsActivity.this, EditProfileActivity.class));
            }
        };
        items.add(editProfile);

        SettingItem clearCache = new SettingItem();
        clearCache.titleRes = R.string.clear_cache;
        clearCache.summaryRes = R.string.settings_clear_cache_summary;
        clearCache.action = new Runnable() {
            public void run() { clearCache(); }
        };
        items.add(clearCache);

        SettingItem language = new SettingItem();
        language.titleRes = R.string.settings_language;
        language.summaryRes = R.string.settings_language_summary;
        language.action = new Runnable() {
            public void run() { chooseLanguage(); }
        };
        items.add(language);

        deviceFilterItem = new SettingItem();
        deviceFilterItem.titleRes = R.string.settings_device_filter;
        // Placeholder until loadDeviceFilterState sets the on/off text. A non-null summary takes
        // precedence over summaryRes in getView.
        deviceFilterItem.summary = getString(R.string.settings_device_filter_summary);
        deviceFilterItem.action = new Runnable() {
            public void run() { toggleDeviceFilter(); }
        };
        items.add(deviceFilterItem);
        // Must run after deviceFilterItem is assigned, because refreshDeviceFilterSummary does
        // nothing while it is null. The adapter is still null here, so only the later server reply
        // calls notifyDataSetChanged.
        loadDeviceFilterState();

        downloadItem = new SettingItem();
        downloadItem.titleRes = R.string.download_location;
        updateDownloadSummary(downloadItem);
        downloadItem.action = new Runnable() {
            public void run() { chooseDownloadLocation(); }
        };
        items.add(downloadItem);

        SettingItem autoInstall = new SettingItem();
        autoInstall.titleRes = R.string.settings_auto_install;
        autoInstall.summaryRes = R.string.settings_auto_install_summary;
        autoInstall.toggleable = true;
        autoInstall.prefKey = "auto_install";
        autoInstall.defaultValue = true;
        items.add(autoInstall);

        qualityItem = new SettingItem();
        qualityItem.titleRes = R.string.settings_image_quality;
        updateQualitySummary(qualityItem);
        qualityItem.action = new Runnable() {
            public void run() { chooseImageQuality(); }
        };
        items.add(qualityItem);

        SettingItem about = new SettingItem();
        about.titleRes = R.string.about_us;
        about.summaryRes = R.string.settings_about_summary;
        about.action = new Runnable() {
            public void run() {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        };
        items.add(about);

        intervalItem = new SettingItem();
        intervalItem.titleRes = R.string.settings_interval;
        intervalItem.summaryRes = R.string.settings_interval_summary;
        // Sets summary, so the summaryRes above is never shown for this row.
        refreshIntervalSummary(intervalItem);
        intervalItem.action = new Runnable() {
            public void run() { editInterval(); }
        };
        items.add(intervalItem);

        SettingItem notify = new SettingItem();
        notify.titleRes = R.string.messages_center_title;
        notify.summaryRes = R.string.settings_notify_summary;
        notify.toggleable = true;
        notify.prefKey = "notify_messages";
        notify.defaultValue = false;
        items.add(notify);

        SettingItem autoCheck = new SettingItem();
        autoCheck.titleRes = R.string.settings_auto_check;
        autoCheck.summaryRes = R.string.settings_auto_check_summary;
        autoCheck.toggleable = true;
        autoCheck.prefKey = "auto_check_update";
        autoCheck.defaultValue = true;
        items.add(autoCheck);

        SettingItem checkUpdate = new SettingItem();
        checkUpdate.titleRes = R.string.check_update;
        checkUpdate.summaryRes = R.string.check_update_summary;
        checkUpdate.action = new Runnable() {
            public void run() { UpdateChecker.checkForUpdates(SettingsActivity.this, true); }
        };
        items.add(checkUpdate);
    }

    private void onItemToggled(SettingItem item, CheckBox cb, boolean checked) {
        if (suppressToggle) return;
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        if ("notify_messages".equals(item.prefKey)) {
            applyNotifyToggle(cb, checked, prefs);
            return;
        }
        // commit() writes synchronously. getView re-reads this key on every bind, so the saved
        // value is what the row shows after any refresh.
        prefs.edit().putBoolean(item.prefKey, checked).commit();
    }

    /**
     * Turning notifications on requires a stored api_key. Without one, the box is unchecked again,
     * nothing is saved and the service is not started. Turning them off always saves and stops the
     * service.
     */
    private void applyNotifyToggle(CheckBox cb, boolean checked, SharedPreferences prefs) {
        if (checked) {
            String apiKey = prefs.getString("api_key", "");
            if (apiKey.length() == 0) {
                // The flag is raised only around the reset so the unchecking is not saved as a
                // user choice.
                suppressToggle = true;
                cb.setChecked(false);
                suppressToggle = false;
                Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.edit().putBoolean("notify_messages", true).commit();
            startService(new Intent(this, MessageNotifyService.class));
        } else {
            prefs.edit().putBoolean("notify_messages", false).commit();
            stopService(new Intent(this, MessageNotifyService.class));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Defaults to 120 seconds when nothing is stored. For example, 120 is formatted into
     * settings_interval_summary.
     */
    private void refreshIntervalSummary(SettingItem item) {
        int sec = getSharedPreferences("user_prefs", MODE_PRIVATE)
                .getInt("notify_interval_sec", 120);
        item.summary = getString(R.string.settings_interval_summary, Integer.valueOf(sec));
    }

    /**
     * Custom is checked before external. A custom location with a null or empty path shows "/"
     * rather than a blank suffix.
     */
    private void updateDownloadSummary(SettingItem item) {
        if (StorageUtil.isCustomLocation(this)) {
            String path = StorageUtil.getCustomPath(this);
            if (path == null || path.length() == 0) {
                path = "/";
            }
            item.summary = getString(R.string.download_location_custom)
                    + ": " + path;
        } else if (StorageUtil.isExternalSelected(this)) {
            item.summary = getString(R.string.download_location_external);
        } else {
            item.summary = getString(R.string.download_location_internal);
        }
    }

    /**
     * Anything other than "low" or "high", including null, is shown as medium.
     */
    private void updateQualitySummary(SettingItem item) {
        String q = ImageQualityUtils.getImageQuality(this);
        if ("low".equals(q)) {
            item.summary = getString(R.string.settings_image_quality_low);
        } else if ("high".equals(q)) {
            item.summary = getString(R.string.settings_image_quality_high);
        } else {
            item.summary = getString(R.string.settings_image_quality_medium);
        }
    }

    /**
     * Shows the locally stored value first. If an api_key exists, it then replaces that value with
     * the server's. On error, the stored value stays.
     */
    private void loadDeviceFilterState() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        deviceFilterEnabled = prefs.getBoolean("device_filter_enabled", false);
        refreshDeviceFilterSummary();
        String apiKey = prefs.getString("api_key", "");
        if (apiKey.length() == 0) return;
        VelteraApi.loadDeviceFilter(apiKey, new VelteraApi.DeviceFilterInfoCallback() {
            public void onLoaded(final boolean enabled, String photoUrl, String displayName, String signature) {
                // The callback result is applied on the UI thread because it changes a field and
                // the list.
                runOnUiThread(new Runnable() {
                    public void run() {
                        deviceFilterEnabled = enabled;
                        getSharedPreferences("user_prefs", MODE_PRIVATE).edit()
                                .putBoolean("device_filter_enabled", enabled).commit();
                        refreshDeviceFilterSummary();
                    }
                });
            }
            public void onError(String message) { }
        });
    }

    private void refreshDeviceFilterSummary() {
        if (deviceFilterItem == null) return;
        deviceFilterItem.summary = getString(deviceFilterEnabled
                ? R.string.settings_device_filter_on
                : R.string.settings_device_filter_off);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * The target state is the opposite of the current local value. Local state and prefs change
     * only after the server accepts it.
     */
    private void toggleDeviceFilter() {
        String apiKey = getSharedPreferences("user_prefs", MODE_PRIVATE).getString("api_key", "");
        if (apiKey.length() == 0) {
            Toast.makeText(this, R.string.settings_device_filter_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        final boolean target = !deviceFilterEnabled;
        VelteraApi.setDeviceFilter(target ? 1 : 0, apiKey, new VelteraApi.DeviceFilterCallback() {
            public void onSuccess(final String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        deviceFilterEnabled = target;
                        getSharedPreferences("user_prefs", MODE_PRIVATE).edit()
                                .putBoolean("device_filter_enabled", target)
                                .putBoolean("device_filter_changed", true)
                                .commit();
                        refreshDeviceFilterSummary();
                        // Re-reads the value from the server after the local update.
                        loadDeviceFilterState();
                        // Falls back to the generic saved text when the server message is null or
                        // empty.
                        Toast.makeText(SettingsActivity.this,
                                message != null && message.length() > 0
                                        ? message
                                        : getString(R.string.settings_device_filter_saved),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String text = message;
                        // Removes the "network:" prefix before showing the error. Other messages
                        // are shown unchanged.
                        if (text != null && text.startsWith("network:")) {
                            text = text.substring("network:".length());
                        }
                        Toast.makeText(SettingsActivity.this,
                                getString(R.string.settings_device_filter_failed) + ": " + text,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Indices 0, 1 and 2 map to internal, external and custom. They must match the label order
     * below.
     */
    private void chooseDownloadLocation() {
        int checked = 0;
        if (StorageUtil.isCustomLocation(this)) {
            checked = 2;
        } else if (StorageUtil.isExternalSelected(this)) {
            checked = 1;
        }
        DialogUtils.showSingleChoiceDialog(
                this,
                R.string.download_location,
                new String[] {
                        getString(R.string.download_location_internal),
                        getString(R.string.download_location_external),
                        getString(R.string.download_location_custom)
                },
                checked,
                new DialogUtils.ItemCallback() {
                    public void onItemSelected(int which) {
                        // External is refused when there is no SD card. The stored choice is left
                        // unchanged.
                        if (which == 1 && !StorageUtil.hasExternalSd(SettingsActivity.this)) {
                            Toast.makeText(SettingsActivity.this, R.string.settings_no_external_sd, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Custom writes nothing here. The preference changes only once a folder is
                        // picked.
                        if (which == 2) {
                            chooseCustomDownloadDirectory(StorageUtil.getCustomPath(SettingsActivity.this));
                            return;
                        }
                        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
                        prefs.edit().putString("download_path", which == 1 ? "external" : "internal").commit();
                        updateDownloadSummary(downloadItem);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    private void chooseCustomDownloadDirectory(String initialPath) {
        FolderPicker.show(this, initialPath, R.string.download_location,
                new FolderPicker.PathCallback() {
                    public void onPathSelected(String path) {
                        // Writability is checked before saving. The path is stored even when it is
                        // not writable, and the user is then warned.
                        boolean writable = StorageUtil.isWritable(path);
                        StorageUtil.setCustomPath(SettingsActivity.this, path);
                        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
                        prefs.edit().putString("download_path", "custom").commit();
                        updateDownloadSummary(downloadItem);
                        adapter.notifyDataSetChanged();
                        if (writable) {
                            Toast.makeText(SettingsActivity.this, path, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SettingsActivity.this, R.string.settings_custom_path_unwritable, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Indices 0, 1 and 2 map to low, medium and high. Any unknown stored value preselects medium.
     */
    private void chooseImageQuality() {
        final String[] labels = new String[] {
                getString(R.string.settings_image_quality_low),
                getString(R.string.settings_image_quality_medium),
                getString(R.string.settings_image_quality_high)
        };
        String current = ImageQualityUtils.getImageQuality(this);
        int checked = 1;
        if ("low".equals(current)) {
            checked = 0;
        } else if ("high".equals(current)) {
            checked = 2;
        }
        DialogUtils.showSingleChoiceDialog(this, R.string.settings_image_quality, labels, checked, new DialogUtils.ItemCallback() {
            public void onItemSelected(int which) {
                String quality = "medium";
                if (which == 0) {
                    quality = "low";
                } else if (which == 2) {
                    quality = "high";
                }
                SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
                prefs.edit().putString("image_quality", quality).commit();
                updateQualitySummary(qualityItem);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void editInterval() {
        int current = getSharedPreferences("user_prefs", MODE_PRIVATE)
                .getInt("notify_interval_sec", 120);
        DialogUtils.showInputDialog(
                this,
                R.string.settings_interval_dialog_title,
                getString(R.string.settings_interval_hint),
                InputType.TYPE_CLASS_NUMBER,
                String.valueOf(current),
                new DialogUtils.TextCallback() {
                    public void onTextConfirmed(String input) {
                        // -1 stays when parsing fails, for example on empty text or a value beyond
                        // int range, so the range check rejects it.
                        int sec = -1;
                        try {
                            sec = Integer.parseInt(input);
                        } catch (NumberFormatException e) {
                            // rejected by the range check below
                        }
                        // Accepts 10 to 3600 seconds inclusive. For example, "5" is rejected and
                        // "3600" is saved.
                        if (sec < 10 || sec > 3600) {
                            Toast.makeText(SettingsActivity.this,
                                    R.string.settings_interval_invalid, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        getSharedPreferences("user_prefs", MODE_PRIVATE).edit()
                                .putInt("notify_interval_sec", sec).commit();
                        refreshIntervalSummary(intervalItem);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Index 0 is the system default and is stored as an empty string. Any unrecognised stored code
     * preselects index 0.
     */
    private void chooseLanguage() {
        final String[] labels = new String[] {
                getString(R.string.settings_language_system),
                getString(R.string.settings_language_zh),
                getString(R.string.settings_language_zh_tw),
                getString(R.string.settings_language_en)
        };
        String current = LocaleUtils.getAppLanguage(this);
        int checked = 0;
        if ("zh".equals(current)) {
            checked = 1;
        } else if ("zh_tw".equals(current)) {
            checked = 2;
        } else if ("en".equals(current)) {
            checked = 3;
        }
        DialogUtils.showSingleChoiceDialog(this, R.string.settings_language, labels, checked, new DialogUtils.ItemCallback() {
            public void onItemSelected(int which) {
                String code = "";
                if (which == 1) {
                    code = "zh";
                } else if (which == 2) {
                    code = "zh_tw";
                } else if (which == 3) {
                    code = "en";
                }
                SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
                // commit() finishes writing before restartMain() runs.
                prefs.edit().putString("app_language", code).commit();
                BaseActivity.restartMain();
            }
        });
    }

    private void clearCache() {
        final String[] options = new String[] {
                getString(R.string.clear_image_cache),
                getString(R.string.clear_download_files)
        };
        // Index 0 clears images. Any other index clears downloaded files.
        DialogUtils.showListDialog(this, R.string.cache_manage_title, options, new DialogUtils.ItemCallback() {
            public void onItemSelected(int which) {
                if (which == 0) {
                    clearImageCache();
                } else {
                    clearDownloadFiles();
                }
            }
        });
    }

    private void clearImageCache() {
        // The in-memory cache is cleared on the calling thread. The disk cache is cleared on a
        // background thread, and the toast appears only after the disk clear returns.
        CacheManager.getInstance().clear();
        new Thread(new Runnable() {
            public void run() {
                ImageCache.clearCache(SettingsActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SettingsActivity.this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes only top-level entries of the download folder. A non-empty subdirectory fails
     * File.delete and is counted as a failure.
     */
    private void clearDownloadFiles() {
        new Thread(new Runnable() {
            public void run() {
                int failed = 0;
                try {
                    File dir = new File(StorageUtil.getDownloadDir(SettingsActivity.this));
                    File[] files = dir.listFiles();
                    // listFiles returns null when the folder is missing or unreadable. That case
                    // deletes nothing and reports success.
                    if (files != null) {
                        for (File file : files) {
                            String name = file.getName();
                            // .tmp files are left in place and are not counted as failures.
                            if (!name.endsWith(".tmp") && !file.delete()) {
                                failed++;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception counts as one failure, so the partial message is shown.
                    failed++;
                }
                // Copied into a final local so the inner Runnable can read it.
                final int finalFailed = failed;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SettingsActivity.this,
                                finalFailed > 0 ? R.string.cache_cleared_partial : R.string.cache_cleared,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * One row of the list. Toggleable rows are backed by prefKey with defaultValue. Other rows run
     * action on tap. A non-null summary overrides summaryRes.
     */
    private static class SettingItem {
        int titleRes;
        int summaryRes;
        String summary;
        boolean toggleable;
        String prefKey;
        boolean defaultValue;
        Runnable action;
    }

    private class SettingsAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * The position doubles as the id, since the item list is fixed once built.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_setting, parent, false);
                // Scaling is applied only when a row is inflated. Recycled views are already
                // scaled, and scaling them again would compound.
                float scale = DeviceUtil.getScaleFactor(SettingsActivity.this);
                DeviceUtil.scaleViewTree(convertView, scale);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.summaryView = (TextView) convertView.findViewById(R.id.tv_summary);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_toggle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SettingItem item = items.get(position);
            holder.titleView.setText(item.titleRes);
            if (item.summary != null) {
                holder.summaryView.setText(item.summary);
            } else {
                holder.summaryView.setText(item.summaryRes);
            }
            // Recycled rows may come from a toggle row, so visibility is reset on every bind.
            holder.checkBox.setVisibility(item.toggleable ? View.VISIBLE : View.GONE);
            if (item.toggleable) {
                SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
                // The checked state is re-read from prefs on every bind, so a recycled CheckBox
                // never keeps another row's state.
                holder.checkBox.setChecked(prefs.getBoolean(item.prefKey, item.defaultValue));
            }
            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
            TextView summaryView;
            CheckBox checkBox;
        }
    }
}
