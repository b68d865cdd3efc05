/*
 * Holds one booking's pickup, destination, vehicle, payment and timing data as public fields, and
 * moves between Android components as a Parcelable. Static helpers compare a timestamp in epoch
 * milliseconds with the current device clock to decide whether a booking can be cancelled, is
 * live, or counts as asap. updateCarReg writes the registration through AmberDataHelper.
 * getCarRegPlateLabel reads a fallback label from app string resources through AmberApp.
 */
package uk.co.beldanor.lib.db.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.booking.api.model.PaymentMethod;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;

public class Booking implements Parcelable {

    public static final String EXTRA_BOOKING = "booking_item";
    /**
     * Most FIELD_ constants repeat the name of a field in this class. FIELD_TOTAL and
     * FIELD_LOCATION_ID have no field of the same name here.
     */
    public static final String FIELD_CANCELED = "isCanceled";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_DATE = "bookingTime";
    public static final String FIELD_TOTAL = "fareEstimate";
    public static final String FIELD_REFERENCE = "reference";
    public static final String FIELD_NUM_PAX = "numberOfPassengers";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_COMPLETE = "isComplete";
    public static final String FIELD_PICKUP_LAT = "pickupLatitude";
    public static final String FIELD_PICKUP_LON = "pickupLongitude";
    public static final String FIELD_DESTINATION_LAT = "destinationLatitude";
    public static final String FIELD_DESTINATION_LON = "destinationLongitude";
    public static final String FIELD_PAYMENT_TYPE = "paymentType";
    public static final String FIELD_CARD_ID = "cardId";
    public static final String FIELD_POSTCODE = "postCode";
    public static final String FIELD_VEHICLE_REGISTRATION = "vehicleRegistration";
    public static final String FIELD_VEHICLE_TYPE_NAME = "vehicleTypeName";
    public static final String FIELD_CUSTOMER_REFERENCE = "bookCustomerReference";
    public static final String FIELD_DESTINATION_ADDRESS = "destinationAddress";
    public static final String FIELD_DESTINATION_POSTCODE = "destinationPostcode";
    public static final String FIELD_LOCATION_ID = "id_location";
    /**
     * _id is the key that updateCarReg passes to AmberDataHelper.
     */
    public long _id;
    public String address;
    public String postCode;
    public String bookCustomerReference;
    public String reference;
    public long bookingTime;
    public String vehicleRegistration;
    public boolean isCanceled;
    public boolean isComplete;
    public int numberOfPassengers;
    public double pickupLongitude;
    public double pickupLatitude;
    public double destinationLongitude;
    public double destinationLatitude;
    public String destinationAddress;
    public String destinationPostcode;
    public int paymentType;
    public long cardId;
    public String vehicleTypeName;
    public boolean isPaidByAccount;
    public String total;
    /**
     * dTotal is a boxed Double and may be null, which is why it is parcelled with writeValue
     * rather than writeDouble.
     */
    public Double dTotal;
    public int waitTime;
    public PaymentMethod paymentMethod;
    /**
     * These intervals are in minutes. Because BEFORE is 0, the live window and the cancel check
     * both start exactly at the booking time.
     */
    public static final int BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN = 0;
    public static final int AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN = 75;
    public static final int THIRTY_MINUTES = 30;

    @Override
    public String toString() {
        return "[_id = " + _id + "; address = " + address + "; postCode =" + postCode + "; reference" +
                reference + "; bookingTime = " + bookingTime + "; isisCanceled = " + isCanceled +
                "; numberOfPassengers = " + numberOfPassengers + "; pickupLatitude = " + pickupLatitude + "; pickupLongitude = " + pickupLongitude +
                "; destinationLatitude = " + destinationLatitude + "; destinationLongitude = " + destinationLongitude + "; paymentType = "
                + paymentType + "; cardId = " + cardId + "]";
    }

    /**
     * String concatenation turns a null part into the text "null" instead of throwing.
     */
    public String getFullAddress() {
        return address + ", " + postCode;
    }

    /**
     * The lint warning is suppressed because toUpperCase uses the default locale.
     */
    @SuppressLint("DefaultLocale")
    public String getCarRegPlateLabel() {
        // When no registration is known, a pending label from resources is shown instead of the
        // plate.
        if (!isCarRegExist()) {
            return AmberApp.getInstance().getString(R.string.lb_panding);
        }
        return vehicleRegistration.toUpperCase();
    }

    /**
     * The in-memory field is set first, then the stored row with the same _id is updated, so both
     * copies match.
     */
    public void updateCarReg(String carReg) {
        this.vehicleRegistration = carReg;
        AmberDataHelper.updateBookingVehicleReg(_id, carReg);
    }

    public boolean isCarRegExist() {
        // Both an empty or null value and the literal "-1" count as having no registration.
        return !TextUtils.isEmpty(vehicleRegistration) && !"-1".equals(vehicleRegistration);
    }

    /**
     * Any count below 5, including 0, shows as the range "1-4". For example, 3 gives "1-4" and 6
     * gives "6".
     */
    public String getPassengers() {
        return (numberOfPassengers < 5) ? "1-4" : String.valueOf(numberOfPassengers);
    }

