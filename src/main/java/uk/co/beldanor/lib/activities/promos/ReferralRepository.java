/*
 * Stores a Referral and reads back a referral code as a stream.
 */
package uk.co.beldanor.lib.activities.promos;

import rx.Observable;

import uk.co.beldanor.lib.activities.promos.api.model.Referral;

interface ReferralRepository {
    void storeReferralCode(Referral referral);

    Observable<String> getReferralCode();
}
