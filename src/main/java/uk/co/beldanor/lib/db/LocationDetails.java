/*
 * Carries a pickup or destination place between screens as a Parcelable and turns it into request
 * parameter maps. Its display title and subtitle come from splitting the comma-separated
 * description. getTitle and getSubTitle store their results in private fields, and
 * preparePostParams reads those fields for this object and for dest. So both getters must run on
 * each object before it builds post parameters. The addParametr overloads drop empty strings and
 * negative ids, so unset values never reach the map.
 */
package uk.co.beldanor.lib.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

public class LocationDetails implements Parcelable {

    public static final String KEY_LOCATION = "location_item";

    /**
     * Negative ids act as unset: the long addParametr overload leaves them out of every parameter
     * map.
     */
    public long _id;
    public long bookPickupId;
    public long bookPostCodeTaxiCompanyId;
    public String description;
    public String house;
    public int count;
    public int numberOfPassengers;
    public long teleAtlasId;
    public String lastUsed;
    public String note;
    public double latitude;
    public double longitude;
    public String vehicleType;
    public String vehicleTypeName;
    public boolean houseRequired;
    public String cardId;
    public String googleId;

    /**
     * Filled only by getTitle; stays null until that getter has run.
     */
    private String mDesriptionTitle;
    private String mDesriptionSubTitle;

    public LocationDetails() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any field added to one must
     * be added to the other at the same position.
     */
    private LocationDetails(Parcel source) {
        this._id = source.readLong();
        this.bookPickupId = source.readLong();
        this.bookPostCodeTaxiCompanyId = source.readLong();
        this.teleAtlasId = source.readLong();
        this.house = source.readString();
        this.description = source.readString();
        this.count = source.readInt();
        this.lastUsed = source.readString();
        this.note = source.readString();
        this.numberOfPassengers = source.readInt();
        this.vehicleType = source.readString();
        this.vehicleTypeName = source.readString();
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
        this.houseRequired = source.readInt() == 1;
        this.cardId = source.readString();
        this.googleId = source.readString();
    }

    /**
     * For "10 High Street, Leeds, LS1 4AB" with house "Flat 2", it keeps the first two parts,
     * lowercases them and prefixes the house, giving "Flat 2, 10 high street, leeds" before
     * UiUtils.capitalize. With no comma, reading index 1 throws and the catch keeps only the first
     * part. description must not be null, because split runs before the try.
     */
    public static String createTitle(String description, String house) {
        String res;
        String[] descriptionArray = description.split(",");
        try {
            res = descriptionArray[0].trim() + ", " + descriptionArray[1].trim();
        } catch (Exception e) {
            res = descriptionArray[0].trim();
        }
        res = getHouseDescript(house) + res.toLowerCase();
        return UiUtils.capitalize(res);
    }

    private static String getHouseDescript(String house) {
        return TextUtils.isEmpty(house) ? "" : (house + ", ");
    }

