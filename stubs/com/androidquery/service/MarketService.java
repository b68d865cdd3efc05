// Stand-in for android-query's MarketService, which asks the app store's server whether a newer
// version of the app is out and then offers the update. That server can't be had here (it lies
// outside this machine), so the check finds no newer version and offers nothing.
package com.androidquery.service;

import android.app.Activity;

public class MarketService {

    private final Activity activity;

    private int level;

    public MarketService(Activity activity) {
        this.activity = activity;
    }

    /** How big a version change must be before the update is offered. */
    public MarketService level(int level) {
        this.level = level;
        return this;
    }

    /** The store is out of reach, so the running version counts as the newest. */
    public void checkVersion() {
    }
}
