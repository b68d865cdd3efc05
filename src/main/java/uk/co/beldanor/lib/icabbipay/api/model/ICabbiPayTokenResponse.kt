/*
 * Reply body of the pay-token call, wrapping a single Token.
 */
package uk.co.beldanor.lib.icabbipay.api.model

data class ICabbiPayTokenResponse(val token: Token)
