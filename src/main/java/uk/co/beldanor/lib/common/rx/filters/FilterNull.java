package uk.co.beldanor.lib.common.rx.filters;

import rx.functions.Func1;

/**
 * True only for null values; generic to fit any stream.
 */
public class FilterNull<T> implements Func1<T,Boolean>{
  @Override
  public Boolean call(T o) {
    return o == null;
  }
}
