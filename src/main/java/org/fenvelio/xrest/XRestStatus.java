package org.fenvelio.xrest;

/** The status codes that XRestServer answers with itself. */
public final class XRestStatus {
  public static final Integer BAD_REQUEST = 400;
  public static final Integer INTERNAL_SERVER_ERROR = 500;
}
