/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.format;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public final class XJson {
  /** Whole numbers read as Long and print as 1, not 1.0. */
  static final Gson GSON =
      new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

  /** Throws when the text is no JSON of that type. */
  public static <T> T fromStr(String text, Class<T> cls) {
    var obj = GSON.fromJson(text, cls);
    if (obj == null) {
      throw new IllegalArgumentException("No JSON: " + text);
    }
    return obj;
  }

  public static String toStr(Object obj) {
    return GSON.toJson(obj);
  }
}
