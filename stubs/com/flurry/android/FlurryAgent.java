// Stand-in for the Flurry analytics service (Flurry 12+ lacks the onStartSession(Context, String)
// the code calls): logs sessions, events and page views with android.util.Log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled = true;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        log("start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("end session " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    public static void onPageView() {
        log("page view");
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }

    public static class Builder {

        private boolean logEnabled = true;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        /**
         * The API key is ignored and nothing is sent, whereas Flurry's build starts its agent with
         * that key.
         */
        public void build(Context context, String apiKey) {
            FlurryAgent.logEnabled = logEnabled;
            Log.i(TAG, "initialised");
        }
    }
}
