/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.string;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class XStr {
  public static boolean isEmpty(String str) {
    return str == null || str.isEmpty();
  }

  public static String join(String separator, Object... arrPart) {
    return Arrays.stream(arrPart).map(String::valueOf).collect(Collectors.joining(separator));
  }
}
