/*
 * Holds one discount as an amount off and an integer type code that Promotion turns into a
 * DiscountType by ordinal.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.networking.RequiredNonNull;

public class Discount
{
    @SuppressWarnings("CanBeFinal")
    @SerializedName("off")
    @RequiredNonNull
    private double mOff;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("type")
    @RequiredNonNull
    private int mType;

    public double getOff()
    {
        return mOff;
    }

    public int getType()
    {
        return mType;
    }

    public void setOff(final double off)
    {
        this.mOff = off;
    }

    public void setType(final int type)
    {
        this.mType = type;
    }
}
