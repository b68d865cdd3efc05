/*
 * Static pass-throughs to Crashlytics for log lines, key values and user identity, plus a Timber
 * tree that forwards Timber messages to the Crashlytics log. logException reports a throwable and
 * also writes its class name and message as an error-priority log line. The tree reports a
 * throwable as an exception only at error and warning priority.
 */
package uk.co.beldanor.lib.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Wrapper used for all Crashlytics calls throughout the codebase; also usable as a Timber tree.
 */
public class CrashlyticsWrapper extends Timber.Tree {
    public static void log(Throwable t) {
        logException(t);
    }

    /**
     * The throwable goes to Crashlytics even when null, and the default tag and message apply only
     * in that case. A throwable without a message logs a null message, e.g. new
     * IllegalStateException() gives tag IllegalStateException and message null.
     */
    public static void logException(Throwable t) {
        Crashlytics.logException(t);

        String tag = "ERROR";
        String message = "AN UNKNOWN ERROR OCCURED";

        if (t != null) {
            tag = t.getClass().getSimpleName();
            message = t.getMessage();
        }

        // Resolves to the static three-argument log, not the tree's four-argument override, so
        // this line skips the tree's exception handling.
        log(Log.ERROR, tag, message);

        if (t != null) {
            t.printStackTrace();
        }
    }

    public static void log(String msg) {
        Crashlytics.log(msg);
    }

    public static void log(int priority, String tag, String msg) {
        Crashlytics.log(priority, tag, msg);
    }

    public static void setBool(String key, boolean value) {
        Crashlytics.setBool(key, value);
    }

    public static void setDouble(String key, double value) {
        Crashlytics.setDouble(key, value);
    }

    public static void setFloat(String key, float value) {
        Crashlytics.setFloat(key, value);
    }

    public static void setInt(String key, int value) {
        Crashlytics.setInt(key, value);
    }

    public static void setString(String key, String value) {
        Crashlytics.setString(key, value);
    }

    public static void logUser(String identifier, String email, String name) {
        Crashlytics.setUserIdentifier(identifier);
        Crashlytics.setUserEmail(email);
        Crashlytics.setUserName(name);
    }

    /**
     * Timber calls this for each message sent to a planted instance; at priorities below WARN, a
     * throwable is dropped and only the line is kept.
     */
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Crashlytics.log(priority, tag, message);
        if (t != null) {
            if (priority == Log.ERROR) {
                Crashlytics.logException(t);
            } else if (priority == Log.WARN) {
                Crashlytics.logException(t);
            }
        }
    }

}
