/*
 * State carrying the failure that ended a fetch, such as the throwable caught by the loading
 * transformer.
 */
package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

import android.support.annotation.NonNull;

import uk.co.beldanor.lib.common.base.Preconditions;

public final class FetchingError implements State {

  @NonNull
  private final Throwable mError;

  public FetchingError(@NonNull Throwable error) {
    // A null error throws NullPointerException here, so getError never returns null.
    mError = Preconditions.checkNotNull(error, "error");
  }

  @NonNull
  public Throwable getError() {
    return mError;
  }
}
