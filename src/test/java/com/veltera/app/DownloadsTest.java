/*
 * Tests DownloadService, the download manager screen, the installed-package store and the update
 * check against the seeded server. A receiver registered before each test records every progress,
 * complete, failed and package-changed broadcast into events, and last() picks the newest of one
 * action. The server logs each file request with its Range header, which ranges() reads to show
 * how a file was fetched. Downloads start the way the app starts them, through enqueueDownload,
 * and the test then builds the service from the intent that call asked the system to start. After
 * each test, tasks for every app id used here are cancelled so no worker carries into the next
 * test.
 */
package com.veltera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.app.util.StorageUtil;
import com.veltera.stub.DownloadsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Issue 4: DownloadService, the download manager, installed packages and the update check. */
public class DownloadsTest extends AppTestBase {
    /**
     * Filled by the receiver on the main thread; tests read it after waitUntil or idle has run the
     * looper.
     */
    private final List<Intent> events = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // Robolectric makes a new Application for each test; the store keeps the first one it saw.
        Field store = InstalledPackageStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        // Registered before any download starts so no early broadcast is missed; the three
        // download actions are bare strings, while the package one carries the app's prefix.
        IntentFilter filter = new IntentFilter("DOWNLOAD_PROGRESS");
        filter.addAction("DOWNLOAD_COMPLETE");
        filter.addAction("DOWNLOAD_FAILED");
        filter.addAction("com.veltera.app.PACKAGE_CHANGED");
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                events.add(i);
            }
        }, filter);
    }

    @After
    public void dropLeftTasks() {
        // Covers every app id the tests use, including tasks left paused mid-download.
        for (String id : new String[] {"2", "3", "7"}) DownloadService.cancelTask(id);
    }

    private static String url(String name) {
        return "http://server.example/files/" + name;
    }

    private static File file(String name) {
        // Plain string concatenation, so the directory string must end in a separator for this to
        // name a file inside it.
        return new File(StorageUtil.getDownloadDir(context()) + name);
    }

    private static File part(String name) {
        // Partial data sits beside the final file under the same name plus .tmp.
        return file(name + ".tmp");
    }

    private byte[] served(String name) {
        // The bytes the server sends for that file, used as the expected content.
        return DownloadsApi.content(server.state.find("files", "name", name));
    }

    /** The Range header of each request the server got for that file ("" for none). */
    private List<String> ranges(String name) {
        List<String> out = new ArrayList<>();
        // One entry per request, in the order the server logged them.
        for (Map<String, Object> r : server.state.where("file_requests", "name", name)) out.add((String) r.get("range"));
        return out;
    }

    /** Enqueues as the app does, then runs the service that call asked the system to start. */
    private static DownloadService download(String appId, String name) {
        DownloadService.enqueueDownload(context(), appId, url(name), name, "测试");
        // enqueueDownload only asks for the service to start; Robolectric queues that intent, and
        // building the service from it with startCommand runs onStartCommand as the system would.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
    }

    private Intent last(String action) {
        Intent found = null;
        // Each later match overwrites the earlier one, so the newest broadcast of that action
        // wins; null if none came.
        for (Intent i : events) if (action.equals(i.getAction())) found = i;
        return found;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stopping at 0 as well as -1 is harmless, since a blocking read into a non-empty buffer
        // returns at least one byte until the end.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray(); // not closed: ParcelFileDescriptor's close needs java.io opened on JDK 17
    }

    /** Starts a download and pauses it once its worker is past its start (its first request waits on the server). */
    private DownloadService startPaused(String appId, String name) {
        DownloadService service;
        // Holding the server state's monitor blocks the server's thread as soon as it tries to
        // answer, so the download cannot get far before it is paused.
        synchronized (server.state) {
            service = download(appId, name);
            // A BLOCKED server thread shows the worker's first request has arrived and is waiting
            // on this monitor.
            waitUntil(() -> {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().equals("stand-in") && t.getState() == Thread.State.BLOCKED) return true;
                }
                return false;
            });
            // The pause is set while the server is still held, so it is in place before any reply
            // reaches the worker.
            DownloadService.setTaskPaused(appId, true);
        }
        // Leaving the synchronized block frees the server; the worker creates the .tmp file and
        // then holds at the pause.
        waitUntil(() -> part(name).exists());
        return service;
    }

    /** The next ACTION_VIEW started (the first download may also open the app's settings page). */
    private static Intent nextView() {
        Intent i;
        do {
            // Skips other started activities until a VIEW intent or the end of the queue; null if
            // none.
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && !Intent.ACTION_VIEW.equals(i.getAction()));
        return i;
    }

    @Test
    public void bigFileArrivesWholeInRangedPartsAndGoesToTheInstaller() throws Exception {
        // Makes canRequestPackageInstalls report true, so the app can hand the file to the
        // installer.
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
        download("2", "app_2_b0.apk");
        waitUntil(() -> last("DOWNLOAD_COMPLETE") != null);
        byte[] expected = served("app_2_b0.apk");
        assertArrayEquals(expected, Files.readAllBytes(file("app_2_b0.apk").toPath()));
        assertFalse(part("app_2_b0.apk").exists());
        List<String> ranges = ranges("app_2_b0.apk");
        // The first request is a one-byte probe, bytes=0-0.
        assertEquals("bytes=0-0", ranges.get(0));
        // The rest arrives in 1 MiB parts: 0-1048575 is 1048576 bytes, the next part starts at
        // 1048576, and the last runs from 2097152 to length-1, so the file is over 2 MiB;
        // containsAll ignores the order the parts were asked for.
        assertTrue(ranges.containsAll(Arrays.asList("bytes=0-1048575", "bytes=1048576-2097151",
                "bytes=2097152-" + (expected.length - 1))));
        assertEquals("2", last("DOWNLOAD_COMPLETE").getStringExtra("app_id"));
        // The progress broadcast carries the full length as a long extra.
        assertEquals(expected.length, last("DOWNLOAD_PROGRESS").getLongExtra("bytes_total", 0));

        // auto-install is on by default: the installer gets a content URI that reads the file
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent install = nextView();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The content URI must resolve through the app's provider to exactly the downloaded bytes.
        assertArrayEquals(expected, read(context().getContentResolver().openInputStream(install.getData())));
    }

    @Test
    public void pausedDownloadHoldsThenResumesWhereItStopped() throws Exception {
        DownloadService service = startPaused("3", "app_3_b0.zip");
        // Two readings of the partial file 500 ms apart must match, showing nothing is written
        // while the task is paused.
        Thread.sleep(300);
        long held = part("app_3_b0.zip").length();
        Thread.sleep(500);
        byte[] expected = served("app_3_b0.zip");
        assertEquals(held, part("app_3_b0.zip").length());
        // Smaller than the full file, so the pause took hold before the end.
        assertTrue(held < expected.length);
        assertNull(last("DOWNLOAD_COMPLETE"));
        // meanwhile its notification opens the download manager
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(DownloadManagerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Unpausing lets the same worker carry on from where it held.
        DownloadService.setTaskPaused("3", false);
        waitUntil(() -> last("DOWNLOAD_COMPLETE") != null);
        assertArrayEquals(expected, Files.readAllBytes(file("app_3_b0.zip").toPath()));
        // Exactly two requests, the probe and one without a Range header, so resuming carried on
        // with that same request instead of asking again from the held offset.
        assertEquals(Arrays.asList("bytes=0-0", ""), ranges("app_3_b0.zip"));
    }

    @Test
    public void downloadCutOffWithItsProcessResumesFromThePartialFile() throws Exception {
        byte[] expected = served("app_3_b0.zip");
        // The first 100000 bytes are written to the partial file, as a cut-off download would
        // leave them.
        part("app_3_b0.zip").getParentFile().mkdirs();
        Files.write(part("app_3_b0.zip").toPath(), Arrays.copyOf(expected, 100000));
        // what enqueueDownload and the service had stored when the process died
        context().getSharedPreferences("download_prefs", Context.MODE_PRIVATE).edit()
                .putString("3:url", url("app_3_b0.zip")).putString("3:file", "app_3_b0.zip")
                .putString("3:name", "文件大师").putString("3:partial_url", url("app_3_b0.zip"))
                .putString("task_list", "3").commit();
        // Only create, with no start command: the service must pick task 3 up from task_list in
        // its preferences by itself.
        Robolectric.buildService(DownloadService.class).create();
        waitUntil(() -> last("DOWNLOAD_COMPLETE") != null);
        assertArrayEquals(expected, Files.readAllBytes(file("app_3_b0.zip").toPath()));
        // The only request asks for bytes=100000-, so the saved bytes 0 to 99999 are kept and no
        // probe is sent.
        assertEquals(Arrays.asList("bytes=100000-"), ranges("app_3_b0.zip"));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        startPaused("3", "app_3_b0.zip");
        // Cancelled while paused, so the worker is holding at the pause when the cancel arrives.
        DownloadService.cancelTask("3");
        waitUntil(() -> !DownloadService.isTaskActive("3"));
        // The extra wait lets any late file work by the worker finish before the checks.
        Thread.sleep(300);
        assertFalse(part("app_3_b0.zip").exists());
        assertFalse(file("app_3_b0.zip").exists());
        assertNull(last("DOWNLOAD_COMPLETE"));
    }

    @Test
    public void damagedZipFailsTheCheckAndIsNotKept() {
        // The server's copy of this zip is damaged, so the service's check after download fails.
        download("7", "app_7_b0.zip");
        waitUntil(() -> last("DOWNLOAD_FAILED") != null);
        assertNull(last("DOWNLOAD_COMPLETE"));
        assertFalse(file("app_7_b0.zip").exists());
        assertFalse(part("app_7_b0.zip").exists());
        // The file is gone, and isValidDownload also reports a missing file as not valid.
        assertFalse(DownloadService.isValidDownload(file("app_7_b0.zip")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadPageThatRedirectsToAPathOnItsServerGivesTheFile() throws Exception {
        // the racer's direct button keeps its file as a path on the server, so its page redirects to "/files/racer.apk"
        Map<String, Object> button = ((List<Map<String, Object>>) server.state.find("app_details", "app_id", 2L)
                .get("download_buttons")).get(3);
        // The fourth button (index 3, btn=4 in the URL below) loses its file entry and gets a
        // server-relative url, so the page redirects to a path on its own host.
        button.remove("file");
        button.put("url", "/files/racer.apk");
        // The service must resolve that relative redirect against the page's host to fetch the
        // file.
        DownloadService.enqueueDownload(context(), "2", "http://server.example/download.php?app_id=2&btn=4", "racer.apk", "赛车");
        Robolectric.buildService(DownloadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Waits for either outcome, so a failure shows up in the assertion below instead of as a
        // timeout.
        waitUntil(() -> last("DOWNLOAD_COMPLETE") != null || last("DOWNLOAD_FAILED") != null);
        assertNull(last("DOWNLOAD_FAILED"));
        assertArrayEquals(served("racer.apk"), Files.readAllBytes(file("racer.apk").toPath()));
    }

    private static View row(ListView lv, String name) {
        // Only rows currently laid out as children are searched, so the row must be on screen.
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_file_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void managerListsNewestFirstInstallsAndDeletes() throws Exception {
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
        // A real package body, so the installer read-back can compare bytes.
        byte[] apk = served("veltera_update.apk");
        // file("x") only serves to reach the download directory so it can be created.
        file("x").getParentFile().mkdirs();
        // Four files are written, but only three are listed; other.dat stays out of the list.
        Files.write(file("notes.txt").toPath(), new byte[100]);
        Files.write(file("pack.zip").toPath(), new byte[3072]);
        Files.write(file("game.apk").toPath(), apk);
        Files.write(file("other.dat").toPath(), new byte[10]);
        // notes.txt and pack.zip get old times, so game.apk, just written, is newest and first,
        // while notes.txt, the oldest, is last.
        file("notes.txt").setLastModified(1000000L);
        file("pack.zip").setLastModified(2000000L);
        DownloadManagerActivity a = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_downloads);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals(file("game.apk"), lv.getAdapter().getItem(0));
        assertEquals(file("notes.txt"), lv.getAdapter().getItem(2));
        // 3072 bytes shows as 3.0 KB (3072 / 1024), then two spaces and the modified time in the
        // US-locale pattern.
        assertEquals("3.0 KB  " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
                .format(new java.util.Date(file("pack.zip").lastModified())),
                ((TextView) row(lv, "pack.zip").findViewById(R.id.tv_file_info)).getText().toString());

        // Install from the row hands the file out through a content URI, read back below.
        row(lv, "game.apk").findViewById(R.id.btn_install).performClick();
        Intent install = nextView();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, read(a.getContentResolver().openInputStream(install.getData())));

        row(lv, "notes.txt").findViewById(R.id.btn_delete).performClick();
        // Deleting asks for confirmation in a dialog before the file goes.
        clickInDialog("删除");
        assertFalse(file("notes.txt").exists());
        // The adapter already holds two items, so the list refreshes right after the delete.
        assertEquals(2, lv.getAdapter().getCount());

        // long press selects one, "select all" takes the rest, delete removes them all
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        // The long press entered select mode; the button's text then changes, showing every row is
        // selected.
        a.findViewById(R.id.btn_select_all).performClick();
        assertEquals("取消", ((TextView) a.findViewById(R.id.btn_select_all)).getText().toString());
        // Deletes both selected files after confirmation; other.dat was never listed and stays.
        a.findViewById(R.id.btn_delete_mode).performClick();
        clickInDialog("删除");
        assertFalse(file("game.apk").exists());
        assertFalse(file("pack.zip").exists());
        assertTrue(file("other.dat").exists());
        // With no listed files left, the empty view shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());
    }

    /** Hands a package broadcast to the receiver the manifest declares for it, as the system does. */
    private static void deliver(String action) throws Exception {
        // A package: URI naming the package, the form the system's package broadcasts carry.
        Intent intent = new Intent(action, Uri.parse("package:com.example.files"));
        // Looks up the receiver the manifest declares for this action; exactly one must match.
        List<ResolveInfo> found = context().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, found.size());
        ((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(context(), intent);
        // Idling runs the receiver's posted work so the PACKAGE_CHANGED broadcast reaches events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packageBroadcastUpdatesTheStoredSet() throws Exception {
        // The store keeps the set in a text file, one package per line, each ending in a newline.
        File stored = new File(context().getFilesDir(), "installed_packages.txt");
        deliver(Intent.ACTION_PACKAGE_ADDED);
        assertEquals("com.example.files\n", new String(Files.readAllBytes(stored.toPath())));
        assertTrue(context().getSharedPreferences("package_names", 0).getBoolean("installed:com.example.files", false));
        assertEquals("com.example.files", last("com.veltera.app.PACKAGE_CHANGED").getStringExtra("package_name"));
        assertTrue(last("com.veltera.app.PACKAGE_CHANGED").getBooleanExtra("installed", false));

        // Removal empties the file, sets the preference to false and broadcasts installed=false.
        deliver(Intent.ACTION_PACKAGE_REMOVED);
        assertEquals("", new String(Files.readAllBytes(stored.toPath())));
        assertFalse(context().getSharedPreferences("package_names", 0).getBoolean("installed:com.example.files", true));
        assertFalse(last("com.veltera.app.PACKAGE_CHANGED").getBooleanExtra("installed", true));
    }

    /** Opens the app as a user does; its start checks for updates. */
    private static MainActivity startApp() {
        agreeTerms();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newerUpdateOpensItsDialogAtStartAndIsDownloadedByTheService() {
        // Granted up front, so the test does not hinge on a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startApp();
        // The update check runs off the main thread at start; the dialog appears once its reply is
        // handled.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(root, "VelteRa 1.1 更新"));
        // The body lists the latest and current version, the package size, then the notes after a
        // blank line.
        assertNotNull(findText(root, "最新版本：1.1\n当前版本：1.0\n安装包大小：0.4MB\n\n更新内容:\n"
                + "修复下载中断后无法继续的问题\n下载管理支持多选删除"));
        assertNotNull(findText(root, "以后再说"));

        // The download button hands the update to the service under the app id "update".
        clickInDialog("立即下载");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("update", started.getStringExtra("app_id"));
        // enqueueDownload stores the url and file under the app id plus ":url" and ":file", the
        // same keys the cut-off test seeds.
        assertEquals(url("veltera_update.apk"), context().getSharedPreferences("download_prefs", 0).getString("update:url", null));
        assertEquals("veltera_update.apk", context().getSharedPreferences("download_prefs", 0).getString("update:file", null));
    }

    @Test
    public void equalVersionOpensNoDialogAndAForcedUpdateCannotBeDismissed() {
        // version_code 1 matches the app's own version, so the check offers nothing.
        Map<String, Object> update = server.state.object("update");
        update.put("version_code", 1L);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView lv = settings.findViewById(R.id.lv_settings);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Clicks the row holding the update-check text, which runs the same check by hand from
            // settings.
            if (findText(row, "检查更新") != null) lv.performItemClick(row, i, i);
        }
        waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // No dialog at all has been shown in this test.
        assertNull(ShadowDialog.getLatestDialog());

        // Version 2 is newer, and force_update makes the dialog uncancelable and drops its later
        // button.
        update.put("version_code", 2L);
        update.put("force_update", true);
        startApp();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(d).isCancelable());
        assertNull(findText(d.getWindow().getDecorView(), "以后再说"));
        assertNotNull(findText(d.getWindow().getDecorView(), "立即下载"));
    }
}
