/*
 * Contract between the home screen and HomePresenter: one input stream of latitude-longitude
 * pairs, and output binders that each subscribe a UI action to a stream and return that
 * subscription.
 */
package uk.co.beldanor.lib.activities.home;

import android.util.Pair;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.utils.ZoneInfo;

interface HomeView {
    //input
    Observable<Pair<Double, Double>> loadZoneInfo();

    //outputs
    Func1<Observable<FetchingStart>, Subscription> showLoadZoneInfoStarted();

    Func1<Observable<FetchingError>, Subscription> showLoadZoneInfoError();

    Func1<Observable<ZoneInfo>, Subscription> showZoneInfo();

    Func1<Observable<ZoneInfo>, Subscription> showNoZoneInfo();
}
