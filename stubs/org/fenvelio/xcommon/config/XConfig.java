/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.config;

import java.util.HashMap;
import java.util.Map;

import org.fenvelio.xcommon.cls.XCls;

/** Config written in code with put(), or read from the system properties <name>.<key>. */
public final class XConfig {
  String name;
  final Map<String, Object> mapValue = new HashMap<>();

  public XConfig() {
  }

  public XConfig(String name) {
    this.name = name;
    var prefix = name + ".";
    System.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith(prefix))
        .forEach(key -> mapValue.put(key.substring(prefix.length()), System.getProperty(key)));
  }

  public String getName() {
    return name;
  }

  public XConfig setName(String name) {
    this.name = name;
    return this;
  }

  public XConfig put(String key, Object value) {
    mapValue.put(key, value);
    return this;
  }

  public String getStr(String key) {
    var value = getStr(key, null);
    if (value == null) {
      throw new IllegalArgumentException(String.format("No config: %s.%s", name, key));
    }
    return value;
  }

  public String getStr(String key, String valueDefault) {
    var value = mapValue.get(key);
    return value == null ? valueDefault : value.toString().trim();
  }

  public Integer getInt(String key) {
    return XCls.toInt(getStr(key));
  }

  public Integer getInt(String key, Integer valueDefault) {
    var value = getStr(key, null);
    return value == null ? valueDefault : XCls.toInt(value);
  }

  public Long getLong(String key, Long valueDefault) {
    var value = getStr(key, null);
    return value == null ? valueDefault : XCls.toLong(value);
  }

  public Boolean getBool(String key, Boolean valueDefault) {
    var value = getStr(key, null);
    return value == null ? valueDefault : Boolean.valueOf(value);
  }
}
