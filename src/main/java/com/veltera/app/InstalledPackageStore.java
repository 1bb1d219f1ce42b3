/*
 * Keeps an in-memory set of package names mirrored in installed_packages.txt under the app's files
 * directory, one name per line. The set is read from the file once, when the singleton is first
 * built. addPackage and removePackage change the set and rewrite the whole file on the caller's
 * thread. refreshFromSystem replaces the set with a fresh scan of non-system apps on a new thread
 * and then saves. Iteration and bulk replacement lock the set itself, the same monitor the
 * synchronized wrapper uses for single calls.
 */
package com.veltera.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 全局已安装包名集合
 * - 从本地文件加载，避免每次进入都重新遍历
 * - 可从系统重新扫描非系统应用并写回本地文件
 */
public class InstalledPackageStore {
    private static InstalledPackageStore instance;

    private final Set<String> installedPackages = Collections.synchronizedSet(new HashSet<String>());
    private Context context;

    private InstalledPackageStore(Context ctx) {
        // Only the application context is kept, so the singleton does not hold on to the activity
        // that created it.
        this.context = ctx.getApplicationContext();
        loadFromFile();
    }

    /**
     * The context from the first call builds the instance; later calls ignore theirs.
     */
    public static synchronized InstalledPackageStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new InstalledPackageStore(ctx);
        }
        return instance;
    }

    private void saveToFile() {
        try {
            File dir = context.getFilesDir();
            if (dir == null) return;
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, "installed_packages.txt");
            synchronized (installedPackages) {
                // The stream truncates the file, so every save writes out the full current set.
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
                try {
                    for (String pkg : installedPackages) {
                        writer.write(pkg + "\n");
                    }
                } finally {
                    writer.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFromFile() {
        try {
            File file = new File(context.getFilesDir(), "installed_packages.txt");
            // With no file yet, the set starts empty until a refresh or an add fills it.
            if (!file.exists()) return;
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            synchronized (installedPackages) {
                installedPackages.clear();
                while ((line = reader.readLine()) != null) {
                    // Blank lines are skipped, and names are trimmed before they are added.
                    if (line.trim().length() > 0) {
                        installedPackages.add(line.trim());
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在后台线程中从系统重新扫描已安装的非系统应用，替换缓存并保存到文件。
     */
    public void refreshFromSystem() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageManager pm = context.getPackageManager();
                    Set<String> scanned = new HashSet<String>();
                    for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            scanned.add(info.packageName);
                        }
                    }
                    synchronized (installedPackages) {
                        installedPackages.clear();
                        // Clearing and refilling under one lock means other set calls see either
                        // the old contents or the new ones, never a mix.
                        installedPackages.addAll(scanned);
                    }
                    saveToFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Null and empty names are ignored; adding a name already present, or removing one that is
     * absent, still rewrites the file.
     */
    public void addPackage(String pkgName) {
        if (pkgName == null || pkgName.length() == 0) return;
        installedPackages.add(pkgName);
        saveToFile();
    }

    public void removePackage(String pkgName) {
        if (pkgName == null || pkgName.length() == 0) return;
        installedPackages.remove(pkgName);
        saveToFile();
    }


}
