/*
 * Wraps the calculated fare found under the "response" key.
 */
package uk.co.beldanor.lib.activities.promos.api.model.responses;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.activities.promos.api.model.PromoCalculatedFare;
import uk.co.beldanor.lib.common.base.Preconditions;

public final class CalculateResponse
{

    @SerializedName("response")
    private final PromoCalculatedFare mPromoCalculatedFare;

    public CalculateResponse(@Nullable PromoCalculatedFare calculatedFare)
    {
        mPromoCalculatedFare = Preconditions.checkNotNull(calculatedFare, "calculatedFare");
    }

    @Nullable
    public PromoCalculatedFare getPromoCalculatedFare()
    {
        return mPromoCalculatedFare;
    }
}
