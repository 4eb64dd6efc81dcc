/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public final class XEx {
  /**
   * Returns obj, or throws naming the first key whose value is null: a map's entries, any other
   * object's fields.
   */
  public static Object checkFieldNotNull(Object obj, String... arrKey) {
    for (var key : arrKey) {
      if (getValue(obj, key) == null) {
        throw new NullPointerException(key + " is null");
      }
    }
    return obj;
  }

  static Object getValue(Object obj, String key) {
    if (obj instanceof Map) {
      return ((Map<?, ?>) obj).get(key);
    }
    for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
      try {
        var field = cls.getDeclaredField(key);
        field.setAccessible(true);
        return field.get(obj);
      } catch (NoSuchFieldException e) {
        continue;
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalArgumentException("No field: " + key);
  }

  public static String getStackTrace(Throwable e) {
    var writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
