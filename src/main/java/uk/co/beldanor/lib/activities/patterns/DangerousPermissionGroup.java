/*
 * Names the permission sets _checkAllPermissions can request; ALL maps to checkAllPermissions.
 */
package uk.co.beldanor.lib.activities.patterns;

public enum DangerousPermissionGroup {
    TELEPHONE,
    LOCATION,
    CONTACTS,
    STORAGE,
    ALL
}
