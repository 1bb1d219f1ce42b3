/*
 * Lists the files in the app's download folder that have a recognized extension, newest first, and
 * lets the user open, install or delete them. reloadFiles rebuilds the shared files list that
 * FileAdapter renders. Tapping a row shows a menu. Long-pressing enters a selection mode, where
 * taps toggle membership in selectedFiles and the header swaps its back button for delete and
 * select-all buttons. Each selection change runs updateSelectionViews and then
 * notifyDataSetChanged, so the header and the rows stay in step; a batch delete and a successful
 * single delete both finish with reloadFiles, which also clears the selection.
 */
package com.veltera.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.FileProviderCompat;
import com.veltera.app.util.InstallPermissionHelper;
import com.veltera.app.util.MimeTypes;
import com.veltera.app.util.StorageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 下载文件夹管理界面
 * 支持长按多选删除、格式化显示
 */
public class DownloadManagerActivity extends BaseActivity {

    /**
     * Header and list views are looked up in onCreate; updateSelectionViews and reloadFiles
     * dereference them, so they must be set before either runs.
     */
    private ListView listView;
    private TextView emptyView;
    private ImageButton backButton;
    private TextView deleteModeButton;
    private TextView selectAllButton;
    private View spacerRight;

    /**
     * Backing list for FileAdapter, sorted newest first; positions from list clicks index straight
     * into it.
     */
    private List<File> files = new ArrayList<File>();
    private FileAdapter adapter;
    /**
     * Subset of files chosen in selection mode; File equality is by path, so a reloaded File for
     * the same path still matches.
     */
    private Set<File> selectedFiles = new HashSet<File>();
    /**
     * When true, row taps toggle selection instead of opening the menu, and rows hide their
     * per-item buttons.
     */
    private boolean selectionMode = false;

    // 按 GB/MB/KB/B 格式化文件大小
    private String formatSize(long size) {
        // Thresholds are powers of 1024, so 1536 bytes gives "1.5 KB" and 1048576 gives "1.00 MB";
        // anything under 1024 prints as whole bytes.
        if (size >= 1073741824) {
            return String.format("%.2f GB", size / 1073741824.0);
        } else if (size >= 1048576) {
            return String.format("%.2f MB", size / 1048576.0);
        } else if (size >= 1024) {
            return String.format("%.1f KB", size / 1024.0);
        }
        return size + " B";
    }

    /**
     * Clears the selection and restores the normal header and row layout; toggleSelection and the
     * select-all handler reach it when nothing remains selected, and deleteSelected calls it
     * before reloading.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        selectedFiles.clear();
        updateSelectionViews();
        adapter.notifyDataSetChanged();
    }

    private void showFileMenu(final File file) {
        String cleanName = file.getName().toLowerCase();
        final boolean isApk = cleanName.endsWith(".apk");
        final boolean isZip = cleanName.endsWith(".zip");

        // Files ending in .tmp are offered only deletion; others get an install, open-zip or
        // open-app entry chosen by extension.
        final boolean canInstallOrOpen = !cleanName.endsWith(".tmp");
        List<String> options = new ArrayList<String>();
        if (canInstallOrOpen) {
            options.add(getString(isApk ? R.string.install : (isZip ? R.string.open_zip : R.string.open_app)));
        }
        options.add(getString(R.string.download_manager_delete));

        new AlertDialog.Builder(BaseActivity.wrapWithTheme(this))
                .setTitle(file.getName())
                .setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The open entry sits at index 0 only when it was added; for a .tmp file
                        // the sole entry, delete, is also index 0, so the canInstallOrOpen check
                        // routes it to confirmDelete.
                        if (canInstallOrOpen && which == 0) {
                            openFile(file);
                        } else {
                            confirmDelete(file);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Starts selection with only the long-pressed file selected, discarding any earlier selection.
     */
    private void enterSelectionMode(File file) {
        selectionMode = true;
        selectedFiles.clear();
        selectedFiles.add(file);
        updateSelectionViews();
        adapter.notifyDataSetChanged();
    }

    private void toggleSelection(File file) {
        if (selectedFiles.contains(file)) {
            selectedFiles.remove(file);
        } else {
            selectedFiles.add(file);
        }
        // Deselecting the last file leaves selection mode, so the header never shows a delete
        // button with an empty selection.
        if (selectedFiles.size() == 0) {
            exitSelectionMode();
        } else {
            updateSelectionViews();
            adapter.notifyDataSetChanged();
        }
    }

