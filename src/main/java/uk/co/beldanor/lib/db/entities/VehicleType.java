/*
 * Holds one vehicle type that Gson reads from JSON and that Android components pass to each other
 * as a Parcelable. The parcel constructor and writeToParcel must handle the five fields in the
 * same order, a long then four strings, or values land in the wrong fields.
 */
package uk.co.beldanor.lib.db.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class VehicleType implements Parcelable {

    public long _id;
    @SerializedName("id")
    private String vehicleTypeId;
    private String key;
    private String title;
    private String description;

    public VehicleType() {
    }

    private VehicleType(Parcel in) {
        _id = in.readLong();
        vehicleTypeId = in.readString();
        key = in.readString();
        title = in.readString();
        description = in.readString();
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getVehicleTypeId() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(String vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Checks the four string fields and returns false if any of them is null or empty. _id is not
     * checked, so a type with _id 0 and four non-empty strings is valid.
     */
    public boolean isValid() {
        boolean isValid = true;

        if (vehicleTypeId == null || vehicleTypeId.isEmpty()) {
            isValid = false;
        }

        if (description == null || description.isEmpty()) {
            isValid = false;
        }

        if (key == null || key.isEmpty()) {
            isValid = false;
        }

        if (title == null || title.isEmpty()) {
            isValid = false;
        }

        return isValid;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(vehicleTypeId);
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(description);
    }

    /**
     * Android uses CREATOR to rebuild instances from a parcel through the private constructor, and
     * newArray to size arrays of them.
     */
    public static final Parcelable.Creator<VehicleType> CREATOR = new Parcelable.Creator<VehicleType>() {

        @Override
        public VehicleType createFromParcel(Parcel in) {
            return new VehicleType(in);
        }

        @Override
        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };
}
