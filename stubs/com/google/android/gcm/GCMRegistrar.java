// Stand-in for the old GCM push client: the registration id is read from the app's preferences ("" when the
// app never registered); nothing registers on this host.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    /** No receiver was registered, so there is nothing to release. */
    public static void onDestroy(Context context) {
    }
}
