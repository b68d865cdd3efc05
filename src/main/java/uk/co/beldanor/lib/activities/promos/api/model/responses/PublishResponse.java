/*
 * Wraps the single promotion returned under the "voucher" key after publishing a campaign code.
 */
package uk.co.beldanor.lib.activities.promos.api.model.responses;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.common.base.Preconditions;

public final class PublishResponse
{
    @SerializedName("voucher")
    private final Promotion mPromotion;

    /**
     * The null check applies only to direct construction, not to Gson.
     */
    public PublishResponse(@Nullable Promotion promotion)
    {
        mPromotion = Preconditions.checkNotNull(promotion, "promotion");
    }

    @Nullable
    public Promotion getPromotion()
    {
        return mPromotion;
    }
}
