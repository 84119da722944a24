// Stand-in for Firebase Analytics (not served): only the members that PrFirebaseAnalytics calls.
// It refuses an event whose name breaks the naming rule, applies the default parameters, and
// writes each accepted event, with its parameters and the user properties, to the log under the
// tag "FirebaseAnalytics". The app instance id is made once and handed out through a real Task.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final String appInstanceId = UUID.randomUUID().toString();
    private final Map<String, String> userProperties = new TreeMap<>();
    private Bundle defaultEventParameters;

    public static final class Event {
        public static final String AD_IMPRESSION = "ad_impression";
        public static final String LEVEL_END = "level_end";
        public static final String LEVEL_START = "level_start";
        public static final String LEVEL_UP = "level_up";
        public static final String PURCHASE = "purchase";
        public static final String SCREEN_VIEW = "screen_view";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
    }

    public static final class Param {
        public static final String CHARACTER = "character";
        public static final String CURRENCY = "currency";
        public static final String ITEM_NAME = "item_name";
        public static final String LEVEL = "level";
        public static final String LEVEL_NAME = "level_name";
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SCREEN_NAME = "screen_name";
        public static final String SUCCESS = "success";
        public static final String VALUE = "value";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Letters, digits and underscores, starting with a letter.
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]*")) {
            Log.e(TAG, "Invalid event name, event not logged: " + name);
            return;
        }
        Bundle event = new Bundle();
        if (defaultEventParameters != null) {
            event.putAll(defaultEventParameters);
        }
        if (params != null) {
            event.putAll(params);
        }
        Map<String, Object> sorted = new TreeMap<>();
        for (String key : event.keySet()) {
            sorted.put(key, event.get(key));
        }
        Log.i(TAG, "Logging event: " + name + " " + sorted + " user properties " + userProperties);
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(appInstanceId);
    }

    public synchronized void setDefaultEventParameters(Bundle params) {
        defaultEventParameters = params == null ? null : new Bundle(params);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }
}
