// Stand-in for the engine's C++ side (not served). Under Robolectric these shadows receive the
// `static native` callbacks of DownloadHelper and PrFirebaseAnalytics; each call is printed and
// kept in calls, so a run or a test sees what the engine would be told.
package com.epicgames.ue4;

import com.pr.firebase.analytics.PrFirebaseAnalytics;
import com.selderio.game.DownloadHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class EngineNatives {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void hear(String call) {
        System.out.println("engine <- " + call);
        calls.add(call);
    }

    @Implements(DownloadHelper.class)
    public static class DownloadHelperNatives {
        @Implementation
        protected static void onDownloadProgress(long downloadedSizeKB, long tempSizeKB, long currentSpeedKB, long downloadedAfterStartKB) {
            hear("onDownloadProgress(" + downloadedSizeKB + ", " + tempSizeKB + ", " + currentSpeedKB + ", " + downloadedAfterStartKB + ")");
        }

        @Implementation
        protected static void onDownloadFinish() {
            hear("onDownloadFinish()");
        }

        @Implementation
        protected static void onDownloadComplete(int id) {
            hear("onDownloadComplete(" + id + ")");
        }

        @Implementation
        protected static void onArchiveFileUnpacked(boolean success) {
            hear("onArchiveFileUnpacked(" + success + ")");
        }
    }

    @Implements(PrFirebaseAnalytics.class)
    public static class AnalyticsNatives {
        @Implementation
        protected static void OnAppInstanceIdReady() {
            hear("OnAppInstanceIdReady()");
        }
    }
}
