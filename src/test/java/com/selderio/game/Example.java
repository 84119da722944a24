/*
 * Runs whichever jobs are named by system properties, in the fixed order download, unpack, zip,
 * share, installer, grant and events, against one activity from Host.start(). It prints the engine
 * callbacks, which EngineNatives echoes, along with each job's results. An absent property skips
 * its job. A present one is trimmed and split on whitespace into arguments, except events, which
 * is split on semicolons. Jobs that finish later wait in Host.loopUntil on a recorded engine call,
 * up to ten minutes for download and unpack and one minute for the app instance id. The result of
 * a wait is not checked, so printing simply follows.
 */
package com.selderio.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.epicgames.ue4.EngineNatives;
import com.epicgames.ue4.GameActivity;
import com.pr.firebase.analytics.PrFirebaseAnalytics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's part with input named on the command line (see README): each job whose input is
 * named runs through the engine's entry points, and each callback and result is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * A property that is set but blank yields one empty string, because split returns [""] for an
     * empty input; installer and grant treat that as none.
     */
    private static String[] arg(String name) {
        String value = System.getProperty(name);
        return value == null ? null : value.trim().split("\\s+");
    }

    /**
     * Each argument is KEY=VALUE split at the first '=' only, so a value may itself contain '=';
     * an argument without '=' throws ArrayIndexOutOfBoundsException.
     */
    private static Bundle bundle(String[] keysAndValues) {
        Bundle bundle = new Bundle();
        for (String pair : keysAndValues) {
            String[] kv = pair.split("=", 2);
            bundle.putString(kv[0], kv[1]);
        }
        return bundle;
    }

    /**
     * Prints the permissions and code of the most recent request the activity made, so it is
     * called right after each ask.
     */
    private static void printRequest(ShadowActivity activity) {
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        System.out.println("requested " + String.join(",", request.requestedPermissions) + " with code " + request.requestCode);
    }

    @Test
    public void run() throws Exception {
        GameActivity activity = Host.start();

        String[] download = arg("download"); // DIR URL SIZE ID [URL SIZE ID ...]
        if (download != null) {
            long totalBytes = 0;
            // Arguments after DIR come in URL SIZE ID triples, and i + 2 < length drops an
            // incomplete last triple: "d u1 100 1 u2" queues only u1.
            for (int i = 1; i + 2 < download.length; i += 3) {
                String url = download[i];
                long size = Long.parseLong(download[i + 1]);
                DownloadHelper.addDownloadQueue(url, download[0], url.substring(url.lastIndexOf('/') + 1), size, Integer.parseInt(download[i + 2]));
                totalBytes += size;
            }
            // Sizes are summed in bytes and passed in KB, truncated: 2048 + 1000 bytes gives 3048
            // / 1024 = 2.
            DownloadHelper.startDownload(totalBytes / 1024, 0);
            Host.loopUntil(() -> EngineNatives.calls.contains("onDownloadFinish()"), 600_000);
            // Prints the title and text of every notification posted while downloading.
            for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }

        String[] unpack = arg("unpack"); // ZIP DEST
        if (unpack != null) {
            // Clearing first makes the first recorded call this unpack's onArchiveFileUnpacked,
            // not one left from the download job.
            EngineNatives.calls.clear();
            DownloadHelper.unpackZip(unpack[0], unpack[1], new File(unpack[0]).getName());
            Host.loopUntil(() -> !EngineNatives.calls.isEmpty(), 600_000);
        }

        String[] zip = arg("zip"); // SRC ZIP
        if (zip != null) {
            GameMode.zipFolder(zip[0], zip[1]);
            // zipFolder may write no zip, for example when a file cannot be read, so entries are
            // listed only if the file exists.
            if (new File(zip[1]).exists()) {
                try (ZipFile zipFile = new ZipFile(zip[1])) {
                    Collections.list(zipFile.entries()).forEach(e -> System.out.println("zipFolder: " + zip[1] + " holds " + e.getName()));
                }
            }
        }

        String[] share = arg("share"); // IMAGE, saved into the app's files as the engine saves screenshots
        if (share != null) {
            // The image is copied into getFilesDir, because shareImage refuses a file outside the
            // app's files, as GameModeTest shows.
            File shot = new File(activity.getFilesDir(), new File(share[0]).getName());
            Files.copy(new File(share[0]).toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
            GameMode.shareImage(shot.getPath());
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // getNextStartedActivity returns null when shareImage started nothing, and the inner
            // SEND intent is read only from a chooser.
            Intent send = chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // Flags print in hex, so a read grant alone shows as 0x1.
            System.out.println("shareImage: " + (send == null ? "nothing started" : chooser.getAction() + " for " + send.getAction() + " " + send.getType()
                    + " " + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class) + " flags 0x" + Integer.toHexString(send.getFlags())));
        }

        String[] installer = arg("installer"); // PACKAGE, or empty for none recorded
        if (installer != null) {
            if (!installer[0].isEmpty()) {
                // Records the given package as the installer; with an empty argument nothing is
                // recorded, and the check sees no installer.
                shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, installer[0]);
            }
            System.out.println("isInstalledFromGooglePlay: " + GameMode.isInstalledFromGooglePlay());
        }

        String[] grant = arg("grant"); // PERMISSION ..., or empty for none granted
        if (grant != null) {
            for (String permission : grant) {
                // Skips the empty string a blank property yields, so the checks run with no
                // permission granted.
                if (!permission.isEmpty()) {
                    shadowOf(activity.getApplication()).grantPermissions(permission);
                }
            }
            System.out.println("HasPermissionMicrophone: " + GameMode.HasPermissionMicrophone());
            System.out.println("hasNotificationsPermission: " + DownloadHelper.hasNotificationsPermission());
            GameMode.AskPermissionMicrophone();
            printRequest(shadowOf(activity));
            DownloadHelper.askPermissionNotifications();
            printRequest(shadowOf(activity));
        }

        String events = System.getProperty("events"); // NAME[:ARG,...];... (see README)
        if (events != null) {
            PrFirebaseAnalytics analytics = new PrFirebaseAnalytics(activity);
            for (String event : events.split(";")) {
                // The name is split from its arguments at the first ':' and the arguments at
                // commas: "level_up:Knight,3" gives level_up with Knight and 3.
                String[] parts = event.trim().split(":", 2);
                String[] a = parts.length > 1 ? parts[1].split(",") : new String[0];
                switch (parts[0]) {
                    case "level_start" -> analytics.logLevelStart(a[0]);
                    case "level_end" -> analytics.logLevelEnd(a[0], a[1]);
                    case "level_up" -> analytics.logLevelUp(a[0], Long.parseLong(a[1]));
                    case "ad_impression" -> analytics.logAdImpression(bundle(a));
                    case "purchase" -> analytics.logPurchase(bundle(a));
                    case "total_revenue" -> analytics.logTotalRevenue(Float.parseFloat(a[0]));
                    case "screen_view" -> analytics.logScreenView(a[0], a[1]);
                    case "spend_virtual_currency" -> analytics.logSpendVirtualCurrency(a[0], a[1], Float.parseFloat(a[2]));
                    // "defaults" with no arguments clears the default parameters, and
                    // "user_property" with only a name removes that property.
                    case "defaults" -> analytics.setDefaultEventParameters(a.length == 0 ? null : bundle(a));
                    case "user_property" -> analytics.setUserProperty(a[0], a.length > 1 ? a[1] : null);
                    // Any other name goes to logEvent with KEY=VALUE arguments, so an invalid name
                    // reaches FirebaseAnalytics's name check and is logged as refused.
                    default -> analytics.logEvent(parts[0], bundle(a));
                }
            }
            // Prints both the accepted events and the refusals, in order, from the log.
            ShadowLog.getLogsForTag("FirebaseAnalytics").forEach(l -> System.out.println("analytics: " + l.msg));
            // Printed before and after the request, so the output shows whether an id was held
            // before OnAppInstanceIdReady.
            System.out.println("getAppInstanceId: " + analytics.getAppInstanceId());
            analytics.requestAppInstanceId();
            Host.loopUntil(() -> EngineNatives.calls.contains("OnAppInstanceIdReady()"), 60_000);
            System.out.println("getAppInstanceId: " + analytics.getAppInstanceId());
        }
    }
}
