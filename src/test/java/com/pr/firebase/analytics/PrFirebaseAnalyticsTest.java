/*
 * Drives PrFirebaseAnalytics under Robolectric and checks what reaches the log under the tag
 * "FirebaseAnalytics", where FirebaseAnalytics writes each accepted event with its sorted
 * parameters and the current user properties. The first test makes eight typed logging calls and
 * one logEvent call, then compares the whole log in order. The second shows that default
 * parameters and a user property are merged into events until they are set to null. The third
 * checks that the app instance id is stored before OnAppInstanceIdReady appears in
 * EngineNatives.calls.
 */
package com.pr.firebase.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.epicgames.ue4.EngineNatives;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selderio.game.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PrFirebaseAnalyticsTest {
    /**
     * Returns only the message text of the entries under FirebaseAnalytics's tag, in the order
     * they were written, so the asserts compare exact strings.
     */
    private static List<String> analyticsLog() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).toList();
    }

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void logsEachEventWithItsParametersAndRefusesABadName() throws Exception {
        PrFirebaseAnalytics analytics = new PrFirebaseAnalytics(Host.start());

        analytics.logLevelStart("Forest");
        analytics.logLevelEnd("Forest", "true");
        analytics.logLevelUp("Knight", 3);
        analytics.logAdImpression(bundle("ad_platform", "house"));
        analytics.logPurchase(bundle("transaction_id", "T1"));
        // Only the amount is passed; the expected log shows that currency=USD is added beside
        // value.
        analytics.logTotalRevenue(1.5f);
        analytics.logScreenView("Shop", "ShopScreen");
        analytics.logSpendVirtualCurrency("Sword", "gold", 40f);
        // A leading digit, a space and a hyphen break FirebaseAnalytics.logEvent's rule of a
        // letter followed by letters, digits or underscores, so an error line is logged instead of
        // the event.
        analytics.logEvent("1 bad-name", new Bundle());

        // Parameters print in key order because logEvent copies them into a TreeMap, so
        // screen_class comes before screen_name whatever order they were given in.
        assertEquals(List.of(
                "Logging event: level_start {level_name=Forest} user properties {}",
                "Logging event: level_end {level_name=Forest, success=true} user properties {}",
                "Logging event: level_up {character=Knight, level=3} user properties {}",
                "Logging event: ad_impression {ad_platform=house} user properties {}",
                "Logging event: purchase {transaction_id=T1} user properties {}",
                "Logging event: total_revenue {currency=USD, value=1.5} user properties {}",
                "Logging event: screen_view {screen_class=ShopScreen, screen_name=Shop} user properties {}",
                "Logging event: spend_virtual_currency {item_name=Sword, value=40.0, virtual_currency_name=gold} user properties {}",
                "Invalid event name, event not logged: 1 bad-name"), analyticsLog());
    }

    @Test
    public void defaultsAndUserPropertiesApplyUntilCleared() throws Exception {
        PrFirebaseAnalytics analytics = new PrFirebaseAnalytics(Host.start());

        // mode=hard is merged in before the event's own parameters, so it shows up beside
        // level_name in the first event.
        analytics.setDefaultEventParameters(bundle("mode", "hard"));
        analytics.setUserProperty("vip", "yes");
        analytics.logLevelStart("Cave");
        // Passing null clears the defaults, and a null value removes the user property, so the
        // second level_start carries only level_name and no properties.
        analytics.setDefaultEventParameters(null);
        analytics.setUserProperty("vip", null);
        analytics.logLevelStart("Cave");

        assertEquals(List.of(
                "Logging event: level_start {level_name=Cave, mode=hard} user properties {vip=yes}",
                "Logging event: level_start {level_name=Cave} user properties {}"), analyticsLog());
    }

    @Test
    public void storesTheAppInstanceIdBeforeTellingTheEngine() throws Exception {
        PrFirebaseAnalytics analytics = new PrFirebaseAnalytics(Host.start());
        // No id is held until a request has completed.
        assertNull(analytics.getAppInstanceId());

        analytics.requestAppInstanceId();

        // The id comes back through a Task, so loopUntil keeps idling the main looper, for up to
        // 10 s, until the native callback is recorded.
        assertTrue(Host.loopUntil(() -> EngineNatives.calls.contains("OnAppInstanceIdReady()"), 10_000));
        assertNotNull(analytics.getAppInstanceId());
        // getInstance returns one shared instance whose id is made once, so the stored id must
        // equal the one it hands out here.
        assertEquals(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getAppInstanceId().getResult(),
                analytics.getAppInstanceId());
    }
}
