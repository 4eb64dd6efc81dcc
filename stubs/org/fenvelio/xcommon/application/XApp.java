/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.application;

public final class XApp {
  /** The application's name: the system property app.name, else "app". */
  public static String getName() {
    var name = System.getProperty("app.name");
    return name == null || name.isBlank() ? "app" : name;
  }
}
