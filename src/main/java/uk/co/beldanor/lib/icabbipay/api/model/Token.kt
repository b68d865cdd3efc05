/*
 * Pay token data: the payment service token and its URL.
 */
package uk.co.beldanor.lib.icabbipay.api.model

data class Token(
        val paymentServiceToken: String,
        val url: String) {

}
