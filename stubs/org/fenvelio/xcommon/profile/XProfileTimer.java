/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.profile;

/** Measures from its creation until it is closed, then records the time under its metric. */
public final class XProfileTimer implements AutoCloseable {
  final XProfileObj obj;
  final String metric;
  final long nsStart = System.nanoTime();

  XProfileTimer(XProfileObj obj, String metric) {
    this.obj = obj;
    this.metric = metric;
  }

  @Override
  public void close() {
    obj.record(metric, System.nanoTime() - nsStart);
  }
}
