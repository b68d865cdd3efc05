/*
 * Maps the numeric type codes in push message JSON, through Gson's SerializedName, to booking
 * events, each tied to the PushAction that decides which screen opens.
 */
package uk.co.beldanor.lib.fcm.enums

import com.google.gson.annotations.SerializedName

enum class PushNotificationType(val action: PushAction) {

    @SerializedName("-1")
    UNKNOWN(PushAction.SHOW_MESSAGE),

    @SerializedName("0")
    BOOKING_CREATED(PushAction.SHOW_MESSAGE),

    @SerializedName("1")
    CAR_DISPATCHED(PushAction.SHOW_MESSAGE),

    @SerializedName("2")
    DRIVER_ARRIVED(PushAction.SHOW_MESSAGE),

    /**
     * Only this code maps to SHOW_RECEIPT, so completed bookings alone open the receipt and may
     * schedule the rating reminder.
     */
    @SerializedName("3")
    BOOKING_COMPLETE(PushAction.SHOW_RECEIPT),

    @SerializedName("4")
    BOOKING_CANCEL(PushAction.SHOW_MESSAGE),

    @SerializedName("5")
    BOOKING_BACKTOBASE(PushAction.SHOW_MESSAGE)

}
