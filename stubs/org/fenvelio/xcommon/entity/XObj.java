/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fenvelio.xcommon.format.XJson;

/** A JSON object over an ordered map; toString() is its JSON text. */
public class XObj extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;

  public Map<String, Object> getMap() {
    return this;
  }

  public static boolean isEmpty(XObj obj) {
    return obj == null || obj.isEmpty();
  }

  /** JSON text, or a map, into an XObj; throws when it is no JSON object. */
  public static XObj fromObject(Object obj) {
    if (obj instanceof Map) {
      var result = new XObj();
      ((Map<?, ?>) obj).forEach((key, value) -> result.put(String.valueOf(key), value));
      return result;
    }
    return XJson.fromStr((String) obj, XObj.class);
  }

  @Override
  public String toString() {
    return XJson.toStr(this);
  }
}
