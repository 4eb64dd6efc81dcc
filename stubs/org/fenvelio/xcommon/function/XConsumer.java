/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.function;

@FunctionalInterface
public interface XConsumer<T> {
  void accept(T t);
}
