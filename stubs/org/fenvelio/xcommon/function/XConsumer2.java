/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.function;

@FunctionalInterface
public interface XConsumer2<T, U> {
  void accept(T t, U u);
}
