/*
 * Fetches zone information for a coordinate and converts it for callers in two stages.
 * loadGetZoneInfo calls ZoneApi with the taxi company id from the app settings, wraps the Response
 * stream as loading states and shares that one request among subscribers. getZoneInfo then takes a
 * FetchingComplete state, casts its content to the API response model and builds a ZoneInfo from
 * it. Both run their work on the injected IO scheduler.
 */
package uk.co.beldanor.lib.zone;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import retrofit2.Response;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.utils.ZoneInfo;
import uk.co.beldanor.lib.zone.api.ZoneApi;
import uk.co.beldanor.lib.zone.api.model.ZoneInfoResponse;

public class ZoneRepositoryImpl implements ZoneRepository {

    @NonNull
    private final ZoneApi mZoneApi;

    @NonNull
    private final Scheduler mIoScheduler;

    public ZoneRepositoryImpl(@NonNull ZoneApi zoneApi, @NonNull Scheduler ioScheduler) {
        mZoneApi = Preconditions.checkNotNull(zoneApi, "zoneApi");
        mIoScheduler = Preconditions.checkNotNull(ioScheduler, "ioScheduler");
    }

    @Override
    public Observable<State> loadGetZoneInfo(double latitude, double longitude) {
        // replay and autoConnect allows many consumers connect to the same source
        return mZoneApi.getZoneInfo(AmberApp.getSettings().getTaxiCompanyId(), latitude, longitude)
                .compose(new RxStatefulLoadingTransformer<>(new Func1<Response<ZoneInfoResponse>, Observable<? extends State>>() {
                    @Override
                    public Observable<? extends State> call(Response<ZoneInfoResponse> response) {
                        // Whatever Response the transformer passes to this function becomes a
                        // FetchingError wrapping a new Exception that has no message.
                        return Observable.just(new FetchingError( new Exception()));
                    }
                }))
                .subscribeOn(mIoScheduler).replay().autoConnect();
    }

    @Override
    public Observable<ZoneInfo> getZoneInfo(FetchingComplete fetchingCompleteState) {
        return Observable.just(fetchingCompleteState)
                .map(new Func1<FetchingComplete, ZoneInfoResponse>() {
                    @Nullable
                    @Override
                    public ZoneInfoResponse call(FetchingComplete fetchingComplete) {
                        // Content that is not a ZoneInfoResponse makes this cast throw
                        // ClassCastException; null content passes on to the filter, which drops
                        // it.
                        return (ZoneInfoResponse) fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull<ZoneInfoResponse>())
                .map(new Func1<ZoneInfoResponse, ZoneInfo>() {
                    @Override
                    public ZoneInfo call(ZoneInfoResponse zoneInfoResponse) {
                        ZoneInfo zoneInfo = new ZoneInfo();

                        zoneInfo.setZone(zoneInfoResponse.getZone());

                        try {
                            // For example waitTime "12" gives 12, while "", "12 min" or null throw
                            // NumberFormatException and give 0.
                            zoneInfo.setWaitTime(Integer.valueOf(zoneInfoResponse.getWaitTime()));
                        } catch (NumberFormatException e) {
                            zoneInfo.setWaitTime(0);
                        }

                        // The fully booked times are passed on as the raw string, unparsed.
                        zoneInfo.setFBIntervals(zoneInfoResponse.getFullyBookedTimes());

                        return zoneInfo;
                    }
                })
                .defaultIfEmpty(null)
                .subscribeOn(mIoScheduler);
    }
}
