/*
 * Models one promotion voucher, built either by the checked constructor or from JSON by Gson
 * through the @SerializedName keys. The nested Discount drives both getDiscountType, which maps
 * its integer code to a DiscountType, and getDescription, which prefixes the currency symbol for
 * amount-off discounts. The start, expiration and redemption dates have no constructor parameter,
 * so they are null unless set from JSON.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.networking.RequiredNonNull;

public class Promotion
{
    @SuppressWarnings("CanBeFinal")
    @SerializedName("campaign")
    @RequiredNonNull
    private final String mCampaign;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("campaign_id")
    @RequiredNonNull
    private final String mCampaignId;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("description")
    @RequiredNonNull
    private final String mDescription;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("code")
    @RequiredNonNull
    private final String mCode;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("enabled")
    private final boolean mIsEnabled;

    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    @SerializedName("expiration")
    private Date mExpiration;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("discount")
    @RequiredNonNull
    private final Discount mDiscount;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("referralProgram")
    private final boolean mIsReferralProgram;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("title")
    @RequiredNonNull
    private final String mTitle;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("type")
    @RequiredNonNull
    private final int mType;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("valid")
    private final boolean mIsValid;

    @SerializedName("startDate")
    private Date mStartDate;

    @SerializedName("redemption")
    private Date mRedemption;

    /**
     * Every String argument, including campaignId, and the discount go through
     * Preconditions.checkNotNull with their name as the label, while booleans and type are stored
     * as given.
     */
    public Promotion(@NonNull String campaign,
                     String campaignId,
                     @NonNull String description,
                     @NonNull String code,
                     boolean isEnabled,
                     @NonNull Discount discount,
                     boolean isReferralProgram,
                     @NonNull String title,
                     int type,
                     boolean isValid)
    {
        mCampaign = Preconditions.checkNotNull(campaign, "campaign");
        mCampaignId = Preconditions.checkNotNull(campaignId, "campaignId");
        mDescription = Preconditions.checkNotNull(description, "description");
        mCode = Preconditions.checkNotNull(code, "code");
        mIsEnabled = isEnabled;
        mDiscount = Preconditions.checkNotNull(discount, "discount");
        mIsReferralProgram = isReferralProgram;
        mTitle = Preconditions.checkNotNull(title, "title");
        mType = type;
        mIsValid = isValid;
    }

    public String getCampaign()
    {
        return mCampaign;
    }

    public String getCampaignId()
    {
        return mCampaignId;
    }

    public boolean isEnabled()
    {
        return mIsEnabled;
    }

    public Date getRedemption()
    {
        return mRedemption;
    }

    public boolean isReferralProgram()
    {
        return mIsReferralProgram;
    }

    public Date getStartDate()
    {
        return mStartDate;
    }

    public int getType()
    {
        return mType;
    }

    @NonNull
    public DiscountType getDiscountType()
    {
        // Maps the discount code by ordinal: 0 gives PERCENT_OFF, 1 AMOUNT_OFF, 2 UNIT_OFF; a code
        // of 3 or -1 throws on the array index and falls back to AMOUNT_OFF.
        DiscountType discountType;
        try
        {
            discountType = DiscountType.values()[mDiscount.getType()];
        }
        catch (Exception e)
        {
            discountType = DiscountType.AMOUNT_OFF;
        }
        return discountType;
    }

    @NonNull
    public String getTitle()
    {
        return mTitle;
    }

    @NonNull
    public String getDescription()
    {
        // Only a raw code equal to AMOUNT_OFF's ordinal, 1, gets the prefix, so "5 off" becomes
        // the currency symbol followed by "5 off", while an out-of-range code keeps the plain text
        // even though getDiscountType reports AMOUNT_OFF for it.
        String modifiedDescription = mDescription;
        if (mDiscount != null && DiscountType.AMOUNT_OFF.ordinal() == mDiscount.getType())
        {
            // The symbol comes from a string resource read through the AmberApp instance's
            // application context.
            modifiedDescription =
                    AmberApp.getInstance().getApplicationContext().getString(R.string.currency_symbol) + mDescription;
        }
        return modifiedDescription;
    }

    @NonNull
    public String getCode()
    {
        return mCode;
    }

    public boolean isValid()
    {
        return mIsValid;
    }

    @Nullable
    public Date getExpiration()
    {
        return mExpiration;
    }

    @NonNull
    public Discount getDiscount()
    {
        return mDiscount;
    }
}
