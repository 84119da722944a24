/*
 * Keeps the static state shared between native code and DownloadWorker: a FIFO queue of files to
 * fetch and one mutable progress record. Native code calls initialize, fills the queue with
 * addDownloadQueue, then calls startDownload, which stores the starting totals and hands the queue
 * to a WorkManager job that fires the native progress and finish callbacks. unpackZip is separate:
 * it extracts an archive on its own thread and reports the result through onArchiveFileUnpacked.
 * The permission helpers and startDownload use the stored activity, so initialize has to run
 * before them.
 */
package com.selderio.game;

import android.Manifest;
import android.app.NativeActivity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class DownloadHelper {

    /**
     * The worker walks this queue by reference through getDownloadQueue and does not remove items,
     * so its size is also the completion count that ends the whole download.
     */
    private static final Queue<DownloadItem> downloadQueue = new LinkedList<>();
    /**
     * size is in bytes; the worker divides it by 1024 before adding it to the KB totals, and id is
     * passed back unchanged to onDownloadComplete.
     */
    public static class DownloadItem {
        public String url;
        public String path;
        public String fileName;
        public int id;
        public long size;

        public DownloadItem(String url, String path, String fileName, long size, int id) {
            this.url = url;
            this.path = path;
            this.fileName = fileName;
            this.id = id;
            this.size = size;
        }
    }

    /**
     * The worker mutates this record from OkDownload callbacks and the main thread, always inside
     * synchronized on the instance itself.
     */
    public static class DownloadStats {
        public long totalSizeKB; // общий размер всех файлов
        public long downloadedSizeKB; // сколько загружено (уже готовых файлов)
        public long tempSizeKB; // сколько временно загружено (постоянно изменяется)
        public long currentSpeedKB; // текущая скорость (постоянно меняется)
        public long startTime; // время начала загрузки (для расчета скорости)
        public long downloadedAfterStartKB; // сколько загружено за весь процесс (в КБ, для расчёта скорости)
        public int completedCount;

        public DownloadStats(
                long totalSizeKB,
                long downloadedSizeKB,
                long tempSizeKB,
                long currentSpeedKB,
                long startTime,
                long downloadedAfterStartKB,
                int completedCount
        ) {
            this.totalSizeKB = totalSizeKB;
            this.downloadedSizeKB = downloadedSizeKB;
            this.tempSizeKB = tempSizeKB;
            this.currentSpeedKB = currentSpeedKB;
            this.startTime = startTime;
            this.downloadedAfterStartKB = downloadedAfterStartKB;
            this.completedCount = completedCount;
        }
    }

    private static NativeActivity activity = null;
    private static boolean isInit = false;

    /**
     * There is a single instance for the process; startDownload overwrites only the total, the
     * already-downloaded size and the start time, so completedCount carries over between calls.
     */
    public static DownloadStats downloadStats = new DownloadStats(0, 0, 0, 0, 0, 0, 0);

    /**
     * Only the first activity is kept and later calls are ignored.
     */
    public static void initialize(NativeActivity activity) {
        if(!isInit) {
            isInit = true;
            DownloadHelper.activity = activity;
        }
    }

    // Native methods
    public static native void onDownloadProgress(long downloadedSizeKB, long tempSizeKB, long currentSpeedKB, long downloadedAfterStartKB);
    /**
     * The worker posts onDownloadFinish and onDownloadComplete to the main thread;
     * onDownloadFinish fires once the completed count equals the queue size.
     */
    public static native void onDownloadFinish();
    public static native void onDownloadComplete(int id);

    /**
     * Items must be queued before startDownload, because the worker reads the queue as it stands
     * when it runs.
     */
    public static void addDownloadQueue(String url, String path, String fileName, long size, int id) {
        downloadQueue.add(new DownloadItem(url, path, fileName, size, id));
        Log.d("Download", "addDownloadQueue: " + fileName);
    }

    /**
     * downloadedSizeKB is what already exists on disk, so progress starts there. For example, a
     * total of 10240 KB with 2048 KB present shows 2.00 MB of 10.00 MB before any byte arrives.
     */
    public static void startDownload(long downloadSizeKB, long downloadedSizeKB) {
        downloadStats.totalSizeKB = downloadSizeKB;
        downloadStats.downloadedSizeKB = downloadedSizeKB;
        downloadStats.startTime = System.currentTimeMillis();

        Log.d("Download", "downloadedSizeKB: " + downloadStats.downloadedSizeKB);
        Log.d("Download", "totalSizeKB: " + downloadStats.totalSizeKB);

        // Create configuration
        new OkDownload.Builder(activity.getApplicationContext())
                .connectionFactory(new DownloadOkHttp3Connection.Factory())
                .build();

        // A one-time request, so WorkManager runs DownloadWorker.doWork once on its own background
        // thread.
        OneTimeWorkRequest downloadWorkRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .build();
        WorkManager.getInstance(activity).enqueue(downloadWorkRequest);
    }

    public static boolean hasNotificationsPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports false for any exception, including an entry that would land outside the target
     * folder; files written before the failure stay on disk.
     */
    public static native void onArchiveFileUnpacked(boolean success);
    public static void unpackZip(String zipFilePath, String destFolder, String fileName) {
        new Thread(() -> {
            boolean success = true;
            try {
                // The folder is created first so the canonical path used in the containment check
                // below points at the real directory.
                new File(destFolder).mkdirs();
                File destDir = new File(destFolder).getCanonicalFile();

                try (ZipFile zipFile = new ZipFile(new File(zipFilePath))) {

                    Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();

                    // One 64 KB buffer is reused for every entry in the archive.
                    byte[] buf = new byte[64 * 1024];
                    while (entries.hasMoreElements()) {
                        ZipArchiveEntry entry = entries.nextElement();

                        // Canonicalizing resolves ".." segments, so an entry named "../x" resolves
                        // above destDir and fails the check, which aborts the remaining entries.
                        File outFile = new File(destDir, entry.getName()).getCanonicalFile();
                        // Path.startsWith compares whole name elements, so a sibling such as
                        // "game2" does not count as being inside "game".
                        if (!outFile.toPath().startsWith(destDir.toPath())) {
                            throw new IOException("Entry is outside of the target folder: " + entry.getName());
                        }
                        if (entry.isDirectory()) {
                            outFile.mkdirs();
                        } else {
                            // Parent directories are created here because an archive can list a
                            // file before its directory entry, or omit that entry entirely.
                            if (outFile.getParentFile() != null) {
                                outFile.getParentFile().mkdirs();
                            }

                            try (InputStream is = zipFile.getInputStream(entry);
                                 FileOutputStream fos = new FileOutputStream(outFile)) {
                                int size;
                                while ((size = is.read(buf)) > 0) {
                                    fos.write(buf, 0, size);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("DownloadHelper", "Unpack failed: " + e.getMessage(), e);
                success = false;
            }
            // Runs on the unpack thread, not the main thread, exactly once per call.
            onArchiveFileUnpacked(success);
        }).start();
    }

    /**
     * Returns the live queue rather than a copy.
     */
    public static Queue<DownloadItem> getDownloadQueue() {
        return downloadQueue;
    }

    public static void askPermissionNotifications() {
        // Uses request code 1, and the result arrives at the activity's permission callback, not
        // here.
        int REQUEST_CODE = 1;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
    }
}
