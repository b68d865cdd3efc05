/*
 * Holds the permission list, which Gson reads from the JSON key logs.
 */
package uk.co.beldanor.lib.registration.permission.api.model

import com.google.gson.annotations.SerializedName

data class PermissionResponse(
    @SerializedName("logs")
    val permissions: List<Permission>
)
