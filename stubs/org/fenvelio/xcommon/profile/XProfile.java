/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.profile;

public final class XProfile {
  public static XProfileObj createObj(String name) {
    return new XProfileObj(name);
  }
}
