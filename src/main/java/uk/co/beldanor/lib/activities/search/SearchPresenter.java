/*
 * Connects a SearchView to the ZoneRepository: each coordinate pair the view emits starts a zone
 * lookup whose State events are split by type. Start and error states go straight to the view,
 * while complete states are turned into ZoneInfo and routed by whether it is null. bind must be
 * called once per view, and unsubscribing its result stops every binding.
 */
package uk.co.beldanor.lib.activities.search;

import android.support.annotation.NonNull;
import android.util.Pair;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.filters.FilterNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.common.rx.ui.RxUi;
import uk.co.beldanor.lib.utils.ZoneInfo;
import uk.co.beldanor.lib.zone.ZoneRepository;

class SearchPresenter
{

    @NonNull
    private final ZoneRepository mZoneRepository;

    SearchPresenter(@NonNull ZoneRepository zoneRepository)
    {
        mZoneRepository = Preconditions.checkNotNull(zoneRepository, "zoneRepository");
    }

    Subscription bind(@NonNull SearchView searchView)
    {
        Preconditions.checkNotNull(searchView, "view");

        final CompositeSubscription subscriptions = new CompositeSubscription();

        // flatMap lets lookups overlap, so a result for an earlier pair can arrive after one for a
        // later pair; the first element is passed as the first repository argument.
        final Observable<State> loadZoneInfoState =
                searchView.loadZoneInfo()
                        .flatMap(new Func1<Pair<Double, Double>, Observable<State>>()
                        {
                            @Override
                            public Observable<State> call(Pair<Double, Double> latLng)
                            {
                                return mZoneRepository.loadGetZoneInfo(latLng.first,
                                        latLng.second);
                            }
                        })
                        .share();


        subscriptions.add(RxUi.bind(loadZoneInfoState.ofType(FetchingStart.class),
                searchView.showLoadZoneInfoStarted()));
        subscriptions.add(RxUi.bind(loadZoneInfoState.ofType(FetchingError.class),
                searchView.showLoadZoneInfoError()));

        // Each FetchingComplete is resolved through the repository, and the shared stream keeps
        // the two filters below from repeating that work.
        Observable<ZoneInfo> zones = loadZoneInfoState.ofType(FetchingComplete.class)
                .flatMap(
                        new Func1<FetchingComplete, Observable<ZoneInfo>>() {
                            @Override
                            public Observable<ZoneInfo> call(FetchingComplete fetchingComplete)
                            {
                                return mZoneRepository.getZoneInfo(fetchingComplete);
                            }
                        })
                .share();

        // A null ZoneInfo passes FilterNull and goes to showNoZoneInfo, a non-null one passes
        // FilterNotNull and goes to showZoneInfo.
        subscriptions.add(RxUi.bind(zones.filter(new FilterNull()), searchView.showNoZoneInfo()));
        subscriptions.add(RxUi.bind(zones.filter(new FilterNotNull()), searchView.showZoneInfo()));

        return subscriptions;
    }
}
