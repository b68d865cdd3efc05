/*
 * Persists referrals in Realm and reads the stored code back as a one-item stream. Writes open and
 * close their own default Realm instance, while reads use the Realm given to the constructor.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmResults;

import rx.Observable;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;

class ReferralRepositoryImpl implements ReferralRepository {

    private final Realm mRealm;

    ReferralRepositoryImpl(@NonNull Realm realm) {
        mRealm = Preconditions.checkNotNull(realm, "realm");
    }

    @Override
    public void storeReferralCode(@NonNull final Referral referral) {

        Preconditions.checkNotNull(referral, "referral");

        // The write uses a separately obtained default instance rather than mRealm and closes it
        // after the transaction. copyToRealmOrUpdate replaces a stored Referral with the same
        // primary key instead of adding a second one.
        Realm instance = Realm.getDefaultInstance();

        instance.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(referral);
            }
        });

        instance.close();
    }

    @Nullable
    @Override
    public Observable<String> getReferralCode() {

        // The query runs when getReferralCode is called, not on subscribe, because Observable.just
        // takes an already computed value. With no rows the stream emits null; with several rows
        // it uses the first.
        return Observable.just(mRealm.where(Referral.class).findAll())
                .filter(new FilterNotNull<RealmResults<Referral>>())
                .filter(new Func1<RealmResults<Referral>, Boolean>() {
                    @Override
                    public Boolean call(RealmResults<Referral> referralRealmResults) {
                        return !referralRealmResults.isEmpty();
                    }
                })
                .map(new Func1<RealmResults<Referral>, String>() {
                    @Override
                    public String call(RealmResults<Referral> referralRealmResults) {
                        return referralRealmResults.first().getReferralCode();
                    }
                })
                .defaultIfEmpty(null);
    }
}
