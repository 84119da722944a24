/*
 * A WorkManager job that runs as a foreground data-sync task and downloads DownloadHelper's queued
 * files with OkDownload, one at a time. For each item it builds a task and then blocks on a latch
 * until the listener reports the item completed or canceled. Listener callbacks update
 * DownloadHelper.downloadStats under its lock, refresh a single ongoing progress notification, and
 * post the native progress and completion callbacks to the main thread. When the completed count
 * reaches the queue size, native code is told the download is finished and a separate notification
 * is shown. A failed item is retried on a fresh task after five seconds.
 */
package com.selderio.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.epicgames.ue4.GameActivity;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener3;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

public class DownloadWorker extends Worker {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private final DecimalFormat speedFormat = new DecimalFormat("#0.0");

    /**
     * The progress ID is shared by the foreground info and every update, so they replace one
     * notification; the finish notice uses its own ID so it is not overwritten.
     */
    private static final String PROGRESS_CHANNEL_ID = "grand_download_channel_id";
    private static final String FINISH_CHANNEL_ID = "grand_download_finish_channel_id";
    private static final int PROGRESS_NOTIFICATION_ID = 1200;
    private static final int FINISH_NOTIFICATION_ID = 1201;

    /**
     * Channels are created before the builder refers to PROGRESS_CHANNEL_ID; creating a channel
     * that already exists does not duplicate it.
     */
    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannels();

