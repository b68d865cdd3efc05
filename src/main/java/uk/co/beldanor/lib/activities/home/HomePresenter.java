/*
 * Connects a HomeView to a ZoneRepository: each coordinate pair from the view becomes a zone-info
 * load whose states are split by type. Start and error states go straight to the view, while
 * completion is resolved to a ZoneInfo that is either shown or reported as missing. The caller
 * owns the returned subscription and must unsubscribe it.
 */
package uk.co.beldanor.lib.activities.home;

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

class HomePresenter {
    @NonNull
    private final ZoneRepository mZoneRepository;

    HomePresenter(@NonNull ZoneRepository zoneRepository) {
        mZoneRepository = Preconditions.checkNotNull(zoneRepository, "zoneRepository");
    }

    Subscription bind(@NonNull HomeView view) {
        Preconditions.checkNotNull(view, "view");

        final CompositeSubscription bindings = new CompositeSubscription();

        // flatMap lets overlapping requests run side by side, and share makes both ofType bindings
        // use one upstream subscription, so each pair triggers a single load rather than one per
        // binding.
        final Observable<State> loadZoneInfoState = view.loadZoneInfo().flatMap(new Func1<Pair<Double, Double>, Observable<State>>() {
            @Override
            public Observable<State> call(Pair<Double, Double> latLng) {
                return mZoneRepository.loadGetZoneInfo(latLng.first, latLng.second);
            }
        }).share();
        bindings.add(RxUi.bind(loadZoneInfoState.ofType(FetchingStart.class), view.showLoadZoneInfoStarted()));
        bindings.add(RxUi.bind(loadZoneInfoState.ofType(FetchingError.class), view.showLoadZoneInfoError()));

        final Observable<ZoneInfo> latLngZoneObs = loadZoneInfoState.ofType(FetchingComplete.class).flatMap(new Func1<FetchingComplete, Observable<ZoneInfo>>() {
            @Override
            public Observable<ZoneInfo> call(FetchingComplete fetchingComplete) {
                return mZoneRepository.getZoneInfo(fetchingComplete);
            }
        }).share();
        // A null ZoneInfo goes to showNoZoneInfo and any other value goes to showZoneInfo, both
        // drawn from the same shared resolution.
        bindings.add(RxUi.bind(latLngZoneObs.filter(new FilterNull()), view.showNoZoneInfo()));
        bindings.add(RxUi.bind(latLngZoneObs.filter(new FilterNotNull()), view.showZoneInfo()));

        return bindings;
    }
}
