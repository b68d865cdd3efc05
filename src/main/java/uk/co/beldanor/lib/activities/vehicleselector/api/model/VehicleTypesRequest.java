/*
 * Parcelable holder for the parameters of a vehicle-types lookup, so the request can be passed
 * between Android components and rebuilt intact. The public constructors require pickup
 * coordinates, uuid and company id and leave the destination optional. writeToParcel and the
 * private Parcel constructor must handle the six strings in the same order. Its fields correspond
 * one to one with the query parameters of the longer getVehicleTypes overload.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import uk.co.beldanor.lib.common.base.Preconditions;

public final class VehicleTypesRequest implements Parcelable {

    /**
     * Android finds this field by reflection when it unparcels the class. Each object is rebuilt
     * through the private Parcel constructor, not the public ones.
     */
    public static final Creator<VehicleTypesRequest> CREATOR = new Creator<VehicleTypesRequest>() {
        @Override
        public VehicleTypesRequest createFromParcel(Parcel in) {
            return new VehicleTypesRequest(in);
        }

        @Override
        public VehicleTypesRequest[] newArray(int size) {
            return new VehicleTypesRequest[size];
        }
    };

    private final String mPickupLatitude;

    private final String mPickupLongitude;

    private final String mDestinationLatitude;

    private final String mDestinationLongitude;

    private final String mUuid;

    private final String mCompanyId;

    /**
     * Pickup-only form. It delegates with null for both destination values, so every null check
     * stays in one place.
     */
    public VehicleTypesRequest(@NonNull String pickupLatitude, @NonNull String pickupLongitude, @NonNull String uuid, @NonNull String companyId) {
        this(pickupLatitude, pickupLongitude, null, null, uuid, companyId);
    }

    public VehicleTypesRequest(@NonNull String pickupLatitude, @NonNull String pickupLongitude, @Nullable String destinationLatitude, @Nullable String destinationLongitude, @NonNull String uuid, @NonNull String companyId) {
        mPickupLatitude = Preconditions.checkNotNull(pickupLatitude, "pickupLatitude");
        mPickupLongitude = Preconditions.checkNotNull(pickupLongitude, "pickupLongitude");
        // The two destination values are stored unchecked and independently. One may be null while
        // the other is set; nothing here pairs them.
        mDestinationLatitude = destinationLatitude;
        mDestinationLongitude = destinationLongitude;
        mUuid = Preconditions.checkNotNull(uuid, "uuid");
        mCompanyId = Preconditions.checkNotNull(companyId, "companyId");
    }

    @NonNull
    public String getPickupLatitude() {
        return mPickupLatitude;
    }

    @NonNull
    public String getPickupLongitude() {
        return mPickupLongitude;
    }

    @Nullable
    public String getDestinationLatitude() {
        return mDestinationLatitude;
    }

    @Nullable
    public String getDestinationLongitude() {
        return mDestinationLongitude;
    }

    @NonNull
    public String getUuid() {
        return mUuid;
    }

    @NonNull
    public String getCompanyId() {
        return mCompanyId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the private constructor exactly.
        // Swapping two lines would silently exchange values after a round trip, because every
        // field is a plain string.
        dest.writeString(mPickupLatitude);
        dest.writeString(mPickupLongitude);
        // writeString accepts null and readString gives null back, so a missing destination
        // survives a round trip as null, not as an empty string.
        dest.writeString(mDestinationLatitude);
        dest.writeString(mDestinationLongitude);
        dest.writeString(mUuid);
        dest.writeString(mCompanyId);
    }

    /**
     * Reads fields in the order writeToParcel wrote them and skips checkNotNull, so whatever the
     * parcel holds is kept as is.
     */
    private VehicleTypesRequest(Parcel parcel) {
        mPickupLatitude = parcel.readString();
        mPickupLongitude = parcel.readString();
        mDestinationLatitude = parcel.readString();
        mDestinationLongitude = parcel.readString();
        mUuid = parcel.readString();
        mCompanyId = parcel.readString();
    }
}
