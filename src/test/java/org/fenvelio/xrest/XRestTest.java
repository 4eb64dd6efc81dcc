package org.fenvelio.xrest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.fenvelio.xcommon.application.XApp;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.function.XConsumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XRestTest {
  static XRestServer server;
  static XRest rest;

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

  @BeforeAll
  static void start() throws Exception {
    var port = getPortFree();
    server = startServer(port, s -> {
      s.get("/echo", req -> {
        var result = new XObj();
        result.put("query", req.getQuery());
        result.put("test", req.getHeader().get("X-Test"));
        result.put("source", req.getHeader().get("X-Source"));
        return result;
      });
    });
    rest = newRest("http://127.0.0.1:" + port);
  }

  @AfterAll
  static void stop() {
    rest.close();
    server.close();
  }

  @Test
  void getWithPathQueryAndHeader() {
    var query = new XObj();
    query.put("a", "1");
    query.put("b", "x");
    var header = new XObj();
    header.put("X-Test", "v");
    var result = rest.get(XRest.Param.builder().path("echo").query(query).header(header).build());
    assertEquals(rest.getHost(), result.getHost());
    assertEquals(200, result.getCode());
    assertEquals("OK", result.getMessage());
    assertEquals("application/json", result.getHeader().get("Content-Type"));
    var body = XObj.fromObject(result.getBody());
    assertEquals(query, body.get("query"));
    assertEquals("v", body.get("test"));
    assertEquals(XApp.getName(), body.get("source"));
  }
}
