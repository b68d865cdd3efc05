package uk.co.beldanor.lib.common.rx.filters;

import rx.functions.Func1;

/**
 * True only for non-null values; generic to fit any stream.
 */
public class FilterNotNull<T> implements Func1<T,Boolean> {
  @Override
  public Boolean call(T o) {
    return o != null;
  }
}
