/*
 * Drives one shared XRestServer over HTTP to check routing, filters, result types, byte-range file
 * serving, uploads, errors and CORS. The server, its routes and the temp files they serve are
 * built once in start() and closed in stop(), so every test shares that state. Most requests go
 * through the XRest client, but HEAD, OPTIONS, Range and multipart requests go through a plain
 * OkHttp client.
 */
package org.fenvelio.xrest;

import static org.fenvelio.xrest.XRestTest.getPortFree;
import static org.fenvelio.xrest.XRestTest.newObj;
import static org.fenvelio.xrest.XRestTest.newRest;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.entity.XObj;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XRestServerTest {
  @TempDir
  static Path pathTemp;
  static String host;
  static XRestServer server;
  static XRest rest;
  static OkHttpClient client = new OkHttpClient();

  @BeforeAll
  static void start() throws Exception {
    var pathFile = pathTemp.resolve("file.bin");
    Files.write(pathFile, XRestTest.BYTES_FILE);
    var pathBig = pathTemp.resolve("big.bin");
    try (var fileBig = new RandomAccessFile(pathBig.toFile(), "rw")) {
      // 3L << 30 is 3221225472, which is past the int range. Seeking there and writing three bytes
      // gives a file of 3221225475 bytes, which the /big range test reads back.
      fileBig.seek(3L << 30);
      fileBig.write("big".getBytes());
    }
    var port = getPortFree();
    host = "http://127.0.0.1:" + port;
    // staticFilesAndProfiler relies on these two settings. It expects /hello.txt to be answered
    // from the static path and /text to keep its body with the profiler on.
    server = new XRestServer(new XConfig().setName("server").put("host", "127.0.0.1:" + port)
        .put("numThread", 8).put("pathStatic", "/static").put("isProfiler", true), s -> {
          // The filter runs before the /info handler, which reads the attribute back as the user
          // u1.
          s.before("/info", req -> req.setAttribute("user", "u1"));
          s.before("/guarded", req -> {
            // halt is thrown, not returned, so the /guarded handler is expected never to answer.
            // The test sees 401 with the body no entry.
            throw s.halt(401, "no entry");
          });
          s.get("/info", req -> {
            var result = newObj("path", req.getPath());
            result.put("origin", req.getOrigin());
            result.put("query", req.getQuery());
            result.put("test", req.getHeader().get("X-Test"));
            result.put("user", req.getAttribute().get("user"));
            return result;
          });
          s.post("/info", req -> String.valueOf(req.getBody()));
          s.get("/guarded", req -> "inside");
          // This filter and the GET below have no path. beforeFilterOnItsPathOnly expects both to
          // act on / only, so /user still answers null.
          s.before(req -> req.setAttribute("user", "root"));
          s.get(req -> String.valueOf(req.getAttribute().get("user")));
          s.get("/user", req -> String.valueOf(req.getAttribute().get("user")));
          s.put("/method", req -> "put");
          s.delete("/method", req -> "delete");
          s.head("/method", req -> null);
          s.option("/method", req -> "option");
          // path prefixes the routes registered inside its block, which gives /api/v.
          s.path("/api", () -> s.get("/v", req -> "api"));
          s.get("/null", req -> null);
          s.get("/text", req -> "plain");
          // The two-argument form gets the response, so the handler can set headers. The test
          // expects this Content-Type to replace the text/plain that a String result would get.
          s.get("/type", (req, resp) -> {
            resp.getHeader().put("Content-Type", "text/csv");
            resp.getHeader().put("X-Extra", "e");
            return "a,b";
          });
          s.get("/file", (req, resp) -> resp.serve(pathFile.toString()));
          s.get("/big", (req, resp) -> resp.serve(pathBig.toString()));
          s.get("/missing", (req, resp) -> resp.serve(pathTemp.resolve("none").toString()));
          // store is expected to save each uploaded part under this folder and return the stored
          // names, such as [x.txt].
          s.post("/upload", req -> req.store(pathTemp.resolve("store").toString()));
          // A body without id is expected to give 400 with a message naming id, and a body with id
          // gives 200.
          s.post("/check", req -> s.checkNotNull(req.getBody(), "id"));
          // An uncaught exception is expected to give 500 with its class and message in the body.
          s.get("/throw", req -> {
            throw new IllegalStateException("broken");
          });
        });
    rest = newRest(host);
  }

  @AfterAll
  static void stop() {
    rest.close();
    server.close();
  }

  /**
   * method(method, null) sends no body, which OkHttp accepts for GET, HEAD and OPTIONS. The Range
   * header is added only when range is not null.
   */
  static Response call(String method, String path, String range) throws Exception {
    var builder = new Request.Builder().url(host + path).method(method, null);
    if (range != null) {
      builder.header("Range", range);
    }
    return client.newCall(builder.build()).execute();
  }

  @Test
  void startByNameAndClose() throws Exception {
    var port = getPortFree();
    // The name-only constructor is expected to read system properties prefixed with byname. They
    // are cleared in finally so that they do not reach other tests.
    System.setProperty("byname.host", "127.0.0.1:" + port);
    System.setProperty("byname.numThread", "8");
    var serverByName = new XRestServer("byname", s -> s.get("/", req -> "up"));
    try (var restByName = newRest("http://127.0.0.1:" + port)) {
      assertEquals("up", restByName.get("/").getBody());
      // After close, the same call must throw.
      serverByName.close();
      assertThrows(RuntimeException.class, () -> restByName.get("/"));
    } finally {
      System.clearProperty("byname.host");
      System.clearProperty("byname.numThread");
    }
  }

  @Test
  void handlersForEachMethodAndPath() throws Exception {
    assertEquals(200, rest.get("/info").getCode());
    assertEquals(200, rest.get("/info/").getCode());
    assertEquals("{}", rest.post("/info", new XObj()).getBody());
    assertEquals("put", rest.put("/method", new XObj()).getBody());
    assertEquals("delete", rest.delete("/method").getBody());
    try (var response = call("HEAD", "/method", null)) {
      assertEquals(200, response.code());
    }
    try (var response = call("OPTIONS", "/method", null)) {
      assertEquals("option", response.body().string());
    }
    assertEquals("api", rest.get("/api/v").getBody());
  }

  @Test
  void requestPartsAndBeforeFilterAttribute() {
    var result = rest.get(XRest.Param.builder().path("/info").query(newObj("a", "1"))
        .header(newObj("X-Test", "v")).build());
    var body = XObj.fromObject(result.getBody());
    assertEquals("/info", body.get("path"));
    assertEquals(host, body.get("origin"));
    assertEquals(newObj("a", "1"), body.get("query"));
    assertEquals("v", body.get("test"));
    assertEquals("u1", body.get("user"));
    var queryFlag = newObj("flag", "");
    queryFlag.put("a", "1");
    // A key with no value, such as flag here, is expected back as an empty string next to a=1.
    assertEquals(queryFlag, XObj.fromObject(rest.get("/info?flag&a=1").getBody()).get("query"));
    assertEquals("{\"n\":1}", rest.post("/info", newObj("n", 1)).getBody());
    // A body that is not JSON is expected to reach the handler as null, and String.valueOf turns
    // that into the text null.
    assertEquals("null", rest.post(XRest.Param.builder().path("/info").body("not json").build())
        .getBody());
  }

  @Test
  void resultTypesAndHeaders() {
    var result = rest.get("/null");
    assertEquals(200, result.getCode());
    // A null result is expected as 200 with an empty body, not the text null.
    assertEquals("", result.getBody());
    assertEquals("application/json", rest.get("/info").getHeader().get("Content-Type"));
    assertTrue(rest.get("/text").getHeader().get("Content-Type").toString()
        .startsWith("text/plain"));
    result = rest.get("/type");
    assertEquals("text/csv", result.getHeader().get("Content-Type"));
    assertEquals("e", result.getHeader().get("X-Extra"));
  }

  @Test
  void serveFileWithRange() throws Exception {
    try (var response = call("GET", "/file", null)) {
      assertEquals("bytes", response.header("Accept-Ranges"));
      assertEquals("16", response.header("Content-Length"));
      assertArrayEquals(XRestTest.BYTES_FILE, response.body().bytes());
    }
    // bytes=2-5 is inclusive, so offsets 2, 3, 4 and 5 give 2345 with status 206.
    try (var response = call("GET", "/file", "bytes=2-5")) {
      assertEquals(206, response.code());
      assertEquals("bytes 2-5/16", response.header("Content-Range"));
      assertEquals("2345", response.body().string());
    }
    try (var response = call("GET", "/file", "bytes=10-")) {
      assertEquals("abcdef", response.body().string());
    }
    // An end past the file is cut to the last offset, 15.
    try (var response = call("GET", "/file", "bytes=10-99")) {
      assertEquals("bytes 10-15/16", response.header("Content-Range"));
      assertEquals("abcdef", response.body().string());
    }
    // A suffix range takes the last 4 bytes: 16 - 4 = 12, so offsets 12 to 15 give cdef.
    try (var response = call("GET", "/file", "bytes=-4")) {
      assertEquals("bytes 12-15/16", response.header("Content-Range"));
      assertEquals("cdef", response.body().string());
    }
    // 3221225472 is 3L << 30, where start() wrote big. It exceeds Integer.MAX_VALUE, so this
    // passes only if the range is handled as a long.
    try (var response = call("GET", "/big", "bytes=3221225472-3221225474")) {
      assertEquals("big", response.body().string());
    }
    // A start equal to the length, 16, lies past the last offset, 15, so 416 is expected.
    try (var response = call("GET", "/file", "bytes=16-")) {
      assertEquals(416, response.code());
    }
    assertEquals(404, rest.get("/missing").getCode());
  }

  @Test
  void storeUploadUnderBaseName() throws Exception {
    // The part's file name ../x.txt is expected to be cut to x.txt, so the file lands inside store
    // and not beside it.
    var body = new MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", "../x.txt", RequestBody.create("x".getBytes()))
        .build();
    var request = new Request.Builder().url(host + "/upload").post(body).build();
    try (var response = client.newCall(request).execute()) {
      assertEquals("[x.txt]", response.body().string());
    }
    assertEquals("x", Files.readString(pathTemp.resolve("store/x.txt")));
  }

  @Test
  void haltCheckNotNullAndError() {
    var result = rest.get("/guarded");
    assertEquals(401, result.getCode());
    assertEquals("no entry", result.getBody());
    result = rest.post("/check", newObj("name", "n"));
    assertEquals(400, result.getCode());
    assertTrue(result.getBody().contains("id"));
    assertEquals(200, rest.post("/check", newObj("id", 1)).getCode());
    result = rest.get("/throw");
    assertEquals(500, result.getCode());
    assertTrue(result.getBody().contains("IllegalStateException: broken"));
  }

  @Test
  void beforeFilterOnItsPathOnly() {
    assertEquals("root", rest.get("/").getBody());
    assertEquals("null", rest.get("/user").getBody());
  }

  @Test
  void corsAndOptions() throws Exception {
    assertEquals("*", rest.get("/text").getHeader().get("Access-Control-Allow-Origin"));
    assertEquals("*", rest.get("/guarded").getHeader().get("Access-Control-Allow-Origin"));
    // OPTIONS on a path with no route is still expected to answer 200 with an empty body and the
    // CORS header.
    try (var response = call("OPTIONS", "/nowhere/deep", null)) {
      assertEquals(200, response.code());
      assertEquals("", response.body().string());
      assertEquals("*", response.header("Access-Control-Allow-Origin"));
    }
  }

  @Test
  void staticFilesAndProfiler() {
    assertEquals("static hello\n", rest.get("/hello.txt").getBody());
    assertEquals("plain", rest.get("/text").getBody());
  }
}
