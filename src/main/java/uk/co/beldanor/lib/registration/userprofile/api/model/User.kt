package uk.co.beldanor.lib.registration.userprofile.api.model

/**
 * User profile returned by the registration endpoints.
 */
data class User constructor(val userIx: String? = "",
                            val uuid: String,
                            val name: String,
                            val email: String? = "",
                            val telephone: String,
                            val photoUrl: String? = "",
                            val emailVerified: Boolean? = false,
                            val mobileOs: String? = "",
                            val mobileOsVersion: String? = "",
                            val appVersion: String? = "")
