/*
 * Holds one push notification as Gson maps it to and from JSON through the @SerializedName keys,
 * plus a database id kept in mDbId. The three fields marked @RequiredNonNull are checked by
 * RequiredKeyAdapterFactory only when the object is written with a Gson that registers that
 * factory, such as sGson in ICabbiServiceProvider; reading does no check. The public constants
 * name string keys and two int values, READ 1 and UNREAD 0.
 */
package uk.co.beldanor.lib.db.entities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.fcm.enums.PushNotificationType;
import uk.co.beldanor.lib.networking.RequiredNonNull;

public class NotificationMessage {

    public static final String BOOKING_REFERENCE = "booking_reference";
    public static final String AMOUNT = "amount";
    public static final String CARD_ID = "cardId";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String ID = "_id";
    public static final String IS_READ = "is_read";
    public static final String RECEIVED_TIME = "received_time";

    public static final int READ = 1;
    public static final int UNREAD = 0;
    public static final String CAR = "car";
    public static final String NUMBER_PLATE = "number_plate_label";
    public static final String PUSH_ACTION = "pushAction";

    /**
     * The JSON "id" key carries the notification type. The constructor replaces the
     * BOOKING_CREATED default with whatever it receives, null included, and a null here fails the
     * write-time check.
     */
    @SerializedName("id")
    @RequiredNonNull
    private PushNotificationType mType = PushNotificationType.BOOKING_CREATED;
    @SerializedName("booking_reference")
    private String mBookingReference;
    @SerializedName("amount")
    private String mAmount;
    @SerializedName("card_id")
    private String mCardId;
    @SerializedName("car")
    private String mCar;
    @RequiredNonNull
    @SerializedName("body")
    private String mMessage;
    @SerializedName("title")
    @RequiredNonNull
    private String mTitle;
    @SerializedName("number_plate_label")
    private String mNumberPlate;
    private long mDbId = -1;

    /**
     * Copies each argument straight into its field with no checks, so a null type, title or
     * message is only caught when RequiredKeyAdapterFactory writes the object.
     */
    public NotificationMessage(@Nullable PushNotificationType type,
                               @Nullable String title,
                               @NonNull String message,
                               @Nullable String car,
                               @Nullable String numberPlate,
                               @Nullable String amount,
                               @Nullable String cardId,
                               @Nullable String bookingRef) {
        mType = type;
        mTitle = title;
        mMessage = message;
        mCar = car;
        mNumberPlate = numberPlate;
        mAmount = amount;
        mCardId = cardId;
        mBookingReference = bookingRef;
        mTitle = title;
    }

    @Nullable
    public String getCardId() {
        return mCardId;
    }

    @Nullable
    public String getAmount() {
        return mAmount;
    }

    @NonNull
    public String getMessage() {
        return mMessage;
    }

    @Nullable
    public long getDbId() {
        return mDbId;
    }

    public void setDbId(long dbId) {
        mDbId = dbId;
    }

    @Nullable
    public String getCar() {
        return mCar;
    }

    @Nullable
    public String getNumberPlate() {
        return mNumberPlate;
    }

    @NonNull
    public PushNotificationType getType() {
        return mType;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getBookingReference() {
        return mBookingReference;
    }

    /**
     * Builds a debug string from the text fields and mDbId; the type, amount and card id are left
     * out.
     */
    @Override
    public String toString() {
        return "NotificationMessage{" +
                "mTitle='" + mTitle + "'" +
                "mBody='" + mMessage + "'" +
                "mBookingReference='" + mBookingReference + "'" +
                "mBookingReference='" + mBookingReference + "'" +
                "mCar='" + mCar + "', mNumberPlate='" + mNumberPlate + "'" +
                ", mDbId=" + mDbId +
                '}';
    }
}
