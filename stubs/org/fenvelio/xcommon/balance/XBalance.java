/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.balance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands out its items in turn, skipping those put to sleep until their pause ends. */
public final class XBalance<T> implements AutoCloseable {
  static final long MS_SLEEP = 30 * 1000L;

  final List<T> lsItem;
  final Map<T, Long> mapMsWake = new HashMap<>();
  int index;

  public XBalance(List<T> lsItem) {
    this.lsItem = new ArrayList<>(lsItem);
  }

  /** The next awake item, in turn. */
  public synchronized T get() {
    var msNow = System.currentTimeMillis();
    mapMsWake.values().removeIf(msWake -> msWake <= msNow);
    for (var i = 0; i < lsItem.size(); i++) {
      var item = next();
      if (!mapMsWake.containsKey(item)) {
        return item;
      }
    }
    return next();
  }

  T next() {
    var item = lsItem.get(index);
    index = (index + 1) % lsItem.size();
    return item;
  }

  /** Takes the item out of turn for a pause; false, and it stays, when it is the last awake. */
  public synchronized boolean sleep(T item) {
    if (mapMsWake.containsKey(item)) {
      return true;
    }
    if (mapMsWake.size() + 1 >= lsItem.size()) {
      return false;
    }
    mapMsWake.put(item, System.currentTimeMillis() + MS_SLEEP);
    return true;
  }

  @Override
  public synchronized void close() {
    mapMsWake.clear();
  }
}
