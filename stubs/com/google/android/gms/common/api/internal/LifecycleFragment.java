// Stand-in for Play services' activity lifecycle holder, which the real play-services-tasks library uses for
// listeners registered with an Activity: it keeps named callbacks for one activity.
package com.google.android.gms.common.api.internal;

public interface LifecycleFragment {

    void addCallback(String tag, LifecycleCallback callback);

    <T extends LifecycleCallback> T getCallbackOrNull(String tag, Class<T> callbackType);
}
