package uk.co.beldanor.lib.registration.userprofile.api.model

/**
 * Response from the mobileapp/auth/v2/favouriteAddresses endpoint
 */
data class AddressesResponse (
    val addresses: MutableList<Address>
)
