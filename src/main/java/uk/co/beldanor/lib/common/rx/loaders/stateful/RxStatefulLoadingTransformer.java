package uk.co.beldanor.lib.common.rx.loaders.stateful;

import android.support.annotation.NonNull;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;

import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

/**
 * Observable transformation that provides generic loading/error control.
 * <br/>
 * This Transformer emits {@link State} elements.
 *
 * @param <T> the type of the value in the input Observable, which is wrapped in the {@link Response}.
 */
public class RxStatefulLoadingTransformer<T> implements Observable.Transformer<Response<T>, State> {

  @NonNull
  private final Func1<Response<T>, Observable<? extends State>> mApiErrorConverter;

  @NonNull
  private final Func1<Throwable, Observable<? extends State>> mErrorConverter;

  /**
   * Constructor of a transformer that will convert responses to {@link FetchingStart},
   * {@link FetchingError} and {@link FetchingComplete} states.
   *
   * @param apiErrorConverter a mapping function to convert a non-successful {@link Response}
   *                          into {@link State} element(s).
   */
  public RxStatefulLoadingTransformer(@NonNull Func1<Response<T>, Observable<? extends State>> apiErrorConverter) {
    mApiErrorConverter = Preconditions.checkNotNull(apiErrorConverter, "apiErrorConverter");
    // The default error converter wraps any Throwable in a single FetchingError.
    mErrorConverter = new Func1<Throwable, Observable<? extends State>>() {
      @Override
      public Observable<? extends State> call(Throwable throwable) {
        return Observable.just(new FetchingError(throwable));
      }
    };
  }

  @Override
  public Observable<State> call(Observable<Response<T>> original) {
    // concat subscribes to the response stream only after FetchingStart, so FetchingStart is
    // always emitted first. onErrorResumeNext covers only the response part: upstream or converter
    // errors end the stream with a FetchingError instead of onError.
    return Observable.concat(
        Observable.just(new FetchingStart()),
        original.flatMap(new Func1<Response<T>, Observable<? extends State>>() {
          @Override
          public Observable<? extends State> call(Response<T> t) {
            // isSuccessful means a 2xx code. The body may still be null, so FetchingComplete
            // content is nullable.
            if (t.isSuccessful()) {
              return Observable.just(new FetchingComplete(t.body()));
            }
            // Non-2xx responses are handed to the caller's converter, which may emit any number of
            // states.
            return mApiErrorConverter.call(t);
          }
        }).onErrorResumeNext(mErrorConverter)
    );
  }
}
