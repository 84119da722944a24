/*
 * Serves two files from a local HttpServer and checks that DownloadHelper fetches both queued
 * files, retries after a server error, reports to the engine and posts notifications. The handler
 * answers HEAD with only a Content-Length and GET with the body. The first GET of /b.bin is the
 * exception and gets a 500. The time of every b.bin GET is taken from SystemClock, which
 * Host.loopUntil advances as it idles the looper. The 5-second retry gap is therefore measured in
 * looper time, not wall time.
 */
package com.selderio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import com.epicgames.ue4.EngineNatives;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void downloadsEachQueuedFileAndRetriesAFailedOneAfter5s() throws Exception {
        // 300,000 and 70,000 bytes, each with one nonzero byte, so a swapped or zero-filled file
        // fails the content comparison.
        byte[] a = new byte[300_000];
        byte[] b = new byte[70_000];
        a[7] = 1;
        b[9] = 2;
        // b.bin's first GET fails with 500; the times of its GETs on the looper's clock.
        List<Long> bGets = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean isB = exchange.getRequestURI().getPath().equals("/b.bin");
            byte[] body = isB ? b : a;
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // List.add returns true, so every b.bin GET has its time recorded; only when the list
            // holds one entry, the first GET, does the server answer 500.
            if (isB && !head && bGets.add(SystemClock.uptimeMillis()) && bGets.size() == 1) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                // A length of -1 sends the headers with no body, which is right for HEAD;
                // Content-Length still carries the file size.
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    exchange.getResponseBody().write(body);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            Host.start();
            File dir = Files.createTempDirectory("download").toFile();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            DownloadHelper.addDownloadQueue(url + "a.bin", dir.getPath(), "a.bin", a.length, 1);
            DownloadHelper.addDownloadQueue(url + "b.bin", dir.getPath(), "b.bin", b.length, 2);
            // The total is passed in KB: (300000 + 70000) / 1024 = 361.
            DownloadHelper.startDownload((a.length + b.length) / 1024, 0);

            assertTrue(Host.loopUntil(() -> EngineNatives.calls.contains("onDownloadFinish()"), 60_000));
            assertArrayEquals(a, Files.readAllBytes(new File(dir, "a.bin").toPath()));
            assertArrayEquals(b, Files.readAllBytes(new File(dir, "b.bin").toPath()));
            List<String> calls = EngineNatives.calls;
            // The engine hears a progress report before anything else.
            assertTrue(calls.get(0).startsWith("onDownloadProgress("));
            // Completions arrive in queue order: id 1 (a.bin) before id 2 (b.bin), even though
            // b.bin needed a retry.
            assertTrue(calls.indexOf("onDownloadComplete(1)") < calls.indexOf("onDownloadComplete(2)"));
            // The retry must not produce a second finish callback.
            assertEquals(1, Collections.frequency(calls, "onDownloadFinish()"));
            assertTrue(bGets.get(1) - bGets.get(0) >= 5000);

            Context context = RuntimeEnvironment.getApplication();
            // The icon is looked up by resource name; 0 means no such drawable, which is ruled out
            // below.
            int icon = context.getResources().getIdentifier("grandnotification", "drawable", context.getPackageName());
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The progress notification is posted under id 1200 and the finish notification under
            // 1201.
            Notification progress = shadowOf(manager).getNotification(1200);
            Notification finish = shadowOf(manager).getNotification(1201);
            // The downloaded part sums whole KB per file, 300000/1024 = 292 plus 70000/1024 = 68,
            // giving 360 KB or 0.35 MB. The total is 361 KB, also 0.35 MB to two places, so the
            // text reads "0.35 MB / 0.35 MB".
            String done = String.format("%.2f MB / %.2f MB",
                    (a.length / 1024 + b.length / 1024) / 1024.0, (a.length + b.length) / 1024 / 1024.0);
            assertEquals(done, progress.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("Download completed", finish.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(icon != 0);
            assertEquals(icon, progress.getSmallIcon().getResId());
            assertEquals(icon, finish.getSmallIcon().getResId());
        } finally {
            // Stopping with delay 0 frees the port at once, even when an assertion above has
            // failed.
            server.stop(0);
        }
    }
}
