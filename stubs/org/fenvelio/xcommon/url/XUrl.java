/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.url;

import java.net.URI;

public final class XUrl {
  final URI uri;

  /** Fails when the text is no absolute URL. */
  public XUrl(String text) {
    uri = URI.create(text);
    if (!uri.isAbsolute() || uri.getHost() == null) {
      throw new IllegalArgumentException("No absolute URL: " + text);
    }
  }

  /** "scheme://host[:port]". */
  public static String getOrigin(String url) {
    var uri = new XUrl(url).uri;
    var port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
    return uri.getScheme() + "://" + uri.getHost() + port;
  }
}
