/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.sequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fenvelio.xcommon.function.XConsumer;

public final class XSeq {
  @SafeVarargs
  public static <T> Set<T> newHashSet(T... arrItem) {
    return new HashSet<>(Arrays.asList(arrItem));
  }

  @SafeVarargs
  public static <T> List<T> newArrayList(T... arrItem) {
    return new ArrayList<>(Arrays.asList(arrItem));
  }

  public static <T> void forEach(T[] arrItem, XConsumer<T> func) {
    for (var item : arrItem) {
      func.accept(item);
    }
  }
}
