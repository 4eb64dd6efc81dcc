/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.log;

import java.time.LocalDateTime;

public final class XLog {
  public static void info(String text) {
    System.out.println(LocalDateTime.now() + " INFO " + text);
  }

  public static void error(Throwable e) {
    System.err.println(LocalDateTime.now() + " ERROR " + e);
    e.printStackTrace();
  }
}
