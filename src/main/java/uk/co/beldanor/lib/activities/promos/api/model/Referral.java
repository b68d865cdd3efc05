/*
 * Holds a referral code that Gson reads from the "code" key and Realm stores, with the code as
 * primary key, so Realm keeps at most one row per code.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.networking.RequiredNonNull;

/**
 * Referral code model, persisted with Realm.
 */
@SuppressWarnings("unused")
public class Referral extends RealmObject
{

    @SuppressWarnings("CanBeFinal")
    @PrimaryKey
    @Required
    @SerializedName("code")
    @RequiredNonNull
    private String mReferralCode;

    /**
     * Realm needs a public no-argument constructor to create instances.
     */
    public Referral()
    {
    }

    public Referral(@NonNull String referralCode)
    {
        mReferralCode = Preconditions.checkNotNull(referralCode, "referralCode");
    }

    @NonNull
    public String getReferralCode()
    {
        return mReferralCode;
    }
}
