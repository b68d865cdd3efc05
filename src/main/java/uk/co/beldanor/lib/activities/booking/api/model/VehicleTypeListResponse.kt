/*
 * Gson data holder mapping the "vehicles" JSON array to a list of VehicleType.
 */
package uk.co.beldanor.lib.activities.booking.api.model

import com.google.gson.annotations.SerializedName
import uk.co.beldanor.lib.db.entities.VehicleType

data class VehicleTypeListResponse(@SerializedName("vehicles") val vehicleTypeList: List<VehicleType>)
