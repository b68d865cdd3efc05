/*
 * Rx predicate that passes only lists that are non-null and empty.
 */
package uk.co.beldanor.lib.common.rx.filters;

import java.util.List;

import rx.functions.Func1;

public class FilterListEmpty<T> implements Func1<List<T>,Boolean> {
  @Override
  public Boolean call(List<T> ts) {
    // A null list yields false rather than counting as empty.
    return ts != null && ts.isEmpty();
  }
}
