/*
 * Sets the contract a search screen offers SearchPresenter: a stream of coordinate pairs to look
 * up, plus one function per outcome that subscribes to the given stream and returns that
 * Subscription for the presenter to own.
 */
package uk.co.beldanor.lib.activities.search;

import android.util.Pair;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.utils.ZoneInfo;

interface SearchView
{
    Observable<Pair<Double, Double>> loadZoneInfo();

    Func1<Observable<FetchingStart>, Subscription> showLoadZoneInfoStarted();

    Func1<Observable<FetchingError>, Subscription> showLoadZoneInfoError();

    Func1<Observable<ZoneInfo>, Subscription> showNoZoneInfo();

    Func1<Observable<ZoneInfo>, Subscription> showZoneInfo();
}
