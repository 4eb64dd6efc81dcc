/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.base;

import java.io.Serializable;

public abstract class XObject implements Serializable {
  private static final long serialVersionUID = 1L;
}
