/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.cls;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class XCls {
  public static String toStr(Object obj) {
    return obj == null ? null : obj.toString();
  }

  /** Of a number, or of its text such as "206". */
  public static Integer toInt(Object obj) {
    if (obj instanceof Number) {
      return Math.toIntExact(((Number) obj).longValue());
    }
    return Integer.valueOf(obj.toString().trim());
  }

  /** Of a number, or of its text such as "3221225472". */
  public static Long toLong(Object obj) {
    if (obj instanceof Number) {
      return ((Number) obj).longValue();
    }
    return Long.valueOf(obj.toString().trim());
  }

  /** A comma-separated string, or a collection, into trimmed non-empty strings. */
  public static List<String> toLsStr(Object obj) {
    Stream<?> stream = obj instanceof Collection
        ? ((Collection<?>) obj).stream()
        : Arrays.stream(obj.toString().split(","));
    return stream.map(item -> item.toString().trim()).filter(item -> !item.isEmpty())
        .collect(Collectors.toList());
  }
}
