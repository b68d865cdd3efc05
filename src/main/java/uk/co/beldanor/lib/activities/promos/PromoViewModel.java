/*
 * Immutable display form of a Promotion. The constructor copies its title, description, code,
 * discount type, expiry date and validity once, and the getters return those copies. The expiry
 * date is formatted as text on each read, and equality and hashing use all six fields.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.beldanor.lib.activities.promos.api.model.DiscountType;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.common.base.Preconditions;

public class PromoViewModel {

    private final String mTitle;

    private final String mDescription;

    private final String mCode;

    private final Date mExpiryDate;

    private final DiscountType mDiscountType;

    private final boolean mIsValid;

    /**
     * Title, description, code and discount type pass through Preconditions.checkNotNull, while
     * expiry date and validity are copied as given, so mExpiryDate may be null.
     */
    public PromoViewModel(@NonNull Promotion promotion) {
        mTitle = Preconditions.checkNotNull(promotion.getTitle(), "title");
        mDescription = Preconditions.checkNotNull(promotion.getDescription(), "description");
        mCode = Preconditions.checkNotNull(promotion.getCode(), "code");
        mExpiryDate = promotion.getExpiration();
        mDiscountType = Preconditions.checkNotNull(promotion.getDiscountType(), "discountType");
        mIsValid = promotion.isValid();
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    @NonNull
    public String getCode() {
        return mCode;
    }

    public boolean isValid() {
        return mIsValid;
    }

    @NonNull
    public DiscountType getDiscountType() {
        return mDiscountType;
    }

    @Nullable
    public String getExpiryDate() {
        return convertDateToString(mExpiryDate);
    }

    @Nullable
    private static String convertDateToString(@Nullable Date date) {
        if (date != null) {
            return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PromoViewModel that = (PromoViewModel) o;

        // Expiry dates are compared with Date.equals, to the millisecond. Two models expiring on
        // the same day at different times are therefore unequal, even though getExpiryDate returns
        // the same text for both.
        return mIsValid == that.mIsValid
                && (mTitle != null ? mTitle.equals(that.mTitle) : that.mTitle == null)
                && (mDescription != null ? mDescription.equals(that.mDescription) : that.mDescription == null)
                && (mCode != null ? mCode.equals(that.mCode) : that.mCode == null)
                && mDiscountType == that.mDiscountType
                && (mExpiryDate != null ? mExpiryDate.equals(that.mExpiryDate) : that.mExpiryDate == null);

    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal models give equal hashes.
        // Validity is folded in last as 31 * result plus 1 when valid, 0 otherwise.
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mCode != null ? mCode.hashCode() : 0);
        result = 31 * result + (mDiscountType != null ? mDiscountType.hashCode() : 0);
        result = 31 * result + (mExpiryDate != null ? mExpiryDate.hashCode() : 0);
        result = 31 * result + (mIsValid ? 1 : 0);
        return result;
    }
}
