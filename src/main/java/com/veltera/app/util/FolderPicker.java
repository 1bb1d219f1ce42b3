/*
 * Lets the user walk the directory tree one dialog at a time. show picks the starting folder, and
 * showDir lists that folder's parent and its visible subfolders. Tapping an entry opens a fresh
 * dialog for that folder, while the choose button hands the shown folder's absolute path to the
 * callback.
 */
package com.veltera.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.veltera.app.BaseActivity;
import com.veltera.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 目录选择对话框：列出当前目录的子目录，".." 返回上一级，"选择此目录" 交回当前路径。
 * 取消时不回调。
 */
public class FolderPicker {

    public interface PathCallback {
        void onPathSelected(String path);
    }

    /** initialPath 为空或不是目录时从外部存储根目录开始 */
    public static void show(Activity activity, String initialPath, int titleRes, PathCallback callback) {
        File dir = (initialPath == null || initialPath.length() == 0) ? null : new File(initialPath);
        if (dir == null || !dir.isDirectory()) dir = Environment.getExternalStorageDirectory();
        showDir(activity, dir, titleRes, callback);
    }

    private static void showDir(final Activity activity, final File dir, final int titleRes, final PathCallback callback) {
        // dirs and labels grow in step, so the index the dialog reports for a label finds its
        // folder in dirs.
        final List<File> dirs = new ArrayList<File>();
        List<String> labels = new ArrayList<String>();
        File parent = dir.getParentFile();
        // At the file system root getParentFile is null, so no ".." entry is offered.
        if (parent != null) {
            dirs.add(parent);
            labels.add("..");
        }
        File[] children = dir.listFiles();
        // listFiles returns null for an unreadable folder; the dialog then lists only "..".
        if (children != null) {
            // File.compareTo orders the entries by path name.
            Arrays.sort(children);
            for (File f : children) {
                if (f.isDirectory() && !f.isHidden()) {
                    dirs.add(f);
                    labels.add(f.getName() + "/");
                }
            }
        }
        new AlertDialog.Builder(BaseActivity.wrapWithTheme(activity))
                .setTitle(activity.getString(titleRes) + ": " + dir.getAbsolutePath())
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A list tap closes this dialog and calls showDir again for the chosen
                        // folder, keeping the same title and callback.
                        showDir(activity, dirs.get(which), titleRes, callback);
                    }
                })
                .setPositiveButton(R.string.folder_picker_choose, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPathSelected(dir.getAbsolutePath());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
