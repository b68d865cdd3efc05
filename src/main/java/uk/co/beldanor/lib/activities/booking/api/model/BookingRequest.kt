/*
 * Holds the body of a booking request for Gson serialization, where @SerializedName gives some
 * fields snake_case JSON keys.
 */
package uk.co.beldanor.lib.activities.booking.api.model

import com.google.gson.annotations.SerializedName

/**
 * The four leading vals and numberOfPassengers must be given at construction, and the other vars
 * default to null and can be filled in later. For example, BookingRequest("Station", 51.5, -0.1,
 * "now", "2") leaves every optional field null, and with Gson's default settings those fields are
 * omitted from the JSON.
 */
data class BookingRequest(
    val pickupDescription: String,
    val pickupLatitude: Double,
    val pickupLongitude: Double,
    val bookTime: String,
    var numberOfPassengers: String,
    var note: String? = null,
    var destDescription: String? = null,
    var destLatitude: Double? = null,
    var destLongitude: Double? = null,
    @SerializedName("account_id") var accountId: String? = null,
    @SerializedName("account_fields") var accountFields: String? = null,
    @SerializedName("voucherify_code") var voucherifyCode: String? = null,
    @SerializedName("total_to_pay_pre_discount") var totalToPayPreDiscount: Double? = null,
    @SerializedName("total_to_pay_post_discount") var totalToPayPostDiscount: Double? = null,
    @SerializedName("tip_percentage") var tipPercentage: Int? = null,
    var cardId: String? = null,
    @SerializedName("payment_ix") var paymentIx: String? = null,
    @SerializedName("vehicle_type") var vehicle_type: String? = null
)
