/*
 * Tests the XRest client against one server, started in start(), whose /echo routes return what
 * they received, so each test compares what it sent with what came back. The static helpers and
 * the byte data here are also used by XRestServerTest. Later tests start a second server and build
 * clients with several hosts to check how calls rotate and how hosts that refuse are skipped.
 */
package org.fenvelio.xrest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.fenvelio.xcommon.application.XApp;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.function.XConsumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XRestTest {
  /**
   * These are sixteen bytes, and the range checks in XRestServerTest depend on this length and on
   * each byte's offset.
   */
  static final byte[] BYTES_FILE = "0123456789abcdef".getBytes();

  @TempDir
  static Path pathTemp;
  static int port;
  static String host;
  static XRestServer server;
  static XRest rest;

  /**
   * A port found this way and never bound also serves as a host that refuses connections.
   */
  static int getPortFree() throws Exception {
    try (var socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static XRestServer startServer(int port, XConsumer<XRestServer> buildHandler) {
    return new XRestServer(new XConfig().setName("server" + port)
        .put("host", "127.0.0.1:" + port).put("numThread", 8), buildHandler);
  }

  static XRest newRest(String host) {
    return new XRest(new XConfig().setName("rest").put("host", host));
  }

  static XObj newObj(String key, Object value) {
    var obj = new XObj();
    obj.put(key, value);
    return obj;
  }

  @BeforeAll
  static void start() throws Exception {
    var pathFile = pathTemp.resolve("file.bin");
    Files.write(pathFile, BYTES_FILE);
    port = getPortFree();
    host = "http://127.0.0.1:" + port;
    server = startServer(port, s -> {
      s.get("/echo", req -> {
        var result = newObj("query", req.getQuery());
        result.put("test", req.getHeader().get("X-Test"));
        result.put("source", req.getHeader().get("X-Source"));
        return result;
      });
      s.post("/echo", req -> req.getBody());
      s.put("/echo", req -> req.getBody());
      s.delete("/echo", req -> "deleted " + req.getQuery());
      s.post("/upload", req -> req.store(pathTemp.resolve("store").toString()));
      s.get("/file", (req, resp) -> resp.serve(pathFile.toString()));
    });
    rest = newRest(host);
  }

  @AfterAll
  static void stop() {
    rest.close();
    server.close();
  }

  @Test
  void configFromPropertiesOrXConfig() {
    System.setProperty("byname.host", host);
    // The name-only constructor is expected to read byname.host from system properties, and the
    // property is cleared in finally.
    try (var restByName = new XRest("byname")) {
      assertEquals(200, restByName.get("/echo").getCode());
    } finally {
      System.clearProperty("byname.host");
    }
    assertEquals(200, rest.get("/echo").getCode());
  }

  @Test
  void getWithPathQueryAndHeader() {
    var query = newObj("a", "1");
    query.put("b", "x");
    query.put("c", "1&d=2 #");
    // The path has no leading slash, and c holds &, # and a space, which must be escaped to arrive
    // as one value. The echo is then compared as a whole.
    var result = rest.get(XRest.Param.builder().path("echo").query(query)
        .header(newObj("X-Test", "v")).build());
    assertEquals(host, result.getHost());
    assertEquals(200, result.getCode());
    assertEquals("OK", result.getMessage());
    assertEquals("application/json", result.getHeader().get("Content-Type"));
    var body = XObj.fromObject(result.getBody());
    assertEquals(query, body.get("query"));
    assertEquals("v", body.get("test"));
    // The test never sets X-Source, so the client is expected to send it with the application's
    // name.
    assertEquals(XApp.getName(), body.get("source"));
  }

  @Test
  void postJsonAndPostWithoutBody() {
    // The value is 1L because the echoed JSON number is compared inside a map, and an Integer 1
    // would not equal a Long.
    var body = newObj("n", 1L);
    body.put("s", "x");
    assertEquals(body, XObj.fromObject(rest.post("/echo", body).getBody()));
    var e = assertThrows(RuntimeException.class,
        () -> rest.post(XRest.Param.builder().path("/echo").build()));
    assertTrue(e.getMessage().contains("body"));
  }

  @Test
  void postFileUpload() throws Exception {
    var pathUpload = pathTemp.resolve("up.txt");
    Files.write(pathUpload, BYTES_FILE);
    var result = rest.post(XRest.Param.builder().path("/upload").pathUpload(pathUpload.toString())
        .build());
    assertEquals("[up.txt]", result.getBody());
    assertArrayEquals(BYTES_FILE, Files.readAllBytes(pathTemp.resolve("store/up.txt")));
  }

  @Test
  void putJson() {
    var body = newObj("n", 2L);
    assertEquals(body, XObj.fromObject(rest.put("/echo", body).getBody()));
  }

  @Test
  void deleteWithQueryAndThroughSharedInstance() {
    assertEquals("deleted {\"id\":\"7\"}", rest.delete("/echo", newObj("id", "7")).getBody());
    // delete1 is called on the class with a full URL and no query, so the echo shows {}.
    var result = XRest.delete1(XRest.Param.builder().path(host + "/echo").build());
    assertEquals("deleted {}", result.getBody());
  }

  @Test
  void downloadIntoNewFolder() throws Exception {
    var pathDownload = pathTemp.resolve("new/folder/down.bin");
    // new/folder does not exist yet, so the download is expected to create it and return a null
    // body.
    var result = rest.download(XRest.Param.builder().path("/file")
        .pathDownload(pathDownload.toString()).build());
    assertNull(result.getBody());
    assertArrayEquals(BYTES_FILE, Files.readAllBytes(pathDownload));
  }

  @Test
  void severalHostsRotateAndSkipDownHosts() throws Exception {
    var port2 = getPortFree();
    var server2 = startServer(port2, s -> s.get("/echo", req -> "2"));
    var host2 = "http://127.0.0.1:" + port2;
    var hostDown = "http://127.0.0.1:" + getPortFree();
    try (var restTwo = newRest(host + "," + host2);
        var restDownFirst = newRest(hostDown + "," + host);
        var restAllDown = newRest(hostDown + ",http://127.0.0.1:" + getPortFree())) {
      // Which host answers first is not fixed. The second call must go to the other host, and the
      // third back to the first.
      var hostFirst = restTwo.get("/echo").getHost();
      var hostSecond = restTwo.get("/echo").getHost();
      assertEquals(hostFirst.equals(host) ? host2 : host, hostSecond);
      assertEquals(hostFirst, restTwo.get("/echo").getHost());
      // The down host is listed first, yet each of the three calls is expected to be answered by
      // host.
      for (var i = 0; i < 3; i++) {
        assertEquals(host, restDownFirst.get("/echo").getHost());
      }
      // With every host down, the call must throw, and do so within five seconds.
      assertTimeoutPreemptively(Duration.ofSeconds(5),
          () -> assertThrows(RuntimeException.class, () -> restAllDown.get("/echo")));
    } finally {
      server2.close();
    }
  }

  @Test
  void noHostTakesWholeUrl() {
    // A client with no host sends the whole URL as given. getInst() is expected to have no host,
    // so a bare path throws.
    var result = new XRest().get(host + "/echo");
    assertEquals(host, result.getHost());
    assertEquals(200, result.getCode());
    assertThrows(RuntimeException.class, () -> XRest.getInst().get("/echo"));
  }
}
