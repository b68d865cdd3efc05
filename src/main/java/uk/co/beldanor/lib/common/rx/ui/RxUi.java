package uk.co.beldanor.lib.common.rx.ui;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Binds streams to view actions: {@link #ui} turns an action into a function that runs it on the
 * main thread (or a given scheduler) for every item, and {@link #bind} applies such a function to a
 * stream.
 */
public final class RxUi {

  private RxUi() {
    throw new AssertionError("Instantiating utility class.");
  }

  /**
   * Applies the ui function to the observable. An error of the observable is logged and ends the
   * binding quietly, since the ui action has no error handler and would otherwise crash the app.
   */
  @SuppressWarnings("unchecked")
  public static <T> Subscription bind(Observable<? extends T> observable, Func1<Observable<T>, Subscription> ui) {
    Observable<T> items = ((Observable<T>) observable)
        .onErrorResumeNext(new Func1<Throwable, Observable<T>>() {
          @Override
          public Observable<T> call(Throwable throwable) {
            Timber.e(throwable, "Stream bound to the ui failed");
            return Observable.empty();
          }
        });
    return ui.call(items);
  }

  /**
   * Runs the action on the main thread for every item.
   */
  public static <T> Func1<Observable<T>, Subscription> ui(Action1<T> action) {
    return ui(action, AndroidSchedulers.mainThread());
  }

  /**
   * Runs the action on the scheduler for every item.
   */
  public static <T> Func1<Observable<T>, Subscription> ui(final Action1<T> action, final Scheduler scheduler) {
    return new Func1<Observable<T>, Subscription>() {
      @Override
      public Subscription call(Observable<T> observable) {
        return observable.observeOn(scheduler).subscribe(action);
      }
    };
  }
}
