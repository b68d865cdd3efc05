package uk.co.beldanor.lib.registration.userprofile.api.model

/**
 * Response from the registration endpoints.
 */
data class UserResponse constructor(
    val user: User
)
