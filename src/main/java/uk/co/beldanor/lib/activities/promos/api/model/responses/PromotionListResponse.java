/*
 * Wraps the list of promotions found under the "vouchers" key of a list response.
 */
package uk.co.beldanor.lib.activities.promos.api.model.responses;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.common.base.Preconditions;

public final class PromotionListResponse
{
    @SerializedName("vouchers")
    private final List<Promotion> mPromotionList;

    /**
     * Gson does not run this constructor, so a missing "vouchers" key gives a null list rather
     * than an empty one.
     */
    public PromotionListResponse(@Nullable List<Promotion> promotionList)
    {
        mPromotionList = Preconditions.checkNotNull(promotionList, "promotionList");
    }

    @Nullable
    public List<Promotion> getPromotionList()
    {
        return mPromotionList;
    }
}
