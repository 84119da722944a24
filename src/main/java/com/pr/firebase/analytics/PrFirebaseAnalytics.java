package com.pr.firebase.analytics;

import android.app.NativeActivity;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Thin wrapper over one FirebaseAnalytics instance. The app instance id is cached here only after
 * requestAppInstanceId succeeds.
 */
public class PrFirebaseAnalytics {

    private FirebaseAnalytics m_FirebaseAnalytics;
    private String m_appInstanceId;

    public PrFirebaseAnalytics(NativeActivity activity) {

        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public String getAppInstanceId() {
        // Null until the first successful requestAppInstanceId completes. A failed request leaves
        // the previous value unchanged.
        return m_appInstanceId;
    }

    /**
     * Every helper below goes through here. Event names must follow Firebase rules (letters,
     * digits and underscores, starting with a letter), or the SDK rejects the event.
     */
    public void logEvent(String eventName, Bundle params){
        this.m_FirebaseAnalytics.logEvent(eventName, params);
    }

    // Logs an ad impression event with the given parameters.
    public void logAdImpression(Bundle params){
        logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);
    }

    // Logs a level end event with the level name and the success flag.
    public void logLevelEnd(String levelName, String success){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, levelName);
        // The success flag is sent as a string, not a boolean.
        bundle.putString(FirebaseAnalytics.Param.SUCCESS, success);
        logEvent(FirebaseAnalytics.Event.LEVEL_END, bundle);
    }

    // Logs a level start event with the level name.
    public void logLevelStart(String levelName){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, levelName);
        logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    // Logs a level up event with the new level and the character involved.
    public void logLevelUp(String character, long level){
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, character);
        logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    // Logs a purchase event with the given parameters.
    public void logPurchase(Bundle params){
        logEvent(FirebaseAnalytics.Event.PURCHASE, params);
    }

    // Logs a total revenue event with the value in USD.
    public void logTotalRevenue(float value){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        bundle.putFloat(FirebaseAnalytics.Param.VALUE, value);
        // Custom event name, not a predefined Firebase event. The currency is fixed, so callers
        // must pass the value already converted to USD.
        logEvent("total_revenue", bundle);
    }

    // Logs an app event that contains information about the currently visible screen
    public void logScreenView(String screenName, String screenClass){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    // Logs a virtual currency spend event with the item, the currency name and the value spent.
    public void logSpendVirtualCurrency(String itemName, String virtualCurrencyName, float value){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, virtualCurrencyName);
        bundle.putFloat(FirebaseAnalytics.Param.VALUE, value);
        logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
    }

    public void requestAppInstanceId(){
        // The completion listener runs on the main thread. Only a successful task stores the id
        // and calls native code; after a failure native code is never called back.
        this.m_FirebaseAnalytics.getAppInstanceId()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            m_appInstanceId = task.getResult();
                            // The field is assigned before the native callback so native code can
                            // read it through getAppInstanceId.
                            PrFirebaseAnalytics.OnAppInstanceIdReady();
                        }
                    }
                });
    }

    private static native void OnAppInstanceIdReady();

    @SuppressWarnings("unused")
    public void setDefaultEventParameters(Bundle params){
        // Applies to every later event logged through this instance; null clears the defaults.
        m_FirebaseAnalytics.setDefaultEventParameters(params);
    }

    @SuppressWarnings("unused")
    public void setUserProperty(String name, String val){
        // A null value removes the property.
        m_FirebaseAnalytics.setUserProperty(name, val);
    }
}
