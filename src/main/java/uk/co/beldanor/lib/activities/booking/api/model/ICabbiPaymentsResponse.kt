package uk.co.beldanor.lib.activities.booking.api.model

/**
 * Reply body of the payment methods call: the user's stored payment methods.
 */
data class ICabbiPaymentsResponse(val paymentMethodsList: List<PaymentMethod>)
