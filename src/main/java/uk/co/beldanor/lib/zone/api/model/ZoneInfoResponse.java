/*
 * Gson model of the zone lookup body, read by ZoneRepositoryImpl.getZoneInfo; every field arrives
 * as a string, including waitTime, which that method parses to an integer with a fallback of 0.
 */
package uk.co.beldanor.lib.zone.api.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.networking.RequiredNonNull;

public final class ZoneInfoResponse {

    @SerializedName("zone")
    @RequiredNonNull
    private String mZone;

    @SerializedName("waitTime")
    @RequiredNonNull
    private String mWaitTime;

    @SerializedName("fullyBookedTimes")
    @RequiredNonNull
    private String mFullyBookedTimes;


    @NonNull
    public String getZone() {
        return mZone;
    }

    @NonNull
    public String getWaitTime() {
        return mWaitTime;
    }

    @NonNull
    public String getFullyBookedTimes() {
        return mFullyBookedTimes;
    }
}
