package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

import android.support.annotation.Nullable;

/**
 * Carries the body of a successful response; that body may be null.
 */
public class FetchingComplete<T> implements State {

  @Nullable
  private final T content;

  public FetchingComplete(@Nullable T t) {
    content = t;
  }

  /**
   * Get the fetched content.
   *
   * @return a {@link Nullable} content
   */
  @Nullable
  public T getContent() {
    return content;
  }
}