    /**
     * Returns true only when the booking is not cancelled and its time is still after now plus 0
     * minutes, that is, strictly in the future. A booking at exactly the current millisecond is
     * not cancellable.
     */
    @Deprecated
    public static boolean isCancelAllowed(long oneOffDateTimeStamp, boolean isCanceled) {
        Calendar oneOffCalendar = Calendar.getInstance();
        oneOffCalendar.setTimeInMillis(oneOffDateTimeStamp);
        Calendar nowPlusMinutesCalendar = Calendar.getInstance();
        nowPlusMinutesCalendar.add(Calendar.MINUTE, BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN);
        return !isCanceled && nowPlusMinutesCalendar.before(oneOffCalendar);
    }

    /**
     * The window is open at both ends: from the booking time plus 0 minutes to the booking time
     * plus 75 minutes. For a booking at 10:00, it returns true after 10:00:00.000 and before
     * 11:15:00.000, and false at either boundary.
     */
    public static boolean inLiveInterval(long oneOffDateTimeStamp) {
        Calendar oneOffStartCalendar = Calendar.getInstance();
        oneOffStartCalendar.setTimeInMillis(oneOffDateTimeStamp);
        oneOffStartCalendar.add(Calendar.MINUTE, BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN);
        Calendar oneOffEndCalendar = Calendar.getInstance();
        oneOffEndCalendar.setTimeInMillis(oneOffDateTimeStamp);
        oneOffEndCalendar.add(Calendar.MINUTE, AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);
        Calendar currentCalendar = Calendar.getInstance();
        return currentCalendar.after(oneOffStartCalendar) && currentCalendar.before(oneOffEndCalendar);
    }

    /**
     * Returns true for any booking time earlier than now plus 30 minutes, and this includes past
     * times. If now is 10:00, a booking at 10:29 gives true, while one at 10:30 gives false.
     */
    public static boolean isAsap(long oneOffDateTimeStamp) {
        Calendar oneOffCalendar = Calendar.getInstance();
        oneOffCalendar.setTimeInMillis(oneOffDateTimeStamp);
        Calendar thirtyMinutesCalendar = Calendar.getInstance();
        thirtyMinutesCalendar.add(Calendar.MINUTE, THIRTY_MINUTES);
        return oneOffCalendar.before(thirtyMinutesCalendar);
    }

    /**
     * Calendar.equals also compares the calendar settings, but both calendars here come from
     * getInstance, so in practice only the instants matter.
     */
    public static boolean isBookingBeforeOrEqualToNowTime(long timeStamp) {
        Calendar bookingCalendar = Calendar.getInstance();
        bookingCalendar.setTimeInMillis(timeStamp);
        Calendar nowCalendar = Calendar.getInstance();
        return bookingCalendar.before(nowCalendar) || bookingCalendar.equals(nowCalendar);
    }

    public String getVehicleTypeName() {
        return vehicleTypeName;
    }

    /**
     * Rebuilds bookings through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>() {
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must exactly match the read order in Booking(Parcel). Adding, removing or
     * reordering one write shifts every later field when it is read back.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(_id);
        parcel.writeString(address);
        parcel.writeString(postCode);
        parcel.writeString(bookCustomerReference);
        parcel.writeString(reference);
        parcel.writeLong(bookingTime);
        parcel.writeString(vehicleRegistration);
        parcel.writeByte(isCanceled ? (byte) 1 : (byte) 0);
        parcel.writeByte(isComplete ? (byte) 1 : (byte) 0);
        parcel.writeInt(numberOfPassengers);
        parcel.writeDouble(pickupLongitude);
        parcel.writeDouble(pickupLatitude);
        parcel.writeDouble(destinationLongitude);
        parcel.writeDouble(destinationLatitude);
        parcel.writeString(destinationAddress);
        parcel.writeString(destinationPostcode);
        parcel.writeInt(paymentType);
        parcel.writeLong(cardId);
        parcel.writeString(vehicleTypeName);
        parcel.writeByte((byte) (isPaidByAccount ? 1 : 0));
        parcel.writeString(total);
        parcel.writeValue(dTotal);
        parcel.writeInt(waitTime);
        // The flags are passed through so that PaymentMethod gets the same parcelling context.
        parcel.writeParcelable(paymentMethod, i);
    }

    public Booking() {
    }

    /**
     * Reads fields in the same order that writeToParcel writes them.
     */
    protected Booking(Parcel in) {
        _id = in.readLong();
        address = in.readString();
        postCode = in.readString();
        bookCustomerReference = in.readString();
        reference = in.readString();
        bookingTime = in.readLong();
        vehicleRegistration = in.readString();
        isCanceled = in.readByte() != 0;
        isComplete = in.readByte() != 0;
        numberOfPassengers = in.readInt();
        pickupLongitude = in.readDouble();
        pickupLatitude = in.readDouble();
        destinationLongitude = in.readDouble();
        destinationLatitude = in.readDouble();
        destinationAddress = in.readString();
        destinationPostcode = in.readString();
        paymentType = in.readInt();
        cardId = in.readLong();
        vehicleTypeName = in.readString();
        isPaidByAccount = in.readByte() != 0;
        total = in.readString();
        // readValue returns either the boxed Double written or null, and the class loader resolves
        // the type.
        dTotal = (Double) in.readValue(Double.class.getClassLoader());
        waitTime = in.readInt();
        paymentMethod = in.readParcelable(PaymentMethod.class.getClassLoader());
    }
}
