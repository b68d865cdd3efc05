// Stand-in for the Appsee analytics service: logs the user id, events and sensitive views it is
// given with android.util.Log.
package com.appsee;

import android.util.Log;
import android.view.View;

import java.util.Map;

public class Appsee {

    private static final String TAG = "Appsee";

    private Appsee() {
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user id " + userId);
    }

    public static void addEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public static void addEvent(String eventName, Map<String, Object> properties) {
        Log.i(TAG, "event " + eventName + " " + properties);
    }

    public static void markViewAsSensitive(View view) {
        Log.i(TAG, "sensitive view " + view);
    }
}
