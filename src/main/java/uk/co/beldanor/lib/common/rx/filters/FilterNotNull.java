package uk.co.beldanor.lib.common.rx.filters;

import rx.functions.Func1;

/**
 * True only for non-null values; typed on Object to fit any stream.
 */
public class FilterNotNull implements Func1<Object,Boolean> {
  @Override
  public Boolean call(Object o) {
    return o != null;
  }
}
