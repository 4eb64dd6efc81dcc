/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.profile;

import org.fenvelio.xcommon.log.XLog;

/** Times the metrics of one named profile. */
public final class XProfileObj {
  final String name;

  XProfileObj(String name) {
    this.name = name;
  }

  public XProfileTimer getTimer(String metric) {
    return new XProfileTimer(this, metric);
  }

  void record(String metric, long ns) {
    XLog.info(String.format("profile %s %s: %.3f ms", name, metric, ns / 1e6));
  }
}