    /**
     * Skips the parts the title uses. With 3 or more parts it starts at index 2, with 2 parts at
     * index 1, and with 1 part at index 0. For "A, B, C, D" this gives "C, D", and for "A" it
     * gives "A". The whole result is uppercased at the end.
     */
    public static String createSubTitle(String description) {
        String[] descriptionArray = description.split(",");
        int from = 2, to = descriptionArray.length;
        if (descriptionArray.length == 1) from = 0;
        else if (descriptionArray.length == 2) from = 1;

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i == to - 1) {
                stringBuilder.append(descriptionArray[i].toUpperCase().trim());
                break;
            } else {
                stringBuilder.append(descriptionArray[i].toLowerCase().trim()).append(", ");
            }
        }
        return stringBuilder.toString().trim().toUpperCase();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this._id);
        dest.writeLong(this.bookPickupId);
        dest.writeLong(this.bookPostCodeTaxiCompanyId);
        dest.writeLong(this.teleAtlasId);
        dest.writeString(this.house);
        dest.writeString(this.description);
        dest.writeInt(this.count);
        dest.writeString(this.lastUsed);
        dest.writeString(this.note);
        dest.writeInt(this.numberOfPassengers);
        dest.writeString(this.vehicleType);
        dest.writeString(this.vehicleTypeName);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        // Parcel has no boolean writer here, so the flag goes as 1 or 0, matching the == 1 test on
        // read.
        dest.writeInt(this.houseRequired ? 1 : 0);
        dest.writeString(this.cardId);
        dest.writeString(this.googleId);
    }

    /**
     * Besides returning the title, it stores it for preparePostParams.
     */
    public String getTitle() {
        mDesriptionTitle = createTitle(description, house);
        return mDesriptionTitle;
    }

    public String getSubTitle() {
        mDesriptionSubTitle = createSubTitle(description);
        return mDesriptionSubTitle;
    }

    public static final Creator<LocationDetails> CREATOR = new Creator<LocationDetails>() {
        public LocationDetails createFromParcel(Parcel source) {
            return new LocationDetails(source);
        }

        public LocationDetails[] newArray(int size) {
            return new LocationDetails[size];
        }
    };

    /**
     * Pickup fields come from this object and destination fields from dest. If dest is null, the
     * destination keys are omitted, and if card is null, email is omitted. Both descriptions join
     * the stored title and subtitle fields, which read "null null" unless getTitle and getSubTitle
     * ran first.
     */
    public HashMap<String, String> preparePostParams(Card card, LocationDetails dest) {
        HashMap<String, String> params = new HashMap<String, String>();
        addParametr(params, "telephone", AmberApp.getSettings().getPhoneNumber());
        addParametr(params, "taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        addParametr(params, "uuid", AmberApp.getSettings().obtainUuid());
        addParametr(params, "bookTime", lastUsed);
        addParametr(params, "bookPickupId", bookPickupId);
        addParametr(params, "bookPostCodeTaxiCompanyId", bookPostCodeTaxiCompanyId);
        addParametr(params, "teleAtlasId", teleAtlasId);
        addParametr(params, "house", house);
        addParametr(params, "note", note);
        addParametr(params, "numberOfPassengers", numberOfPassengers);
        addParametr(params, "vehicle_type", vehicleType);
        addParametr(params, "pickupDescription", mDesriptionTitle + " " + mDesriptionSubTitle);
        addParametr(params, "pickupLatitude", latitude);
        addParametr(params, "pickupLongitude", longitude);

        if (dest != null) {
            addParametr(params, "destDescription", dest.mDesriptionTitle + " " + dest.mDesriptionSubTitle);
            addParametr(params, "destLatitude", dest.latitude);
            addParametr(params, "destLongitude", dest.longitude);
        }

        addParametr(params, "cardId", cardId);

        if (card != null) {
            addParametr(params, "email", card.email);
        }

        return params;
    }

    /**
     * Identifies the zone by this place's ids; prepareZoneInfoParamsLocation does it by
     * coordinates instead.
     */
    public HashMap<String, String> prepareZoneInfoParams() {
        return prepareCommonParams(bookPickupId, teleAtlasId, bookPostCodeTaxiCompanyId);
    }

    public HashMap<String, String> prepareZoneInfoParamsLocation() {
        return prepareCommonParams(latitude, longitude);
    }

    public static HashMap<String, String> prepareCommonParams(double latitude, double longitude) {
        HashMap<String, String> params = new HashMap<String, String>();
        addParametr(params, "taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        addParametr(params, "latitude", latitude);
        addParametr(params, "longitude", longitude);
        return params;
    }


    public static HashMap<String, String> prepareCommonParams(long bookPickupId, long teleAtlasId,
                                                              long bookPostCodeTaxiCompanyId) {
        HashMap<String, String> params = new HashMap<String, String>();
        addParametr(params, "taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        addParametr(params, "bookPickupId", bookPickupId);
        addParametr(params, "bookPostCodeTaxiCompanyId", bookPostCodeTaxiCompanyId);
        addParametr(params, "teleAtlasId", teleAtlasId);
        return params;
    }


    /**
     * TextUtils.isEmpty also covers null, so any null or empty value is skipped rather than
     * stored.
     */
    private static void addParametr(HashMap<String, String> params, String key, String value) {
        if (value == null || TextUtils.isEmpty(value)) {
            return;
        }
        params.put(key, value);
    }

    /**
     * Treats any negative value, such as -1, as absent. Zero and above are added as decimal
     * strings.
     */
    private static void addParametr(HashMap<String, String> params, String key, long value) {
        if (value < 0) {
            return;
        }
        addParametr(params, key, String.valueOf(value));
    }

    /**
     * Doubles are never skipped, so coordinates of 0.0 are still sent, as "0.0".
     */
    private static void addParametr(HashMap<String, String> params, String key, double value) {
        addParametr(params, key, String.valueOf(value));
    }

}
