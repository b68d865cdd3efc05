/*
 * Immutable price quote that Gson maps from JSON through the SerializedName keys: whether the fare
 * is fixed, plus a minimum and a maximum price. The constructor passes each argument through
 * Preconditions.checkNotNull and stores the value it returns, so building a Quote in code fails on
 * the first null argument. The same three fields are also marked RequiredNonNull.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.networking.RequiredNonNull;

public class Quote {

    @RequiredNonNull
    @SerializedName("fixedFare")
    private final Boolean mFixedFare;

    @RequiredNonNull
    @SerializedName("maximumPrice")
    private final Float mMaximumPrice;

    @RequiredNonNull
    @SerializedName("minimumPrice")
    private final Float mMinimumPrice;

    /**
     * Checks run in the order fixedFare, maximumPrice, minimumPrice, so the name in a failure is
     * the first null argument. The two prices are stored as given and are never compared with each
     * other.
     */
    public Quote(@NonNull Boolean fixedFare, @NonNull Float maximumPrice, @NonNull Float minimumPrice) {
        mFixedFare = Preconditions.checkNotNull(fixedFare, "fixedFare");
        mMaximumPrice = Preconditions.checkNotNull(maximumPrice, "maximumPrice");
        mMinimumPrice = Preconditions.checkNotNull(minimumPrice, "minimumPrice");
    }

    public Boolean getFixedFare() {
        return mFixedFare;
    }

    public Float getMaximumPrice() {
        return mMaximumPrice;
    }

    public Float getMinimumPrice() {
        return mMinimumPrice;
    }
}
