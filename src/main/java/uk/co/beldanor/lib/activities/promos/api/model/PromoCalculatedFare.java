/*
 * Carries a fare total before and after a promotion is applied, as the "total" and
 * "total_after_discount" JSON keys give it.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.networking.RequiredNonNull;

public class PromoCalculatedFare
{
    @SerializedName("total")
    @RequiredNonNull
    private final double mTotal;

    @SerializedName("total_after_discount")
    @RequiredNonNull
    private final double mTotalAfterDiscount;

    public PromoCalculatedFare(double total, double totalAfterDiscount)
    {
        mTotal = total;
        mTotalAfterDiscount = totalAfterDiscount;
    }
}
