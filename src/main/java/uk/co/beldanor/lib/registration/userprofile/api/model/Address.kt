package uk.co.beldanor.lib.registration.userprofile.api.model

/**
 * A favourite address returned by the mobileapp/auth/v2/favouriteAddresses endpoint
 */
data class Address (
    val description: String,
    val latitude: String,
    val longitude: String
)
