/*
 * Wraps the referral found under the "referral" key of a referral code response.
 */
package uk.co.beldanor.lib.activities.promos.api.model.responses;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.common.base.Preconditions;

public final class ReferralResponse
{

    @SerializedName("referral")
    private final Referral mReferral;

    /**
     * The null check applies only to direct construction, not to Gson.
     */
    public ReferralResponse(@Nullable Referral referral)
    {
        mReferral = Preconditions.checkNotNull(referral, "referral");
    }

    @Nullable
    public Referral getReferral()
    {
        return mReferral;
    }
}