        // SINGLE_TOP and CLEAR_TOP bring the running GameActivity forward instead of stacking a
        // new one.
        Intent intent = new Intent(context, GameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent, which the
        // finish notification also reuses. FLAG_IMMUTABLE is required on newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // This builder is reused for every update; setOnlyAlertOnce keeps the frequent progress
        // refreshes from sounding again.
        notificationBuilder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
                .setContentTitle("Downloading game files...")
                .setContentText("Preparing")
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setSmallIcon(context.getResources().getIdentifier("grandnotification", "drawable", context.getPackageName()))
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setSound(null)
                .setVibrate(null)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * Shows an indeterminate bar until the first progress callback replaces it through
     * updateNotification.
     */
    @NonNull
    private ForegroundInfo createForegroundInfo() {
        Notification notification = notificationBuilder
                .setContentText("Preparing")
                .setProgress(0, 0, true)
                .build();
        return new ForegroundInfo(PROGRESS_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /**
     * The progress channel is silent, while the finish channel uses high importance so the
     * completion notice can alert.
     */
    private void createNotificationChannels() {
        NotificationChannel progressChannel = new NotificationChannel(
                PROGRESS_CHANNEL_ID,
                "Download Progress",
                NotificationManager.IMPORTANCE_DEFAULT // Важность канала для прогресса
        );
        progressChannel.setDescription("Shows download progress");
        progressChannel.setSound(null, null);
        progressChannel.enableVibration(false);

        NotificationChannel finishChannel = new NotificationChannel(
                FINISH_CHANNEL_ID,
                "Download Complete",
                NotificationManager.IMPORTANCE_HIGH // Высокая важность для сообщения о завершении
        );
        finishChannel.setDescription("Notifies when download is complete");

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(progressChannel);
            notificationManager.createNotificationChannel(finishChannel);
        }
    }

    /**
     * Unlike the progress notice, this one is dismissible, auto-cancels on tap and plays the
     * default sound.
     */
    private void showFinishNotification() {
        Intent intent = new Intent(getApplicationContext(), GameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Context context = getApplicationContext();

        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder finishBuilder = new NotificationCompat.Builder(
                getApplicationContext(), FINISH_CHANNEL_ID)
                .setContentTitle("Download completed")
                .setContentText("All files have been downloaded successfully")
                .setSmallIcon(context.getResources().getIdentifier("grandnotification", "drawable", context.getPackageName()))
                .setContentIntent(pendingIntent)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (notificationManager != null) {
            notificationManager.notify(FINISH_NOTIFICATION_ID, finishBuilder.build());
        }
    }

    /**
     * Called while the stats lock is held. With downloadedSizeKB 2048, tempSizeKB 512 and
     * totalSizeKB 10240, the text is "2.50 MB / 10.00 MB" and the bar is at 2560 of 10240. A total
     * of zero or less makes the bar indeterminate.
     */
    private void updateNotification() {
        String progressText = String.format("%.2f MB / %.2f MB",
                (DownloadHelper.downloadStats.downloadedSizeKB+DownloadHelper.downloadStats.tempSizeKB) / 1024.0,
                DownloadHelper.downloadStats.totalSizeKB / 1024.0);

        notificationBuilder.setContentText(progressText);

        notificationBuilder.setProgress(
                (int) DownloadHelper.downloadStats.totalSizeKB,
                (int) (DownloadHelper.downloadStats.downloadedSizeKB+DownloadHelper.downloadStats.tempSizeKB),
                DownloadHelper.downloadStats.totalSizeKB <= 0 // indeterminate
        );

        Notification notification = notificationBuilder.build();
        if (notificationManager != null) {
            notificationManager.notify(PROGRESS_NOTIFICATION_ID, notification);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // The returned future is not awaited, so downloading starts right away while the worker is
        // promoted to foreground.
        setForegroundAsync(createForegroundInfo());

        Queue<DownloadHelper.DownloadItem> queue = DownloadHelper.getDownloadQueue();
        // An empty queue returns success without calling onDownloadFinish or showing the finish
        // notice.
        if(queue == null || queue.isEmpty()) {
            return Result.success();
        }


        // Download queue items one after another
        for (DownloadHelper.DownloadItem item : queue) {
            // A fresh latch for each item; the await below blocks the worker thread, so items
            // download strictly in queue order.
            CountDownLatch latch = new CountDownLatch(1);
            File downloadDirectory = new File(item.path);

            // Download item
            DownloadTask task = new DownloadTask.Builder(item.url, downloadDirectory)
                    .setFilename(item.fileName)
                    .setMinIntervalMillisCallbackProcess(100)
                    .setWifiRequired(false)
                    .setConnectionCount(1)
                    .setPassIfAlreadyCompleted(true)
                    .build();

                task.enqueue(new DownloadListener3() {
                    @Override
                    public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
                        // currentOffset is the byte count of the current file, so tempSizeKB is
                        // replaced each time rather than added to.
                        if (currentOffset > 0) {
                            synchronized (DownloadHelper.downloadStats) {
                                // Update downloaded size
                                DownloadHelper.downloadStats.tempSizeKB = currentOffset / 1024;
                                updateNotification();

                                // Calculate current speed
                                long elapsedSeconds = (System.currentTimeMillis() - DownloadHelper.downloadStats.startTime) / 1000;
                                if (elapsedSeconds > 0) {
                                    DownloadHelper.downloadStats.currentSpeedKB = (DownloadHelper.downloadStats.downloadedAfterStartKB + DownloadHelper.downloadStats.tempSizeKB) / elapsedSeconds;
                                }

                                // The posted lambda reads the stats when it runs on the main
                                // thread, so it may report values newer than those at posting
                                // time.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(() -> {
                                    synchronized (DownloadHelper.downloadStats) {
                                        DownloadHelper.onDownloadProgress(
                                                DownloadHelper.downloadStats.downloadedSizeKB,
                                                DownloadHelper.downloadStats.tempSizeKB,
                                                DownloadHelper.downloadStats.currentSpeedKB,
                                                DownloadHelper.downloadStats.downloadedAfterStartKB
                                        );
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void warn(@NonNull DownloadTask task) {}

                    @Override
                    public void error(@NonNull DownloadTask task, @NonNull Exception e) {
                        // The latch is not released on error; the same listener is attached to a
                        // fresh task after 5000 ms, so the worker keeps waiting until a retry
                        // completes or is canceled.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.postDelayed(() -> {
                            Log.i("Download", "Error: " + item.fileName);
                            // Retry with a fresh task for the same item
                            new DownloadTask.Builder(item.url, downloadDirectory)
                                    .setFilename(item.fileName)
                                    .setMinIntervalMillisCallbackProcess(100)
                                    .setWifiRequired(false)
                                    .setConnectionCount(1)
                                    .setPassIfAlreadyCompleted(true)
                                    .build()
                                    .enqueue(this);
                        }, 5000);
                    }

                    @Override
                    public void completed(@NonNull DownloadTask task) {
                        // Adds the declared item.size rather than the received length. For
                        // example, 1572864 bytes adds 1536 KB to both counters, and the in-flight
                        // amount resets to zero for the next file.
                        synchronized (DownloadHelper.downloadStats) {
                            // Move file size from temp to downloaded
                            DownloadHelper.downloadStats.downloadedAfterStartKB += (item.size / 1024);
                            DownloadHelper.downloadStats.downloadedSizeKB += (item.size / 1024);
                            DownloadHelper.downloadStats.tempSizeKB = 0;

                            updateNotification();

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            // completedCount changes only on the main thread under the lock, so
                            // the equality with the queue size is met once, after the last item.
                            mainHandler.post(() -> {
                                synchronized (DownloadHelper.downloadStats) {
                                    DownloadHelper.onDownloadComplete(item.id);
                                    DownloadHelper.downloadStats.completedCount += 1;
                                    if(DownloadHelper.downloadStats.completedCount == queue.size()) {
                                        Log.d("Download", "FINISH");
                                        DownloadHelper.onDownloadFinish();
                                        showFinishNotification();
                                    }
                                }
                            });
                            // Released after the main-thread work is posted, which lets doWork
                            // move on to the next item.
                            latch.countDown();
                        }
                    }

                    @Override
                    public void canceled(@NonNull DownloadTask task) {
                        // A cancel releases the latch without adding to completedCount, so the
                        // finish callback is not reached in that run.
                        latch.countDown();
                    }

                    @Override
                    public void started(@NonNull DownloadTask task) {}

                    @Override
                    public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {}

                    @Override
                    public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {}
                });

            try {
                // An interrupt returns failure and skips the remaining items.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return Result.failure();
            }
        }

        // The final main-thread completion and finish callbacks may still be pending when this
        // returns.
        return Result.success();
    }
}
