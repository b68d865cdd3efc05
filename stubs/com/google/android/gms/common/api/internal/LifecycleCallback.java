// Stand-in for Play services' activity lifecycle callback, which the real play-services-tasks library extends
// to drop an Activity's task listeners when it stops. Hands on to Android's per-activity lifecycle callbacks.
package com.google.android.gms.common.api.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class LifecycleCallback {

    private static final Map<Activity, ActivityHolder> sHolders = new WeakHashMap<>();

    protected final LifecycleFragment mLifecycleFragment;

    protected LifecycleCallback(LifecycleFragment fragment) {
        mLifecycleFragment = fragment;
    }

    /**
     * The holder is kept in a weak map keyed by activity and registered for that activity's
     * lifecycle callbacks, where Play services adds a hidden fragment to the activity.
     */
    protected static LifecycleFragment getFragment(Activity activity) {
        synchronized (sHolders) {
            ActivityHolder holder = sHolders.get(activity);
            if (holder == null) {
                holder = new ActivityHolder();
                activity.registerActivityLifecycleCallbacks(holder);
                sHolders.put(activity, holder);
            }
            return holder;
        }
    }

    public void onStop() {
    }

    private static class ActivityHolder implements LifecycleFragment, Application.ActivityLifecycleCallbacks {

        private final Map<String, LifecycleCallback> mCallbacks = new HashMap<>();

        @Override
        public synchronized void addCallback(String tag, LifecycleCallback callback) {
            mCallbacks.put(tag, callback);
        }

        @Override
        public synchronized <T extends LifecycleCallback> T getCallbackOrNull(String tag, Class<T> callbackType) {
            return callbackType.cast(mCallbacks.get(tag));
        }

        @Override
        public void onActivityStopped(Activity activity) {
            final LifecycleCallback[] callbacks;
            synchronized (this) {
                callbacks = mCallbacks.values().toArray(new LifecycleCallback[0]);
            }
            for (LifecycleCallback callback : callbacks) {
                callback.onStop();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
