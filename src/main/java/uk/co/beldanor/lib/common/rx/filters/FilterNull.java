package uk.co.beldanor.lib.common.rx.filters;

import rx.functions.Func1;

/**
 * True only for null values; typed on Object to fit any stream.
 */
public class FilterNull implements Func1<Object,Boolean>{
  @Override
  public Boolean call(Object o) {
    return o == null;
  }
}
