package uk.co.beldanor.lib.activities.booking.api.model

/**
 * Reply body of the book call. bookTime carries the pickup time as dd/MM/yyyy and HH:mm, e.g.
 * "25/12/2025 14:30".
 */
data class BookingResponse(
    val bookReference: String?,
    val bookCustomerReference: String?,
    val bookTime: String,
    val bookingTotal: Double?
)
