/*
 * A small working replacement for the maker's xcommon library, written from this project's
 * callers (README, stubs/).
 */
package org.fenvelio.xcommon.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class XFile {
  /** Creates the folder with its parents. */
  public static void mkdir(String path) {
    try {
      Files.createDirectories(Path.of(path));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String dirname(String path) {
    var parent = Path.of(path).getParent();
    return parent == null ? "." : parent.toString();
  }

  public static boolean isfile(String path) {
    return Files.isRegularFile(Path.of(path));
  }

  /** From the JDK's own table of extensions, so the same on every machine. */
  public static String mime(String path) {
    var type = URLConnection.guessContentTypeFromName(path);
    return type == null ? "application/octet-stream" : type;
  }

  /** Copies the stream into the file and closes the stream. */
  public static void cp(InputStream streamInput, String path) {
    try (streamInput) {
      Files.copy(streamInput, Path.of(path), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void cp(String path, OutputStream streamOutput) {
    try {
      Files.copy(Path.of(path), streamOutput);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** "/a//b/../c/" gives "/a/c". */
  public static String normpath(String path) {
    return Path.of(path).normalize().toString();
  }
}
