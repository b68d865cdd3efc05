/*
 * One permission flag: a PermissionType and whether it is enabled.
 */
package uk.co.beldanor.lib.registration.permission.api.model

data class Permission(
    val permission: PermissionType,
    val enabled: Boolean
)
