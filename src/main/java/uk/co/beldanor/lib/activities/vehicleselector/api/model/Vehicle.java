/*
 * Immutable description of one vehicle type that Gson maps from the multiquote JSON: display
 * title, key, seat count, three feature flags, and an optional id and quote. Objects built in code
 * go through the constructor, which rejects nulls for every field except id and quote. The
 * getters' NonNull and Nullable annotations mirror that split, so callers must null-check only
 * getId and getQuote.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.networking.RequiredNonNull;

public final class Vehicle {

    @RequiredNonNull
    @SerializedName("title")
    private final String mTitle;

    @RequiredNonNull
    @SerializedName("key")
    private final String mKey;

    /**
     * Optional. It has no RequiredNonNull marker, the constructor stores null without complaint,
     * and getQuote is declared Nullable, so a vehicle can be listed without any price.
     */
    @SerializedName("quote")
    private final Quote mQuote;

    @RequiredNonNull
    @SerializedName("seats")
    private final Integer mSeats;

    @RequiredNonNull
    @SerializedName("wheelchair")
    private final Boolean mWheelChair;

    @RequiredNonNull
    @SerializedName("executive")
    private final Boolean mExecutive;

    @RequiredNonNull
    @SerializedName("saloon")
    private final Boolean mSaloon;

    /**
     * Optional like the quote: it is stored unchecked and getId may return null.
     */
    @SerializedName("id")
    private final String mId;

    /**
     * The parameter order (id, title, key, quote, seats, then the flags) differs from the field
     * order, so take care when adding arguments. Null checks run title, key, seats, wheelChair,
     * executive, saloon, and the first null one is the name reported.
     */
    public Vehicle(@Nullable String id, @NonNull String title, @NonNull String key, @Nullable Quote quote, @NonNull Integer seats, @NonNull Boolean wheelChair, @NonNull Boolean executive, @NonNull Boolean saloon) {
        mId = id;
        mTitle = Preconditions.checkNotNull(title, "title");
        mKey = Preconditions.checkNotNull(key, "key");
        mQuote = quote;
        mSeats = Preconditions.checkNotNull(seats, "seats");
        mWheelChair = Preconditions.checkNotNull(wheelChair, "wheelChair");
        mExecutive = Preconditions.checkNotNull(executive, "executive");
        mSaloon = Preconditions.checkNotNull(saloon, "saloon");
    }

    @Nullable
    public String getId() {
        return mId;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getKey() {
        return mKey;
    }

    @Nullable
    public Quote getQuote() {
        return mQuote;
    }

    @NonNull
    public Integer getSeats() {
        return mSeats;
    }

    @NonNull
    public Boolean getWheelChair() {
        return mWheelChair;
    }

    @NonNull
    public Boolean getExecutive() {
        return mExecutive;
    }

    @NonNull
    public Boolean getSaloon() {
        return mSaloon;
    }
}
