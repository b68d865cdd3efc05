/*
 * The two permission kinds, each with a value equal to its name.
 */
package uk.co.beldanor.lib.registration.permission.api.model

enum class PermissionType(val value: String) {
    PROMOS("PROMOS"), GDPR("GDPR")
}