    private void updateSelectionViews() {
        if (selectionMode) {
            backButton.setVisibility(View.GONE);
            deleteModeButton.setVisibility(View.VISIBLE);
            // Select-all is hidden when the list is empty.
            selectAllButton.setVisibility(files.size() > 0 ? View.VISIBLE : View.GONE);
            spacerRight.setVisibility(View.GONE);

            // Once every file is selected the button reads cancel, and its handler then clears the
            // selection instead of adding to it.
            if (selectedFiles.size() == files.size() && files.size() > 0) {
                selectAllButton.setText(R.string.cancel);
            } else {
                selectAllButton.setText(R.string.download_manager_select_all);
            }
        } else {
            backButton.setVisibility(View.VISIBLE);
            deleteModeButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
            spacerRight.setVisibility(View.VISIBLE);
        }
    }

    private void confirmDelete(final File file) {
        new AlertDialog.Builder(BaseActivity.wrapWithTheme(this))
                .setTitle(R.string.download_manager)
                .setMessage(getString(R.string.download_manager_confirm_delete, file.getName()))
                .setPositiveButton(R.string.download_manager_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list reloads only after a successful delete; on failure the rows
                        // stay as they were and only a toast is shown.
                        if (file.delete()) {
                            Toast.makeText(DownloadManagerActivity.this, getString(R.string.download_manager_deleted) + ": " + file.getName(), Toast.LENGTH_SHORT).show();
                            reloadFiles();
                        } else {
                            Toast.makeText(DownloadManagerActivity.this, getString(R.string.delete_failed_prefix) + ": " + file.getName(), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteSelected() {
        int successCount = 0;
        int failCount = 0;
        // Each selected file is counted once, as success or failure; an entry that no longer
        // exists on disk counts as a failure without a delete attempt.
        for (File file : selectedFiles) {
            if (file != null && file.exists() && file.delete()) {
                successCount++;
            } else {
                failCount++;
            }
        }
        // Leaving selection mode first means reloadFiles sees selectionMode false and does not
        // refresh the selection header again.
        exitSelectionMode();
        reloadFiles();
        // Up to two toasts can appear, for example "deleted 3" followed by a failure count of 1.
        if (successCount > 0) {
            Toast.makeText(this, getString(R.string.download_manager_deleted_multi, successCount), Toast.LENGTH_SHORT).show();
        }
        if (failCount > 0) {
            Toast.makeText(this, getString(R.string.delete_failed_prefix) + ": " + failCount, Toast.LENGTH_SHORT).show();
        }
    }

    private void openFile(File file) {
        if (file == null || !file.exists()) {
            Toast.makeText(this, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
            return;
        }

        String cleanName = file.getName().toLowerCase();
        boolean isApk = cleanName.endsWith(".apk");
        boolean isZip = cleanName.endsWith(".zip");

        // For an APK the install-permission check runs first; if it returns false nothing is
        // launched.
        if (isApk) {
            if (!InstallPermissionHelper.ensureInstallPermission(this)) {
                return;
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type is looked up from the lowercased name, and the file goes out through a
            // content URI with read permission granted to the receiving app.
            String mimeType = MimeTypes.getMimeType(cleanName);
            intent.setDataAndType(FileProviderCompat.getUriForFile(this, file), mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            int errorMsg = R.string.cannot_open_file;
            if (isApk) {
                errorMsg = R.string.cannot_open_apk;
            } else if (isZip) {
                errorMsg = R.string.cannot_open_zip;
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the list from the download directory; a missing directory, a non-directory path or
     * a null listing just leave the list empty.
     */
    private void reloadFiles() {
        files.clear();
        selectedFiles.clear();
        String path = StorageUtil.getDownloadDir(this);
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (File f : fileList) {
                    // Subdirectories and files without a known extension are skipped.
                    if (!f.isFile()) continue;
                    if (MimeTypes.hasKnownExtension(f.getName().toLowerCase())) {
                        files.add(f);
                    }
                }
            }
        }

        // 按修改时间倒序
        Collections.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // Comparing f2 against f1 reverses the order, so the most recently modified file
                // comes first.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        adapter.notifyDataSetChanged();
        // The empty label and the list are shown exclusively of each other.
        emptyView.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
        listView.setVisibility(files.size() == 0 ? View.GONE : View.VISIBLE);

        // reloadFiles has already cleared selectedFiles; if selection mode is still on, the header
        // is redrawn to match the now-empty selection.
        if (selectionMode) updateSelectionViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);

        backButton = (ImageButton) findViewById(R.id.btn_back);
        deleteModeButton = (TextView) findViewById(R.id.btn_delete_mode);
        selectAllButton = (TextView) findViewById(R.id.btn_select_all);
        spacerRight = findViewById(R.id.spacer_right);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deleteModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing with an empty selection; otherwise deletion happens only after the
                // user confirms the dialog.
                if (selectedFiles.size() == 0) return;
                new AlertDialog.Builder(BaseActivity.wrapWithTheme(DownloadManagerActivity.this))
                        .setTitle(R.string.download_manager)
                        .setMessage(getString(R.string.download_manager_confirm_delete_multi, selectedFiles.size()))
                        .setPositiveButton(R.string.download_manager_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSelected();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectionMode) return;
                // Equal sizes mean everything is selected, so the button acts as cancel and leaves
                // selection mode; otherwise every listed file is selected.
                if (selectedFiles.size() == files.size()) {
                    selectedFiles.clear();
                    exitSelectionMode();
                } else {
                    selectedFiles.clear();
                    selectedFiles.addAll(files);
                    updateSelectionViews();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        listView = (ListView) findViewById(R.id.lv_downloads);
        // Setting items-can-focus to false keeps row taps working as item clicks even though rows
        // contain buttons.
        listView.setScrollingCacheEnabled(false);
        listView.setItemsCanFocus(false);

        emptyView = (TextView) findViewById(R.id.tv_empty);
        // The adapter and emptyView must exist before reloadFiles, which notifies the adapter and
        // toggles the empty label.
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        reloadFiles();

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check guards against a position that no longer matches the list.
                if (position >= 0 && position < files.size()) {
                    enterSelectionMode(files.get(position));
                }
                // Returning true consumes the long press so the ordinary item-click handler does
                // not also fire.
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < files.size()) {
                    File file = files.get(position);
                    if (selectionMode) {
                        toggleSelection(file);
                    } else {
                        showFileMenu(file);
                    }
                }
            }
        });
    }

    private class FileAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * View scale factor from DeviceUtil, read once when the adapter is built and applied to
         * each newly inflated row.
         */
        private float textScale = 1.0f;

        public FileAdapter() {
            inflater = LayoutInflater.from(DownloadManagerActivity.this);
            textScale = DeviceUtil.getScaleFactor(DownloadManagerActivity.this);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the row id, since Files carry no stable numeric id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated and scaled only on first use; recycled rows reuse the ViewHolder
            // stored in the tag so their child views are not looked up again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_download, parent, false);
                DeviceUtil.scaleViewTree(convertView, textScale);
                holder = new ViewHolder();
                holder.rootView = convertView.findViewById(R.id.item_root);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
                holder.infoView = (TextView) convertView.findViewById(R.id.tv_file_info);
                holder.installButton = (TextView) convertView.findViewById(R.id.btn_install);
                holder.deleteButton = (TextView) convertView.findViewById(R.id.btn_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final File file = files.get(position);
            String rawName = file.getName();
            String cleanName = rawName.toLowerCase();
            final boolean isApk = cleanName.endsWith(".apk");
            final boolean isZip = cleanName.endsWith(".zip");
            boolean canInstallOrOpen = !cleanName.endsWith(".tmp");

            String displayName = rawName;
            // Strips the four-character ".tmp" suffix and labels it, so "app.apk.tmp" shows as
            // "app.apk (.tmp)".
            if (cleanName.endsWith(".tmp")) {
                displayName = rawName.substring(0, rawName.length() - 4) + " (.tmp)";
            }

            holder.nameView.setText(displayName);
            holder.infoView.setText(formatSize(file.length()) + "  "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified())));

            if (selectionMode) {
                // In selection mode a selected row gets a tinted background and others a
                // transparent one; the per-row buttons are hidden so taps only toggle selection.
                holder.rootView.setBackgroundColor(selectedFiles.contains(file) ? 0x3358B7FF : 0x00000000);
                holder.installButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.rootView.setBackgroundResource(R.drawable.holo_list_selector);
                // INVISIBLE rather than GONE keeps .tmp rows laid out like the others while hiding
                // their open button.
                holder.installButton.setVisibility(canInstallOrOpen ? View.VISIBLE : View.INVISIBLE);
                holder.installButton.setText(isApk ? R.string.install : (isZip ? R.string.open_zip : R.string.open_app));
                holder.deleteButton.setVisibility(View.VISIBLE);

                // Non-focusable buttons keep the row itself clickable for the list's item
                // listeners.
                holder.installButton.setFocusable(false);
                holder.installButton.setFocusableInTouchMode(false);
                holder.deleteButton.setFocusable(false);
                holder.deleteButton.setFocusableInTouchMode(false);

                // Listeners are replaced on every bind because recycled rows would otherwise act
                // on the file of a previous position.
                holder.installButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { openFile(file); }
                });
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { confirmDelete(file); }
                });
            }
            return convertView;
        }

        /**
         * Caches a row's child views so getView can skip findViewById on recycled rows.
         */
        private class ViewHolder {
            View rootView;
            TextView nameView, infoView, installButton, deleteButton;
        }
    }
}
