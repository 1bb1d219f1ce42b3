/*
 * Runs queued downloads inside a started Android service. enqueueDownload stores a task's URL,
 * file name and display name in the "download_prefs" preferences, and startTask later turns a
 * stored id into a DownloadTask whose own thread runs doDownload. doDownload first tries
 * runMultiThreadDownload, which probes the total size and fetches 1 MiB ranges in parallel; when
 * that declines, it falls back to one GET that can resume a ".tmp" file. The static tasks map is
 * shared by the static control methods, the download threads and finishTask, which removes
 * entries, clears their preferences and stops the service once the map is empty. Progress,
 * completion and failure go out as broadcasts and a foreground notification.
 */
package com.veltera.app;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.StorageUtil;
import com.veltera.app.util.FileProviderCompat;
import com.veltera.app.util.HttpConnection;
import com.veltera.app.util.MediaScanHelper;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.NotificationChannelHelper;
import com.veltera.app.util.InstallPermissionHelper;
import com.veltera.app.util.AndroidVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service {

    /**
     * Static so that cancelTask, setTaskPaused and isTaskActive reach running tasks without a
     * service instance. Keyed by appId with at most one task per id; isSuperseded compares
     * identity against the entry here to tell a replaced task from the current one.
     */
    private static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

    /**
     * Process-wide flag read by requestPermissionGuide; it only gates the case where the op state
     * could not be read, and it resets when the process restarts, unlike the "popup_perm_guided"
     * preference.
     */
    private static boolean permissionGuideShown = false;

    /**
     * Built lazily by buildContentIntent and reused by every progress notification of this service
     * instance.
     */
    private PendingIntent contentIntent;

    // Returns 1 when the task was handled here, 0 when the caller should fall back to a single connection.
    private int runMultiThreadDownload(final DownloadTask task, final File tempFile, File targetFile,
            boolean isApk, boolean isZip) {
        // Returning 0 here lets doDownload use its single-connection path, which encodes the URL
        // and handles redirects on its own.
        if (task.url == null || !HttpUtil.isValidUrl(task.url)) {
            return 0;
        }
        // A null probe or a non-positive length means no usable total came back, so segments
        // cannot be planned.
        ProbeResult probe = probeDownload(task.url);
        if (probe == null || probe.length <= 0) {
            Log.d("DownloadService", "multi-thread probe failed");
            return 0;
        }
        // The probe can take network time; a task cancelled meanwhile is finished here and counted
        // as handled, so doDownload returns without a second attempt.
        if (task.cancelled || task.finished) {
            finishTask(task);
            return 1;
        }
        int threadCount = 1;
        try {
            threadCount = Runtime.getRuntime().availableProcessors();
        }
        catch (Throwable ignored) {
        }
        // Example: 4 cores on Lollipop or later gives min(8, max(4, 8)) = 8 threads and 1 core
        // gives 4; before Lollipop, 6 cores clamp to 4 and 1 core rises to 2.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) {
            threadCount = Math.min(4, Math.max(2, threadCount));
        } else {
            threadCount = Math.min(8, Math.max(4, threadCount * 2));
        }
        // Files under 2 MiB (2,097,152 bytes) take the single connection; a 1.5 MiB file returns 0
        // here even with 8 threads available.
        if (threadCount < 2 || probe.length < 2L * 1024 * 1024) {
            Log.d("DownloadService", "multi-thread skip: total=" + probe.length);
            return 0;
        }
        final long totalSize = probe.length;
        final String probeUrl = probe.url;
        RandomAccessFile openedFile = null;
        try {
            // A stale temp file is replaced by one pre-sized to the full length, so each worker
            // can seek to its own offset without extending the file. If opening or sizing fails, 0
            // sends doDownload to the single-connection path.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            openedFile = new RandomAccessFile(tempFile, "rw");
            openedFile.setLength(totalSize);
        }
        catch (Throwable error) {
            if (openedFile != null) {
                try {
                    openedFile.close();
                }
                catch (Throwable ignored) {
                }
            }
            return 0;
        }
        final RandomAccessFile raf = openedFile;

        // writeLock serializes seek plus write on the one shared RandomAccessFile, whose file
        // pointer all workers move; progressLock keeps broadcasts and notification updates from
        // interleaving. written sums bytes from every worker, lastPercent holds the last published
        // percent, and both flags are checked by every worker loop.
        final Object writeLock = new Object();
        final Object progressLock = new Object();
        final AtomicLong written = new AtomicLong(0);
        final AtomicInteger lastPercent = new AtomicInteger(-1);
        final AtomicBoolean stopFlag = new AtomicBoolean(false);
        final AtomicBoolean fallbackFlag = new AtomicBoolean(false);

        // Splits 0..totalSize-1 into inclusive 1 MiB ranges; for totalSize 2,500,000 that is
        // 0-1048575, 1048576-2097151 and 2097152-2499999.
        final long segmentSize = 1024 * 1024;
        final java.util.ArrayList<DownloadSegment> segments = new java.util.ArrayList<DownloadSegment>();
        for (long pos = 0; pos < totalSize; pos += segmentSize) {
            long end = Math.min(totalSize - 1, pos + segmentSize - 1);
            segments.add(new DownloadSegment(pos, end));
        }
        // Workers poll this concurrent queue, so each segment is fetched by exactly one thread and
        // faster threads take more segments.
        final java.util.concurrent.ConcurrentLinkedQueue<DownloadSegment> queue =
                new java.util.concurrent.ConcurrentLinkedQueue<DownloadSegment>(segments);

        showProgressNotification(0);
        Log.d("DownloadService", "multi-thread start: threads=" + threadCount + " segments="
                + segments.size() + " total=" + totalSize);

        Thread[] threads = new Thread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            // Each worker takes segments until the queue is empty or a flag or the task state
            // stops it. A failed segment sets fallbackFlag, which also ends the read loops in the
            // other workers' downloadSegment calls.
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stopFlag.get() && !fallbackFlag.get() && !task.cancelled && !task.finished) {
                        DownloadSegment segment = queue.poll();
                        if (segment == null) {
                            break;
                        }
                        if (!downloadSegment(task, segment, probeUrl, raf, writeLock, written, totalSize,
                                lastPercent, progressLock, stopFlag, fallbackFlag)) {
                            fallbackFlag.set(true);
                            break;
                        }
                    }
                }
            });
            threads[i].start();
        }
        // The task's download thread blocks here until every worker has ended; the file is closed
        // only afterwards, so no worker writes to a closed file.
        for (int i = 0; i < threads.length; i++) {
            try {
                threads[i].join();
            }
            catch (Throwable ignored) {
            }
        }
        try {
            raf.close();
        }
        catch (Throwable ignored) {
        }
        // Cancellation discards the partial file. A finished or replaced task just ends.
        if (task.cancelled || stopFlag.get()) {
            deleteQuietly(tempFile);
            finishTask(task);
            return 1;
        }
        if (task.finished || isSuperseded(task)) {
            finishTask(task);
            return 1;
        }
        // A fallback or a short byte count returns 0. doDownload has already chosen not to resume,
        // so its single-connection path truncates this pre-sized temp file with setLength(0)
        // before writing.
        if (fallbackFlag.get() || written.get() != totalSize) {
            Log.d("DownloadService", "multi-thread fallback: written=" + written.get()
                    + " total=" + totalSize);
            return 0;
        }
        // Set before validation so the watchdog in doDownload stops and does not count the ZIP
        // check and rename as a stall.
        task.saved = true;
        // APK and ZIP files must pass isZipFile. A failure deletes the temp file through
        // reportFailure and still returns 1, so no single-connection retry follows.
        if ((isApk || isZip) && !isZipFile(tempFile)) {
            reportFailure(task, getString(R.string.download_failed_prefix) + ": "
                    + written.get() + "/" + totalSize, tempFile);
            finishTask(task);
            return 1;
        }
        // Any existing target is deleted before the rename. Media-scan errors are ignored because
        // the file is already in place by then.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        tempFile.renameTo(targetFile);
        Log.d("DownloadService", "saved: " + targetFile.getAbsolutePath());
        try {
            MediaScanHelper.scanMediaFile(this, targetFile.getAbsolutePath());
        }
        catch (Exception ignored) {
        }
        broadcastComplete(task);
        showToast(getString(R.string.download_complete) + ": " + task.fileName);
        // Auto-install runs only for APK or ZIP files and only when StorageUtil reports the
        // setting enabled.
        if (StorageUtil.isAutoInstallEnabled(this) && (isApk || isZip)) {
            scheduleAutoInstall(targetFile, isApk, isZip);
        }
        finishTask(task);
        return 1;
    }

    // Fetches one byte range with up to five attempts; returns whether the whole range was written.
    private boolean downloadSegment(final DownloadTask task, DownloadSegment segment,
            String url, RandomAccessFile raf, Object writeLock, AtomicLong written, long totalSize,
            AtomicInteger lastPercent, Object progressLock, AtomicBoolean stopFlag,
            AtomicBoolean fallbackFlag) {
        // Counts failed attempts for this segment. Every new attempt requests from
        // segment.position, so bytes already written are kept and the Range shrinks; a 0-1048575
        // segment that dropped after 600,000 bytes asks for bytes=600000-1048575.
        int retry = 0;
        while (!stopFlag.get() && !fallbackFlag.get() && !task.cancelled && !task.finished
                && segment.position <= segment.end) {
            HttpConnection conn = null;
            InputStream in = null;
            try {
                conn = HttpUtil.openRequest(url, "GET", null);
                // Redirects are not followed because the url passed in is the final URL that
                // probeDownload already resolved.
                conn.setFollowRedirects(false);
                conn.setRequestHeader("Range", "bytes=" + segment.position + "-" + segment.end);
                conn.connect();
                int code = conn.getResponseCode();
                // Only 206 means the range was honoured. A 200 would send the whole file, so
                // fallbackFlag stops all workers and the task goes back to the single connection;
                // other codes count as one failed attempt.
                if (code != 206) {
                    if (code == 200) {
                        fallbackFlag.set(true);
                    }
                    throw new IOException("HTTP " + code);
                }
                // The returned start must equal the requested position, otherwise the bytes would
                // be written at the wrong offset.
                long[] range = new long[2];
                if (!parseContentRange(conn.getHeaderField("Content-Range"), range)
                        || range[0] != segment.position) {
                    throw new IOException("bad content-range");
                }
                in = conn.openInputStream();
                byte[] buffer = new byte[16384];
                long segmentStart = System.currentTimeMillis();
                while (!stopFlag.get() && !fallbackFlag.get() && !task.cancelled && !task.finished
                        && segment.position <= segment.end) {
                    // Pausing polls every 500 ms; an interrupt while sleeping is treated as a
                    // cancel.
                    while (task.paused && !task.cancelled && !task.finished) {
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException ignored) {
                            task.cancelled = true;
                        }
                    }
                    if (task.cancelled || task.finished) {
                        break;
                    }
                    // Reads never cross into the next segment; with 500 bytes left and a
                    // 16,384-byte buffer, want is 500.
                    int want = (int) Math.min(buffer.length, segment.end - segment.position + 1);
                    int read = in.read(buffer, 0, want);
                    // End of stream before segment.end leaves position short, so the outer loop
                    // counts a retry and reconnects from there.
                    if (read < 0) {
                        break;
                    }
                    if (read == 0) {
                        continue;
                    }
                    if (task.cancelled || task.finished) {
                        break;
                    }
                    // Seek and write must happen together under the lock because the file pointer
                    // is shared. position is updated outside the lock since only the owning thread
                    // touches this segment, and written is atomic.
                    synchronized (writeLock) {
                        raf.seek(segment.position);
                        raf.write(buffer, 0, read);
                    }
                    segment.position += read;
                    long done = written.addAndGet(read);
                    // Feeds the stall watchdog started in doDownload, which watches the same task
                    // field.
                    task.lastActivityMillis = System.currentTimeMillis();
                    updateProgress(task, done, totalSize, lastPercent, progressLock);
                    // One connection may read for at most 60 seconds; after that the exception
                    // reaches the catch, and the next attempt resumes from segment.position.
                    if (System.currentTimeMillis() - segmentStart > 60 * 1000) {
                        throw new IOException("segment timeout");
                    }
                }
                if (segment.position > segment.end) {
                    return true;
                }
            }
            catch (Throwable ignored) {
                // Cancellation, finish or stop ends the attempts at once; any other error falls
                // through to the retry count.
                if (task.cancelled || task.finished || stopFlag.get()) {
                    break;
                }
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Throwable ignoredClose) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Five failed attempts, each followed by a 500 ms pause, make the segment fail, and
            // the caller then sets fallbackFlag.
            retry++;
            if (retry >= 5) {
                return false;
            }
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException ignored) {
                task.cancelled = true;
            }
        }
        // Reached when a flag or cancellation ends the loop; true only if the whole range was
        // written.
        return segment.position > segment.end;
    }

    /**
     * Percent is integer-truncated: 3,000,000 of 10,000,000 bytes gives 30. The compare-and-set
     * lets only one of several threads that see the same change publish it; a thread that loses
     * the race skips its update.
     */
    private void updateProgress(DownloadTask task, long done, long total, AtomicInteger lastPercent,
            Object progressLock) {
        if (total <= 0) {
            return;
        }
        int percent = (int) (done * 100 / total);
        int old = lastPercent.get();
        if (percent == old || !lastPercent.compareAndSet(old, percent)) {
            return;
        }
        task.progressPercent = percent;
        synchronized (progressLock) {
            broadcastProgress(task, percent, done, total);
            showProgressNotification(percent);
        }
    }

    /**
     * Synchronized on the service so a worker and the watchdog finishing together act only once;
     * the finished flag makes repeat calls no-ops. The map entry and stored preferences are
     * removed only while the entry is still this task, so a replacement under the same appId keeps
     * its own. With no tasks left, the notification is removed and the service stops itself;
     * otherwise the notification shows the first remaining task's percent.
     */
    private void finishTask(DownloadTask task) {
        synchronized (this) {
            if (task.finished) {
                return;
            }
            task.finished = true;
            if (tasks.get(task.appId) == task) {
                tasks.remove(task.appId);
                clearTaskPrefs(task.appId);
            }
            if (tasks.isEmpty()) {
                stopForegroundNotification();
                stopSelf();
            } else {
                for (DownloadTask active : tasks.values()) {
                    showProgressNotification(active.progressPercent);
                    break;
                }
            }
        }
    }

    /**
     * A missing entry does not count as superseded, so a task that finishTask has just removed can
     * still broadcast and report.
     */
    private static boolean isSuperseded(DownloadTask task) {
        DownloadTask active = tasks.get(task.appId);
        return active != null && active != task;
    }

    private static void deleteQuietly(File file) {
        try {
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * start and end are inclusive byte offsets. position is the next byte to fetch and is advanced
     * only by the worker that polled this segment; the segment is complete once position passes
     * end.
     */
    private static class DownloadSegment {
        final long start;
        final long end;
        long position;

        DownloadSegment(long start, long end) {
            this.start = start;
            this.end = end;
            this.position = start;
        }
    }

    /**
     * url is the final URL after redirects, and length is the total size taken from Content-Range.
     */
    private static class ProbeResult {
        String url;
        long length;
    }

    /**
     * The volatile flags are shared by the task thread, the segment workers, the watchdog and the
     * static control methods. cancelled and paused are also set from outside; finished is set only
     * by finishTask and startTask. thread runs doDownload and is interrupted by startTask and
     * onDestroy.
     */
    public static class DownloadTask {
        final String appId;
        final String url;
        final String fileName;
        final String name;
        volatile boolean paused = false;
        volatile boolean cancelled = false;
        volatile boolean finished = false;
        volatile boolean saved = false;
        volatile long lastActivityMillis = 0;
        volatile int progressPercent = 0;
        Thread thread;

        DownloadTask(String appId, String url, String fileName, String name) {
            this.appId = appId;
            this.url = url;
            this.fileName = fileName;
            this.name = name;
        }
    }

    private static boolean parseContentRange(String value, long[] out) {
        out[0] = -1;
        out[1] = -1;
        if (value == null) {
            return false;
        }
        value = value.trim().toLowerCase();
        if (value.indexOf("bytes") != 0) {
            return false;
        }
        // Starts right after "bytes" and skips any spaces or '=' up to the first digit.
        int pos = 5;
        while (pos < value.length() && !Character.isDigit(value.charAt(pos))) {
            pos++;
        }
        int dash = value.indexOf('-', pos);
        if (dash < 0) {
            return false;
        }
        int slash = value.indexOf('/', dash);
        if (slash < 0) {
            return false;
        }
        try {
            out[0] = Long.parseLong(value.substring(pos, dash).trim());
            String total = value.substring(slash + 1).trim();
            if (!"*".equals(total)) {
                out[1] = Long.parseLong(total);
            }
            return true;
        }
        catch (NumberFormatException e) {
            out[0] = -1;
            out[1] = -1;
            return false;
        }
    }

    /**
     * appId "a1" with field "url" gives "a1:url".
     */
    private static String buildPrefKey(String appId, String field) {
        return appId + ":" + field;
    }

    /**
     * Keeps a comma-separated id list without duplicates: "a,b" plus "c" gives "a,b,c", plus "b"
     * leaves it unchanged, and "" plus "c" gives "c".
     */
    private static String addTaskId(String ids, String appId) {
        if (ids == null) {
            ids = "";
        }
        StringTokenizer tokens = new StringTokenizer(ids, ",");
        while (tokens.hasMoreTokens()) {
            if (tokens.nextToken().equals(appId)) {
                return ids;
            }
        }
        if (ids.length() == 0) {
            return appId;
        }
        return ids + "," + appId;
    }

    /**
     * Drops every copy of the id as well as empty entries: "a,,b,a" without "a" becomes "b".
     */
    private static String removeTaskId(String ids, String appId) {
        if (ids == null) {
            return "";
        }
        String[] parts = ids.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0 || parts[i].equals(appId)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static void enqueueDownload(Context context, String appId, String url, String fileName,
            String name) {
        SharedPreferences sp = context.getSharedPreferences("download_prefs", MODE_PRIVATE);
        // commit writes synchronously, so the URL and file name are stored before the service
        // reads them in startTask.
        sp.edit()
            .putString(buildPrefKey(appId, "url"), url)
            .putString(buildPrefKey(appId, "file"), fileName)
            .putString(buildPrefKey(appId, "name"), name)
            .putString("task_list", addTaskId(sp.getString("task_list", ""), appId))
            .commit();
        // If startService throws, the id stays in "task_list" and restoreTasks picks it up the
        // next time the service is created.
        try {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("app_id", appId);
            context.startService(intent);
        }
        catch (Exception error) {
            Log.e("DownloadService", "startService failed", error);
        }
    }

    /**
     * Only raises the flag; running loops notice it, and finishTask later removes the entry.
     */
    public static void cancelTask(String appId) {
        DownloadTask task = tasks.get(appId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    /**
     * Download loops sleep in 500 ms steps while paused, and the watchdog keeps resetting its
     * clock during the pause.
     */
    public static void setTaskPaused(String appId, boolean paused) {
        DownloadTask task = tasks.get(appId);
        if (task != null) {
            task.paused = paused;
        }
    }

    public static boolean isTaskActive(String appId) {
        if (appId == null) {
            return false;
        }
        return tasks.containsKey(appId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannelHelper.createNotificationChannels(this);
        Log.d("DownloadService", "onCreate");
        // Resumes stored tasks when the service is created again. A following onStartCommand for
        // the same id returns early in startTask because that task is already active.
        restoreTasks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every task is cancelled, its thread interrupted, its temp file deleted and its
        // preferences cleared, so nothing resumes after the service is destroyed. finishTask is
        // not called here.
        for (DownloadTask task : tasks.values()) {
            task.cancelled = true;
            if (task.thread != null) {
                task.thread.interrupt();
            }
            String saveDir = StorageUtil.getDownloadDir(this);
            File partFile = new File(saveDir + task.fileName + ".tmp");
            if (partFile.exists()) {
                partFile.delete();
            }
            clearTaskPrefs(task.appId);
        }
        tasks.clear();
        getSharedPreferences("download_prefs", MODE_PRIVATE).edit().putString("task_list", "").commit();
        Log.d("DownloadService", "service destroyed");
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        Log.d("DownloadService", "onStartCommand");
        // An intent with "app_id" starts only that task. A null intent, as in a sticky restart, or
        // one without the extra re-reads the whole stored list.
        if (intent != null && intent.hasExtra("app_id")) {
            startTask(intent.getStringExtra("app_id"));
        } else {
            restoreTasks();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void restoreTasks() {
        SharedPreferences sp = getSharedPreferences("download_prefs", MODE_PRIVATE);
        String ids = sp.getString("task_list", "");
        if (ids == null || ids.length() == 0) {
            return;
        }
        // Empty ids from stray commas are skipped.
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                startTask(parts[i]);
            }
        }
    }

    /**
     * Synchronized so two starts for the same id cannot both create tasks. An active task for the
     * id wins, and the new request is dropped.
     */
    private synchronized void startTask(String appId) {
        if (appId == null) {
            return;
        }
        DownloadTask old = tasks.get(appId);
        if (old != null) {
            if (!old.cancelled && !old.finished) {
                return;
            }
            // A cancelled or finished task is dropped so a fresh one can take its place.
            old.finished = true;
            tasks.remove(appId);
            if (old.thread != null) {
                try {
                    old.thread.interrupt();
                }
                catch (Throwable ignored) {
                }
            }
        }
        SharedPreferences sp = getSharedPreferences("download_prefs", MODE_PRIVATE);
        String url = sp.getString(buildPrefKey(appId, "url"), null);
        String fileName = sp.getString(buildPrefKey(appId, "file"), null);
        // Without a stored URL and file name there is nothing to download, for example after
        // clearTaskPrefs has run.
        if (url == null || fileName == null) {
            return;
        }
        String name = sp.getString(buildPrefKey(appId, "name"), fileName);
        final DownloadTask task = new DownloadTask(appId, url, fileName, name);
        // Put before the thread starts so isSuperseded immediately treats any older task for this
        // id as replaced.
        tasks.put(appId, task);
        // The foreground notification is shown before the download thread starts.
        showProgressNotification(0);
        requestPermissionGuide();
        task.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                doDownload(task);
            }
        });
        task.thread.start();
    }

    // Requests the first byte to learn the final URL and total size; follows up to six redirects.
    private ProbeResult probeDownload(String url) {
        String currentUrl = url;
        for (int redirects = 0; redirects < 6; redirects++) {
            HttpConnection probeConn = null;
            try {
                probeConn = HttpUtil.openRequest(currentUrl, "GET", null);
                probeConn.setFollowRedirects(false);
                probeConn.setRequestHeader("Range", "bytes=0-0");
                probeConn.connect();
                int code = probeConn.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = probeConn.getHeaderField("Location");
                    if (location == null || location.length() == 0) {
                        return null;
                    }
                    if (!location.startsWith("http")) {
                        int idx = currentUrl.indexOf("/", 8);
                        currentUrl = (idx > 0 ? currentUrl.substring(0, idx) : currentUrl) + (location.startsWith("/") ? "" : "/") + location;
                    } else {
                        currentUrl = location;
                    }
                    continue;
                }
                // Only a 206 with a known total counts; a 200, which means ranges are not
                // supported, or a "*" total returns null.
                if (code == 206) {
                    long[] range = new long[2];
                    if (!parseContentRange(probeConn.getHeaderField("Content-Range"), range)) {
                        return null;
                    }
                    if (range[1] <= 0) {
                        return null;
                    }
                    ProbeResult probe = new ProbeResult();
                    probe.url = currentUrl;
                    probe.length = range[1];
                    return probe;
                }
                Log.d("DownloadService", "probe rc=" + code);
                return null;
            }
            catch (Throwable error) {
                Log.d("DownloadService", "probe error: " + error);
                return null;
            }
            finally {
                if (probeConn != null) {
                    probeConn.disconnect();
                }
            }
        }
        return null;
    }

    private void doDownload(final DownloadTask task) {
        Log.d("DownloadService", "doDownload: " + task.appId + " url=" + task.url + " -> " + task.fileName);
        task.paused = false;
        task.cancelled = false;
        // A non-zero result is used as a string resource id for both the toast and the failure
        // report.
        int storageError = StorageUtil.checkStorage(this);
        if (storageError != 0) {
            showToast(getString(storageError));
            reportFailure(task, getString(storageError), null);
            finishTask(task);
            return;
        }
        String saveDir = StorageUtil.getDownloadDir(this);
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Paths are joined by plain concatenation, so the directory string must end with a
        // separator for the files to sit inside it; the partial file is the final name plus
        // ".tmp".
        final File partFile = new File(saveDir + task.fileName + ".tmp");
        File saveFile = new File(saveDir + task.fileName);
        String fileLower = task.fileName == null ? "" : task.fileName.toLowerCase();
        boolean isApk = fileLower.endsWith(".apk");
        boolean isZip = fileLower.endsWith(".zip");
        HttpConnection conn = null;
        InputStream is = null;
        RandomAccessFile raf = null;
        try {
            // An already valid final file completes the task with no network access.
            if (isValidDownload(saveFile)) {
                Log.d("DownloadService", "already exists");
                broadcastComplete(task);
                finishTask(task);
                return;
            }
            task.saved = false;
            task.lastActivityMillis = System.currentTimeMillis();
            // Fails the task when no data arrives for 30 seconds while not paused.
            Thread watchdog = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!task.cancelled && !task.finished) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (task.cancelled || task.finished || task.saved) {
                            return;
                        }
                        if (task.paused) {
                            task.lastActivityMillis = System.currentTimeMillis();
                            continue;
                        }
                        if (System.currentTimeMillis() - task.lastActivityMillis > 30 * 1000) {
                            task.cancelled = true;
                            Log.d("DownloadService", "watchdog stall: " + task.appId + " url=" + task.url);
                            reportFailure(task, "下载卡住：30 秒没有进度", partFile);
                            finishTask(task);
                            return;
                        }
                    }
                }
            });
            // Daemon, so it never keeps the process alive. It stops once saved is set, so the
            // post-download checks are never counted as a stall.
            watchdog.setDaemon(true);
            watchdog.start();
            // Resume needs a non-empty temp file and a stored partial_url equal to the current
            // URL; if the URL changed for the same appId, the download starts from zero.
            long downloadedSoFar = 0;
            if (partFile.isFile()) {
                downloadedSoFar = partFile.length();
            }
            SharedPreferences sp = getSharedPreferences("download_prefs", MODE_PRIVATE);
            String partialUrl = sp.getString(buildPrefKey(task.appId, "partial_url"), null);
            boolean resume = downloadedSoFar > 0 && task.url != null && task.url.equals(partialUrl);
            long expectedLength = -1;
            long[] contentRange = new long[2];
            // Only fresh downloads try the parallel path; a return of 1 means it already finished
            // the task one way or another.
            if (downloadedSoFar == 0 && !resume && HttpUtil.isValidUrl(task.url)) {
                if (runMultiThreadDownload(task, partFile, saveFile, isApk, isZip) == 1) {
                    return;
                }
            }
            if (task.cancelled || task.finished) {
                finishTask(task);
                return;
            }
            String currentUrl = HttpUtil.encodeUrl(task.url);
            int redirects = 0;
            int code = 0;
            boolean responseOk = false;
            // At most five extra requests, shared by redirects, 416 restarts, unexpected-206
            // restarts and the http-to-https retry.
            while (redirects < 5) {
                if (task.cancelled || task.finished) {
                    finishTask(task);
                    return;
                }
                Log.d("DownloadService", "connecting to: " + currentUrl
                    + (resume ? " (resume from " + downloadedSoFar + ")" : ""));
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
                conn = HttpUtil.openRequest(currentUrl, "GET", null);
                conn.setFollowRedirects(false);
                if (resume) {
                    conn.setRequestHeader("Range", "bytes=" + downloadedSoFar + "-");
                }
                conn.connect();
                code = conn.getResponseCode();
                Log.d("DownloadService", "response=" + code + " size=" + conn.getContentLength());
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String nextUrl = conn.getHeaderField("Location");
                    Log.d("DownloadService", "redirect to: " + nextUrl);
                    if (nextUrl == null || nextUrl.length() == 0) {
                        break;
                    }
                    if (!nextUrl.startsWith("http")) {
                        int idx = currentUrl.indexOf("/", 8);
                        currentUrl = (idx > 0 ? currentUrl.substring(0, idx) : currentUrl) + (nextUrl.startsWith("/") ? "" : "/") + nextUrl;
                    } else {
                        currentUrl = nextUrl;
                    }
                    redirects++;
                    continue;
                }
                // The stored offset lies beyond the server's file, so the partial data is dropped
                // and the next request carries no Range.
                if (code == 416) {
                    Log.d("DownloadService", "range not satisfiable, restart");
                    deleteQuietly(partFile);
                    downloadedSoFar = 0;
                    resume = false;
                    redirects++;
                    continue;
                }
                // A 206 is accepted only as the answer to this resume, starting exactly at
                // downloadedSoFar. Its total may be -1 for "*" and is then derived further down.
                if (code == 206) {
                    if (resume && parseContentRange(conn.getHeaderField("Content-Range"), contentRange)
                        && contentRange[0] == downloadedSoFar) {
                        expectedLength = contentRange[1];
                        responseOk = true;
                        break;
                    }
                    Log.d("DownloadService", "unexpected 206, restart");
                    deleteQuietly(partFile);
                    downloadedSoFar = 0;
                    resume = false;
                    redirects++;
                    continue;
                }
                // A full 200 body replaces any partial data, so the offset is discarded and the
                // file is truncated before writing.
                if (code == 200) {
                    responseOk = true;
                    resume = false;
                    downloadedSoFar = 0;
                    break;
                }
                // Any other status on plain http is retried over https with the same path; a
                // second failure breaks out with responseOk false.
                if (currentUrl.startsWith("http://")) {
                    currentUrl = "https://" + currentUrl.substring(7);
                    Log.d("DownloadService", "retry with https: " + currentUrl);
                    redirects++;
                    continue;
                }
                break;
            }
            if (!responseOk) {
                // finishTask runs first, so the entry is gone and isSuperseded is false, which
                // lets reportFailure still broadcast.
                finishTask(task);
                reportFailure(task, getString(R.string.download_failed_prefix) + ": HTTP " + code, partFile);
                return;
            }
            long fileSize = conn.getContentLength();
            // For a resume without a known total, the remaining Content-Length is added: 400,000
            // bytes on disk plus 600,000 gives 1,000,000. An unknown size becomes 0 and shows an
            // indeterminate notification.
            if (resume) {
                if (expectedLength <= 0) {
                    expectedLength = fileSize > 0 ? downloadedSoFar + fileSize : fileSize;
                }
            } else {
                expectedLength = fileSize;
            }
            if (expectedLength <= 0) {
                expectedLength = 0;
                showProgressNotification(-1);
            }
            is = conn.openInputStream();
            raf = new RandomAccessFile(partFile, "rw");
            if (resume) {
                raf.seek(downloadedSoFar);
            } else {
                // A fresh download truncates the temp file, which also clears any file pre-sized
                // by the parallel attempt, and records partial_url so a later run can resume this
                // file.
                raf.setLength(0);
                raf.seek(0);
                downloadedSoFar = 0;
                savePartialUrl(task.appId, task.url);
            }
            byte[] buffer = new byte[65536];
            int bytesRead;
            int lastPercent = -1;
            long lastBroadcast = 0;
            // For each chunk: check for cancel or interrupt, wait while paused, write, then
            // publish if the percent changed or 128 KiB passed since the last publish, so an
            // unknown size (percent -1) still reports every 128 KiB.
            while ((bytesRead = is.read(buffer)) != -1) {
                if (task.cancelled || Thread.interrupted()) {
                    finishTask(task);
                    return;
                }
                while (task.paused && !task.cancelled) {
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        task.cancelled = true;
                        finishTask(task);
                        return;
                    }
                }
                if (task.cancelled) {
                    finishTask(task);
                    return;
                }
                raf.write(buffer, 0, bytesRead);
                downloadedSoFar += bytesRead;
                task.lastActivityMillis = System.currentTimeMillis();
                int currentPercent = expectedLength > 0 ? (int)(downloadedSoFar * 100 / expectedLength) : -1;
                boolean percentChanged = currentPercent != lastPercent;
                boolean enoughDataForCallback = downloadedSoFar - lastBroadcast >= 128 * 1024;
                if (percentChanged || enoughDataForCallback) {
                    lastPercent = currentPercent;
                    task.progressPercent = currentPercent;
                    broadcastProgress(task, currentPercent, downloadedSoFar, expectedLength);
                    if (currentPercent >= 0) {
                        showProgressNotification(currentPercent);
                    }
                    lastBroadcast = downloadedSoFar;
                }
            }
            // Set once the stream ends so the watchdog stops and the finally block no longer
            // deletes the file on cancel.
            task.saved = true;
            raf.close();
            raf = null;
            is.close();
            is = null;
            conn.disconnect();
            conn = null;
            if (task.cancelled || task.finished || isSuperseded(task)) {
                finishTask(task);
                return;
            }
            long written = partFile.length();
            // An unknown length accepts any non-empty file. With 1,000,000 expected and 999,000
            // written, the failure message reads "999000/1000000".
            boolean sizeOk = expectedLength <= 0 || written == expectedLength;
            boolean zipOk = !(isApk || isZip) || isZipFile(partFile);
            if (written <= 0 || !sizeOk || !zipOk) {
                Log.d("DownloadService", "incomplete: written=" + written + " expected=" + expectedLength + " zipOk=" + zipOk);
                reportFailure(task, getString(R.string.download_failed_prefix) + ": " + written + "/"
                        + (expectedLength > 0 ? String.valueOf(expectedLength) : "?"), partFile);
                finishTask(task);
                return;
            }
            if (saveFile.exists()) saveFile.delete();
            partFile.renameTo(saveFile);
            Log.d("DownloadService", "saved: " + saveFile.getAbsolutePath());
            try {
                MediaScanHelper.scanMediaFile(this, saveFile.getAbsolutePath());
            }
            catch (Exception ignored) {
            }
            broadcastComplete(task);
            showToast(getString(R.string.download_complete) + ": " + task.fileName);
            if (StorageUtil.isAutoInstallEnabled(this) && (isApk || isZip)) {
                scheduleAutoInstall(saveFile, isApk, isZip);
            }
            finishTask(task);
        }
        catch (Throwable error) {
            Log.e("DownloadService", "download error", error);
            String msg = error.getMessage();
            // SSL problems are detected by exception type or by text in the message; the toast
            // chosen depends on the SDK level.
            boolean sslError = (error instanceof javax.net.ssl.SSLException)
                || (msg != null && (msg.indexOf("SSL") != -1
                || msg.indexOf("ssl") != -1
                || msg.indexOf("certificate") != -1));
            if (sslError) {
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                    showToast(getString(R.string.ssl_error_unsupported));
                } else {
                    showToast(getString(R.string.ssl_error_wolfius));
                }
            } else {
                showToast(getString(R.string.download_failed_prefix) + ": " + msg);
            }
            reportFailure(task, msg, partFile);
            finishTask(task);
        }
        finally {
            if (raf != null) {
                try { raf.close(); } catch (Exception ignored) {}
            }
            if (is != null) {
                try { is.close(); } catch (Exception ignored) {}
            }
            if (conn != null) {
                conn.disconnect();
            }
            // The partial file is kept for a later resume unless the task was cancelled before
            // saving, and never deleted while a newer task for the same id may be using it.
            if (task.cancelled && !task.saved && !isSuperseded(task)) {
                deleteQuietly(partFile);
            }
        }
    }

    /**
     * Does nothing when a newer task owns the id and its file. Otherwise it deletes the partial
     * file, so a failed download never resumes. It also copies a multi-line report with SDK, ABI
     * and model to the clipboard on the main thread, showing the toast only if the copy worked,
     * and broadcasts DOWNLOAD_FAILED.
     */
    private void reportFailure(DownloadTask task, String message, File partFile) {
        if (isSuperseded(task)) {
            return;
        }
        if (partFile != null && partFile.exists()) {
            try {
                partFile.delete();
            }
            catch (Throwable ignored) {
            }
        }
        final String report = "VelteRa download failed\n"
                + "appId=" + task.appId + "\n"
                + "file=" + task.fileName + "\n"
                + "url=" + task.url + "\n"
                + "msg=" + (message == null ? "" : message) + "\n"
                + "sdk=" + AndroidVersion.getSdkInt() + "\n"
                + "abi=" + android.os.Build.CPU_ABI + "\n"
                + "model=" + android.os.Build.MODEL;
        try {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (DeviceUtil.copyToClipboard(getApplicationContext(), report)) {
                        Toast.makeText(getApplicationContext(), "下载失败，错误信息已复制", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (Throwable ignored) {
        }
        Intent intent = new Intent("DOWNLOAD_FAILED");
        intent.putExtra("app_id", task.appId);
        intent.putExtra("msg", message == null ? "" : message);
        sendBroadcast(intent);
    }

    // Checks the local file header signature and looks for the end-of-central-directory record near the end.
    private static boolean isZipFile(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long len = raf.length();
            // 22 bytes is the smallest end-of-central-directory record.
            if (len < 22) {
                return false;
            }
            byte[] first = new byte[4];
            raf.seek(0);
            if (raf.read(first) != 4) {
                return false;
            }
            if (first[0] != 'P' || first[1] != 'K' || first[2] != 3 || first[3] != 4) {
                return false;
            }
            // The tail covers the last 66,560 bytes, enough for the end record plus a comment of
            // up to 65,535 bytes. The scan runs backwards, so the match closest to the end is
            // found first; a 5 MB file reads only those final bytes.
            long readLen = Math.min(len, 65536 + 1024);
            byte[] tail = new byte[(int)readLen];
            raf.seek(len - readLen);
            int total = 0;
            while (total < readLen) {
                int n = raf.read(tail, total, (int)readLen - total);
                if (n <= 0) {
                    break;
                }
                total += n;
            }
            for (int i = total - 4; i >= 0; i--) {
                if (tail[i] == 'P' && tail[i + 1] == 'K' && tail[i + 2] == 5 && tail[i + 3] == 6) {
                    return true;
                }
            }
            return false;
        }
        catch (Throwable e) {
            return false;
        }
        finally {
            if (raf != null) {
                try {
                    raf.close();
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Used to skip files that are already downloaded. A ".tmp" name never counts, APK and ZIP
     * files must pass isZipFile, and any other non-empty file is accepted.
     */
    public static boolean isValidDownload(File file) {
        try {
            if (file == null || !file.isFile() || file.length() <= 0) {
                return false;
            }
            String name = file.getName().toLowerCase();
            if (name.endsWith(".tmp")) {
                return false;
            }
            if (name.endsWith(".apk") || name.endsWith(".zip")) {
                return isZipFile(file);
            }
            return true;
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Posts to the main thread after 1.5 s. An APK without install permission only gets a hint
     * toast, while a ZIP opens as application/zip. On R and later, when the app is not in the
     * foreground, a notification carrying the same intent is also posted.
     */
    private void scheduleAutoInstall(final File saveFile, final boolean isApk, final boolean isZip) {
        final Context appContext = getApplicationContext();
        try {
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isApk && !InstallPermissionHelper.canInstallPackages(appContext)) {
                            showToast(getString(R.string.install_need_permission_hint));
                            return;
                        }
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(FileProviderCompat.getUriForFile(appContext, saveFile),
                            isZip ? "application/zip" : "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        appContext.startActivity(install);
                        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R && !isAppInForeground()) {
                            postInstallNotification(install);
                        }
                    }
                    catch (Exception e) {
                        showToast(getString(R.string.cannot_auto_install));
                    }
                }
            }, 1500);
        }
        catch (Throwable error) {
            Log.e("DownloadService", "schedule auto install fail", error);
        }
    }

    /**
     * Calls startForeground through reflection with id 1 each time, so each call replaces the same
     * notification. From Honeycomb on, it uses the builder; if the builder returns null or on
     * older levels, it uses the old constructor and setLatestEventInfo. A negative percent omits
     * the number from the text.
     */
    private void showProgressNotification(int percent) {
        try {
            Log.d("DownloadService", "showNotification pct=" + percent);
            String title = getString(R.string.app_name);
            String text = getString(R.string.downloading) + (percent < 0 ? "" : " " + percent + "%");
            java.lang.reflect.Method startForeground = Service.class.getMethod(
                "startForeground", new Class[] { int.class, Notification.class });
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB) {
                Notification built = buildProgressNotification(android.R.drawable.stat_sys_download, text, percent);
                if (built != null) {
                    startForeground.invoke(this, new Object[] { Integer.valueOf(1), built });
                    return;
                }
            }
            Notification notification;
            try {
                notification = Notification.class
                    .getConstructor(int.class, CharSequence.class, long.class)
                    .newInstance(android.R.drawable.stat_sys_download, text, System.currentTimeMillis());
                try {
                    java.lang.reflect.Method setInfo = Notification.class.getMethod("setLatestEventInfo",
                        new Class[] { Context.class, CharSequence.class, CharSequence.class, PendingIntent.class });
                    setInfo.invoke(notification, new Object[] { this, title, text, buildContentIntent() });
                }
                catch (Exception ignored) {
                }
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                notification.defaults = 0;
                notification.vibrate = null;
                NotificationChannelHelper.setNotificationChannelId(notification, "downloads");
            }
            catch (Exception e) {
                Log.e("DownloadService", "notification fail", e);
                return;
            }
            startForeground.invoke(this, new Object[] { Integer.valueOf(1), notification });
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Every setter is required, so any missing method or failure makes the whole call return null;
     * postInstallNotification is the only caller and runs only on R and later.
     */
    private Notification buildNotification(int icon, String title, String text,
            PendingIntent intent, boolean autoCancel, String channelId, boolean fullScreen) {
        try {
            Class<?> builderClass = Class.forName("android.app.Notification$Builder");
            Object builder = builderClass.getConstructor(Context.class).newInstance(this);
            builderClass.getMethod("setSmallIcon", int.class).invoke(builder, icon);
            builderClass.getMethod("setContentTitle", CharSequence.class).invoke(builder, title);
            builderClass.getMethod("setContentText", CharSequence.class).invoke(builder, text);
            builderClass.getMethod("setContentIntent", PendingIntent.class).invoke(builder, intent);
            builderClass.getMethod("setAutoCancel", boolean.class).invoke(builder, autoCancel);
            if (fullScreen) {
                builderClass.getMethod("setFullScreenIntent", PendingIntent.class, boolean.class)
                    .invoke(builder, intent, Boolean.TRUE);
            }
            builderClass.getMethod("setChannelId", String.class).invoke(builder, channelId);
            builderClass.getMethod("setWhen", Long.TYPE).invoke(builder, System.currentTimeMillis());
            return (Notification)builderClass.getMethod("build").invoke(builder);
        }
        catch (Throwable error) {
            Log.e("DownloadService", "builder fail", error);
            return null;
        }
    }

    /**
     * Optional setters are wrapped one by one, so a method missing on an older platform drops only
     * that feature. Percent is clamped to 0..100: 130 shows 100, and -1 shows 0 with an
     * indeterminate bar.
     */
    private Notification buildProgressNotification(int icon, String text, int percent) {
        try {
            Class<?> builderClass = Class.forName("android.app.Notification$Builder");
            Object builder = builderClass.getConstructor(Context.class).newInstance(this);
            builderClass.getMethod("setSmallIcon", int.class).invoke(builder, icon);
            builderClass.getMethod("setContentTitle", CharSequence.class).invoke(builder, getString(R.string.app_name));
            builderClass.getMethod("setContentText", CharSequence.class).invoke(builder, text);
            int max = 100;
            int value = percent < 0 ? 0 : (percent > max ? max : percent);
            builderClass.getMethod("setProgress", int.class, int.class, boolean.class)
                .invoke(builder, Integer.valueOf(max), Integer.valueOf(value),
                    Boolean.valueOf(percent < 0));
            builderClass.getMethod("setOngoing", boolean.class).invoke(builder, Boolean.TRUE);
            builderClass.getMethod("setWhen", Long.TYPE).invoke(builder, Long.valueOf(0));
            try {
                builderClass.getMethod("setContentIntent", PendingIntent.class).invoke(builder, buildContentIntent());
            }
            catch (Throwable ignored) {
            }
            try {
                builderClass.getMethod("setOnlyAlertOnce", boolean.class).invoke(builder, Boolean.TRUE);
            }
            catch (Throwable ignored) {
            }
            try {
                builderClass.getMethod("setPriority", int.class).invoke(builder, Integer.valueOf(Notification.PRIORITY_LOW));
            }
            catch (Throwable ignored) {
            }
            try {
                builderClass.getMethod("setChannelId", String.class).invoke(builder, "downloads");
            }
            catch (Throwable ignored) {
            }
            return (Notification)builderClass.getMethod("build").invoke(builder);
        }
        catch (Throwable error) {
            Log.e("DownloadService", "progress notification fail", error);
            return null;
        }
    }

    private PendingIntent buildContentIntent() {
        if (contentIntent == null) {
            Intent main = new Intent(this, DownloadManagerActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is added from M on through the nested helper class.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            try {
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
                    flags = PendingIntentFlags.withImmutableFlag(flags);
                }
            }
            catch (Throwable ignored) {
            }
            contentIntent = PendingIntent.getActivity(this, 0, main, flags);
        }
        return contentIntent;
    }

    private void stopForegroundNotification() {
        try {
            // Passing true also removes the ongoing progress notification.
            Service.class.getMethod("stopForeground", new Class[] { boolean.class })
                .invoke(this, new Object[] { Boolean.TRUE });
        }
        catch (Exception ignored) {
        }
    }

    private void postInstallNotification(Intent installIntent) {
            try {
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
                    flags = PendingIntentFlags.withImmutableFlag(flags);
                }
                PendingIntent pi = PendingIntent.getActivity(this, 0, installIntent, flags);
                Notification notification = buildNotification(android.R.drawable.stat_sys_download_done,
                    getString(R.string.download_complete), getString(R.string.install), pi,
                    true, "installs", true);
                NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // Uses id 2001, separate from the foreground id 1, so stopForeground does not
                    // remove this install prompt.
                    nm.notify(2001, notification);
                    Log.i("DownloadService", "install notification posted");
                }
            }
            catch (Throwable e) {
                Log.e("DownloadService", "postInstallNotification fail", e);
                showToast("install notify: " + e);
            }
    }

    /**
     * Runs only on Q and later. Mode 0 means allowed and returns. Mode -1 (unknown) is shown at
     * most once per process by the flag and once per install by the preference. Mode 1 skips both
     * gates and guides at every task start. When isMiuiRom reports true, the named permission
     * editor is tried first; otherwise, or if that fails, the app details settings screen opens.
     */
    private void requestPermissionGuide() {
        try {
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
                int mode = checkBackgroundOpState();
                if (mode == 0) {
                    return;
                }
                if (mode < 0) {
                    if (permissionGuideShown) {
                        return;
                    }
                }
                if (mode != 1) {
                    SharedPreferences sp = getSharedPreferences("download_prefs", MODE_PRIVATE);
                    if (sp.getBoolean("popup_perm_guided", false)) {
                        return;
                    }
                    sp.edit().putBoolean("popup_perm_guided", true).commit();
                }
                permissionGuideShown = true;
                if (isMiuiRom()) {
                    try {
                        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                        intent.putExtra("extra_pkgname", getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return;
                    }
                    catch (Throwable ignored) {
                    }
                }
                Intent settings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                settings.setData(Uri.parse("package:" + getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settings);
            }
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Returns -1 unless isMiuiRom reports true; otherwise it returns AppOpsChecker's 0, 1 or -1.
     */
    private int checkBackgroundOpState() {
        try {
            if (!isMiuiRom()) {
                return -1;
            }
            return AppOpsChecker.getBackgroundOpMode(this);
        }
        catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Reads a system property through the hidden SystemProperties class by reflection; any
     * non-empty value gives true, and any reflection failure gives false.
     */
    private static boolean isMiuiRom() {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Object value = props.getMethod("get", new Class[] { String.class })
                .invoke(null, new Object[] { "ro.miui.ui.version.name" });
            return value != null && value.toString().length() > 0;
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Replaced tasks stay silent so receivers only hear from the current task for an appId.
     * bytes_total may be 0 when the size is unknown.
     */
    private void broadcastProgress(DownloadTask task, int progress, long bytesDone, long bytesTotal) {
        if (!isSuperseded(task)) {
            Intent intent = new Intent("DOWNLOAD_PROGRESS");
            intent.putExtra("progress", progress);
            intent.putExtra("app_id", task.appId);
            intent.putExtra("bytes_done", bytesDone);
            intent.putExtra("bytes_total", bytesTotal);
            sendBroadcast(intent);
        }
    }

    private void broadcastComplete(DownloadTask task) {
        if (!isSuperseded(task)) {
            Intent intent = new Intent("DOWNLOAD_COMPLETE");
            intent.putExtra("progress", 100);
            intent.putExtra("app_id", task.appId);
            sendBroadcast(intent);
        }
    }

    /**
     * Removes every key written for the id, including partial_url, so a later start cannot resume
     * stale data.
     */
    private void clearTaskPrefs(String appId) {
        SharedPreferences sp = getSharedPreferences("download_prefs", MODE_PRIVATE);
        sp.edit()
            .remove(buildPrefKey(appId, "url"))
            .remove(buildPrefKey(appId, "file"))
            .remove(buildPrefKey(appId, "name"))
            .remove(buildPrefKey(appId, "partial_url"))
            .putString("task_list", removeTaskId(sp.getString("task_list", ""), appId))
            .commit();
    }

    private void savePartialUrl(String appId, String url) {
        try {
            // commit makes the key durable before bytes are written, so a restart can still match
            // it in doDownload.
            getSharedPreferences("download_prefs", MODE_PRIVATE).edit()
                .putString(buildPrefKey(appId, "partial_url"), url)
                .commit();
        }
        catch (Throwable ignored) {
        }
    }

    private void showToast(final String message) {
        // Posted to the main looper because the callers are download, worker and watchdog threads.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Unknown or old platforms count as foreground, so no extra install notification is posted.
     */
    private boolean isAppInForeground() {
        try {
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN) {
                return AppForegroundChecker.isAppForeground();
            }
        }
        catch (Throwable ignored) {
        }
        return true;
    }

    private static class AppForegroundChecker {
        static boolean isAppForeground() {
            try {
                android.app.ActivityManager.RunningAppProcessInfo info =
                    new android.app.ActivityManager.RunningAppProcessInfo();
                // Fills the info for this process; importance at or below IMPORTANCE_FOREGROUND
                // counts as foreground, and any failure also gives true.
                android.app.ActivityManager.getMyMemoryState(info);
                return info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
            catch (Throwable ignored) {
                return true;
            }
        }
    }

    private static class AppOpsChecker {
        static int getBackgroundOpMode(Context context) {
            try {
                AppOpsManager ops = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
                // The op number is passed as is through reflection on checkOpNoThrow. MODE_ALLOWED
                // maps to 0, any other mode to 1, and a reflection failure to -1.
                int op = 10021;
                Integer result = (Integer)AppOpsManager.class
                    .getMethod("checkOpNoThrow", new Class[] { int.class, int.class, String.class })
                    .invoke(ops, new Object[] { Integer.valueOf(op), Integer.valueOf(android.os.Process.myUid()),
                        context.getPackageName() });
                return result != null && result.intValue() == AppOpsManager.MODE_ALLOWED ? 0 : 1;
            }
            catch (Throwable ignored) {
                return -1;
            }
        }
    }

    private static class PendingIntentFlags {
        static int withImmutableFlag(int flags) {
            // Callers use it only from M on.
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
    }
}
