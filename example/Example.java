/*
 * One free loopback port, found first, is used both in the server's host setting and in the
 * client's base URL. The server is built with its routes before any call is made, and the finally
 * block closes it even when a call throws.
 */
import java.net.ServerSocket;

import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xrest.XRest;
import org.fenvelio.xrest.XRestServer;

/** Starts a server on 127.0.0.1 with a GET and a POST handler and calls both with XRest. */
public class Example {
  public static void main(String[] args) throws Exception {
    int port;
    // Port 0 lets the OS pick a free port, and the socket closes at once so that the server can
    // bind it.
    try (var socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    var server = new XRestServer(new XConfig().setName("example")
        .put("host", "127.0.0.1:" + port).put("numThread", 8), s -> {
          s.get("/hello", req -> "hello " + req.getQuery().get("name"));
          s.post("/echo", req -> req.getBody());
        });
    try (var rest = new XRest(new XConfig().setName("api").put("host", "http://127.0.0.1:" + port))) {
      var query = new XObj();
      query.put("name", "xrest");
      System.out.println("GET /hello: " + rest.get("/hello", query).getBody());
      var body = new XObj();
      body.put("n", 1);
      System.out.println("POST /echo: " + rest.post("/echo", body).getBody());
    } finally {
      server.close();
    }
  }
}
