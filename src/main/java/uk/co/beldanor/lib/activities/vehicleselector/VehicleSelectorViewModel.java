/*
 * Holds one vehicle type's display data: id, title, type key, price range, seat count and feature
 * flags, all fixed at construction. It also holds one mutable selected flag that the service sets
 * and clears. getFare formats the price range for display with a currency symbol from resources,
 * and equals and hashCode use every field, the selected flag included.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import uk.co.beldanor.lib.R;

import static uk.co.beldanor.lib.common.base.Preconditions.checkNotNull;

/**
 * Represents the data for the Vehicle Types
 */
public class VehicleSelectorViewModel implements Serializable{

    private final String mId;
    private final String mTitle;
    private final String mVehicleType;
    private final float mMinPrice;
    private final float mMaxPrice;
    private final int mMaxPassengerNumber;
    private final boolean mExecutive;
    private final boolean mSaloon;
    private final boolean mWheelchair;
    /**
     * The only mutable field; it starts false and changes only through setVehicleSelected.
     */
    private boolean mVehicleSelected;

    public VehicleSelectorViewModel(@NonNull final String id,
                                    @NonNull final String title,
                    @NonNull final String vehicleType,
                    final float minPrice,
                    final float maxPrice,
                    final int maxPassengerNumbers,
                    final boolean executive,
                    final boolean saloon,
                    final boolean wheelchair) {

        // id, title and vehicleType pass through checkNotNull here, matching the @NonNull getters.
        this.mId = checkNotNull(id, "id");
        this.mTitle = checkNotNull(title, "title");
        this.mVehicleType = checkNotNull(vehicleType, "vehicleType");
        this.mMinPrice = minPrice;
        this.mMaxPrice = maxPrice;
        this.mMaxPassengerNumber = maxPassengerNumbers;
        this.mExecutive = executive;
        this.mSaloon = saloon;
        this.mWheelchair = wheelchair;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getVehicleType() {
        return mVehicleType;
    }

    @Nullable
    public String getFare(final Context context) {
        // A vehicle without a quote is built with both prices 0, so it shows no fare rather than a
        // zero price.
        if (mMinPrice == 0 && mMaxPrice == 0) {
            return null;
        }

        // The pattern gives at least one integer digit and exactly two decimals: 0.5 becomes 0.50
        // and 12 becomes 12.00.
        final NumberFormat formatter = new DecimalFormat("#0.00");

        final String minFare = formatter.format(mMinPrice);
        // Exact float equality picks a fixed price, which is shown once: a min and max of 10 give
        // the symbol followed by 10.00.
        if (mMinPrice == mMaxPrice) {
            return context.getString(R.string.currency_symbol) + minFare;
        } else {
            // Otherwise the symbol precedes each end: a min of 8 and a max of 12.5 give symbol,
            // 8.00, a dash, symbol, 12.50.
            final String maxFare = formatter.format(mMaxPrice);
            return context.getString(R.string.currency_symbol)
                    + minFare + "-"
                    + context.getString(R.string.currency_symbol)
                    + maxFare;
        }
    }

    public int getMaxPassengerNumber() {
        return mMaxPassengerNumber;
    }

    public boolean isVehicleSelected() {
        return mVehicleSelected;
    }

    public boolean isExecutive() {
        return mExecutive;
    }

    public boolean isSaloon() {
        return mSaloon;
    }

    public boolean isWheelchair() {
        return mWheelchair;
    }

    public void setVehicleSelected(boolean selected){
        mVehicleSelected = selected;
    }

    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final VehicleSelectorViewModel that = (VehicleSelectorViewModel) o;

        // The selected flag is part of equality, so two models of the same vehicle compare unequal
        // when only one is selected; selection matching in the service compares ids instead.
        return Float.compare(that.mMinPrice, mMinPrice) == 0 &&
                Float.compare(that.mMaxPrice, mMaxPrice) == 0 &&
                mMaxPassengerNumber == that.mMaxPassengerNumber &&
                mExecutive == that.mExecutive &&
                mSaloon == that.mSaloon &&
                mWheelchair == that.mWheelchair &&
                mVehicleSelected == that.mVehicleSelected &&
                (mId != null ? mId.equals(that.mId) : that.mId == null) &&
                (mTitle != null ? mTitle.equals(that.mTitle) : that.mTitle == null) &&
                (mVehicleType != null ? mVehicleType.equals(that.mVehicleType) : that.mVehicleType == null);

    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mVehicleType != null ? mVehicleType.hashCode() : 0);
        // The numeric comparison makes both 0.0f and -0.0f contribute 0, while equals tells them
        // apart through Float.compare, so equal objects still get equal hashes.
        result = 31 * result + (mMinPrice != +0.0f ? Float.floatToIntBits(mMinPrice) : 0);
        result = 31 * result + (mMaxPrice != +0.0f ? Float.floatToIntBits(mMaxPrice) : 0);
        result = 31 * result + mMaxPassengerNumber;
        result = 31 * result + (mExecutive ? 1 : 0);
        result = 31 * result + (mSaloon ? 1 : 0);
        result = 31 * result + (mWheelchair ? 1 : 0);
        // Because the selected flag feeds the hash, the hash changes whenever setVehicleSelected
        // changes the flag.
        result = 31 * result + (mVehicleSelected ? 1 : 0);
        return result;
    }
}
