/*
 * Wraps a Spark Service as an HTTP server that reads its settings from an XConfig and starts as
 * soon as it is constructed. The settings are the host as ip:port, a thread count, an optional
 * static directory and an optional profiler. The route methods, such as get, post and before,
 * normalize each path and register it twice, with and without a trailing slash, through match.
 * Each matched request becomes a Request snapshot of its headers, query, attributes, multipart
 * parts and body, plus a Response that collects outgoing headers. buildResult then runs the
 * handler, picks a Content-Type and turns uncaught errors into a 500 halt. Response.serve streams
 * a file and handles a single byte range.
 */
package org.fenvelio.xrest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import lombok.NonNull;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.cls.XCls;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.exception.XEx;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.format.XJson;
import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.function.XConsumer2;
import org.fenvelio.xcommon.function.XFunction;
import org.fenvelio.xcommon.function.XFunction2;
import org.fenvelio.xcommon.log.XLog;
import org.fenvelio.xcommon.profile.XProfile;
import org.fenvelio.xcommon.profile.XProfileObj;
import org.fenvelio.xcommon.profile.XProfileTimer;
import org.fenvelio.xcommon.sequence.XSeq;
import org.fenvelio.xcommon.string.XStr;

import spark.HaltException;
import spark.Route;
import spark.Service;

public final class XRestServer extends XObject {
  String name;
  String host;
  Integer numThread;
  String pathStatic;
  Boolean isProfiler;

  /**
   * Created in init and stopped by close. objProfiler stays null unless isProfiler is true, and
   * buildResult checks that flag before asking it for a timer.
   */
  transient Service service;
  transient XProfileObj objProfiler;

  /**
   * Instantiates a new x rest server.
   *
   * @param config the config
   */
  public XRestServer(@NonNull XConfig config) {
    init(config, null);
  }

  /**
   * Instantiates a new x rest server.
   *
   * @param config the config
   * @param buildHandler the build handler
   */
  public XRestServer(@NonNull XConfig config, @NonNull XConsumer<XRestServer> buildHandler) {
    // The constructor runs init, so the server is already listening when it returns. buildHandler
    // registers routes during startup, after the CORS filters and before the catch-all OPTIONS
    // routes.
    init(config, buildHandler);
  }

  /**
   * Instantiates a new x rest server.
   *
   * @param name the name
   */
  public XRestServer(@NonNull String name) {
    init(name, null);
  }

  /**
   * Instantiates a new x rest server.
   *
   * @param name the name
   * @param buildHandler the build handler
   */
  public XRestServer(@NonNull String name, @NonNull XConsumer<XRestServer> buildHandler) {
    init(name, buildHandler);
  }

  /**
   * Configures and starts the service from the config with the given name.
   *
   * @param name the name
   * @param buildHandler the build handler
   */
  void init(@NonNull String name, XConsumer<XRestServer> buildHandler) {
    // Loads the config by name, then uses the XConfig overload.
    init(new XConfig(name), buildHandler);
  }

  /**
   * Configures and starts the service.
   *
   * @param config the config
   * @param buildHandler the build handler
   */
  void init(@NonNull XConfig config, XConsumer<XRestServer> buildHandler) {
    this.name = config.getName();
    // host and numThread have no fallback here, while pathStatic falls back to null and isProfiler
    // to false.
    host = config.getStr("host");
    numThread = config.getInt("numThread");
    pathStatic = config.getStr("pathStatic", null);
    isProfiler = config.getBool("isProfiler", false);
    if (isProfiler) {
      objProfiler = XProfile.createObj(name);
    }
    service = Service.ignite();
    String[] arrPartHost = host.split(":");
    String ip = arrPartHost[0];
    Integer port = XCls.toInt(arrPartHost[1]);
    XLog.info(String.format("Service starting at %s", host));
    service.ipAddress(ip);
    service.port(port);
    // numThread is the maximum size of Spark's worker pool.
    service.threadPool(numThread);
    if (pathStatic != null) {
      // Static files come from the classpath location pathStatic and are sent with an expiry of
      // Integer.MAX_VALUE seconds.
      Service.StaticFiles dirStatic = service.staticFiles;
      dirStatic.location(pathStatic);
      dirStatic.expireTime(Integer.MAX_VALUE);
    }
    // CORS headers for every path, and an empty OPTIONS answer for every path that no option()
    // handler answers: Spark answers with the first route that matches.
    all(p -> {
      service.before(p, (req, resp) -> {
        resp.header("Access-Control-Allow-Origin", "*");
        resp.header("Access-Control-Allow-Headers", "Content-Type, Authorization, Range");
        resp.header("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE");
        resp.header("Connection", "keep-alive");
      });
    });
    if (buildHandler != null) {
      buildHandler.accept(this);
    }
    all(p -> {
      service.options(p, (req, resp) -> {
        return "";
      });
    });
    // Blocks until the embedded server has started, so construction does not finish before the
    // port is bound.
    service.awaitInitialization();
    XLog.info(String.format("Service started successfully at %s", host));
  }

  /**
   * Process path.
   *
   * @param path the path
   * @return the string
   */
  static String processPath(String path) {
    // Null or empty becomes the empty string, which match registers as "" and "/". Every other
    // path goes through XFile.normpath.
    if (XStr.isEmpty(path)) {
      return "";
    }
    return XFile.normpath(path);
  }

  /**
   * Builds the response.
   *
   * @param req the req
   * @param resp the resp
   * @return the response
   */
  Response buildResponse(@NonNull spark.Request req, @NonNull spark.Response resp) {
    // Each call gets a fresh, empty header map for the handler to fill. buildResult copies that
    // map onto the Spark response.
    return Response.builder().service(service).req(req).resp(resp).header(new XObj()).build();
  }

  /**
   * Builds the request.
   *
   * @param req the req
   * @return the request
   */
  Request buildRequest(@NonNull spark.Request req) {
    Request.RequestBuilder builder = Request.builder().req(req).path(req.pathInfo())
        .origin(req.scheme() + "://" + req.host());
    XObj header = new XObj();
    builder.header(header);
    // Each section has its own try. If one read fails, only its own map stays empty, or body or
    // parts stay unset, and the other sections are still filled.
    try {
      req.headers().forEach(key -> {
        String value = req.headers(key);
        header.put(key, value);
      });
    } catch (Throwable ex) {
    }
    XObj query = new XObj();
    builder.query(query);
    try {
      // Example: a=1&b&c=x%20y&d=p=q gives a=1, b empty, c="x y" and d="p=q", because the split
      // keeps any further '=' in the value. Empty pieces from && are skipped. A request with no
      // query string fails here and leaves query empty.
      XSeq.forEach(req.queryString().split("&"), part -> {
        if (!part.isEmpty()) {
          String[] arrKeyValue = part.split("=", 2);
          query.put(URLDecoder.decode(arrKeyValue[0], StandardCharsets.UTF_8),
              arrKeyValue.length == 2 ? URLDecoder.decode(arrKeyValue[1], StandardCharsets.UTF_8)
                  : "");
        }
      });
    } catch (Throwable ex) {
    }
    XObj attribute = new XObj();
    builder.attribute(attribute);
    try {
      // Attributes are copied on every build. A value stored with setAttribute in a before filter
      // therefore shows up in the Request the route handler receives.
      req.attributes().forEach(key -> {
        Object value = req.attribute(key);
        attribute.put(key, value);
      });
    } catch (Throwable ex) {
    }
    try {
      // Jetty parses multipart bodies only after this attribute is set, so it must come before
      // getParts. On a non-multipart request getParts throws and collPart stays null, which store
      // treats as no uploads.
      req.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement("/temp"));
      Collection<Part> parts = req.raw().getParts();
      if (parts != null) {
        builder.collPart(parts);
      }
    } catch (Throwable ex) {
    }
    try {
      // If XObj.fromObject cannot convert the body, body stays null.
      builder.body(XObj.fromObject(req.body()));
    } catch (Throwable ex) {
    }
    return builder.build();
  }

  /**
   * Builds the result.
   *
   * @param req the req
   * @param resp the resp
   * @param processReq the process req
   * @param processReqResp the process req resp
   * @return the object
   */
  Object buildResult(@NonNull spark.Request req, @NonNull spark.Response resp,
      XFunction<Request, Object> processReq, XFunction2<Request, Response, Object> processReqResp) {
    Response response = buildResponse(req, resp);
    Request request = buildRequest(req);
    String nameMetric = String.format("%s:%s", req.requestMethod(), req.matchedPath()).toLowerCase()
        .replace("*", "").replace("-", "_").replace("/", ":");
    // A null resource is allowed in try-with-resources and is skipped on close, so no timer runs
    // when profiling is off. Otherwise the timer covers the handler call and stops when the block
    // exits.
    try (XProfileTimer timer = isProfiler ? objProfiler.getTimer(nameMetric) : null) {
      Object result = null;
      // If both handler shapes were set, the second result would replace the first; the registrar
      // methods set only one of them.
      if (processReq != null) {
        result = processReq.apply(request);
      }
      if (processReqResp != null) {
        result = processReqResp.apply(request, response);
      }
      // null becomes an empty body. A HttpServletResponse, such as the one Response.serve returns,
      // means the handler has already written the body, so it is passed back unchanged.
      if (result == null) {
        return "";
      } else if (result instanceof HttpServletResponse) {
        return result;
      } else {
        String strResult = result.toString();
        // Headers from the handler's map are applied first, so a Content-Type placed there takes
        // priority over the detection below.
        XObj header = response.getHeader();
        header.entrySet()
            .forEach(entry -> resp.header(entry.getKey().toString(), entry.getValue().toString()));
        String type = resp.raw().getHeader("Content-Type");
        if (type != null) {
          return strResult;
        }
        // Example: {"a":1} parses as an XObj and is sent as application/json. "ok" makes the parse
        // throw, so it falls through to text/plain.
        try {
          XJson.fromStr(strResult, XObj.class);
          resp.header("Content-Type", "application/json");
          return strResult;
        } catch (RuntimeException ignore) {
        }
        resp.header("Content-Type", "text/plain");
        return strResult;
      }
    } catch (HaltException ex) {
      throw ex;
    } catch (Throwable ex) {
      XLog.error(ex);
      throw halt(XRestStatus.INTERNAL_SERVER_ERROR, XEx.getStackTrace(ex));
    }
  }

  /**
   * Check not null.
   *
   * @param obj the obj
   * @param arrKey the arr key
   * @return the object
   */
  public Object checkNotNull(@NonNull Object obj, @NonNull String... arrKey) {
    try {
      // Returns what XEx.checkFieldNotNull returns. Any failure of that check becomes a 400 halt
      // carrying the failure's message.
      return XEx.checkFieldNotNull(obj, arrKey);
    } catch (Throwable e) {
      throw halt(XRestStatus.BAD_REQUEST, e.getMessage());
    }
  }

  /**
   * Halt.
   *
   * @param codeStatus the code status
   * @return the runtime exception
   */
  public RuntimeException halt(@NonNull Integer codeStatus) {
    return halt(codeStatus, "");
  }

  /**
   * Halt.
   *
   * @param codeStatus the code status
   * @param body the body
   * @return the runtime exception
   */
  public RuntimeException halt(@NonNull Integer codeStatus, @NonNull Object body) {
    String bodyStr = body.toString();
    // Spark's halt throws HaltException, which ends the request with this status and body. The
    // returned exception exists so callers can write throw halt(...) and the compiler treats that
    // branch as finished.
    service.halt(codeStatus, bodyStr);
    return new RuntimeException("halt " + codeStatus + ": " + bodyStr);
  }

  /**
   * Match.
   *
   * @param path the path
   * @param func the func
   */
  public void match(String path, @NonNull XConsumer<String> func) {
    path = processPath(path);
    // Example: /api/users registers both /api/users and /api/users/, so both spellings reach the
    // same handler.
    XSeq.newArrayList(path, path + "/").forEach(func::accept);
  }

  /**
   * All.
   *
   * @param func the func
   */
  public void all(@NonNull XConsumer<String> func) {
    all("", func);
  }

  /**
   * All.
   *
   * @param path the path
   * @param func the func
   */
  public void all(@NonNull String path, @NonNull XConsumer<String> func) {
    XSeq.newArrayList("", "/*").forEach(p -> func.accept(path + p));
  }

  /**
   * Path.
   *
   * @param path the path
   * @param func the func
   */
  public void path(@NonNull String path, @NonNull Runnable func) {
    match(path, p -> {
      // The group is registered once per spelling. func therefore runs twice, and every route it
      // adds exists under both prefixes.
      service.path(p, func::run);
    });
  }

  /**
   * Before.
   *
   * @param func the func
   */
  public void before(@NonNull XConsumer<Request> func) {
    before("", func);
  }

  /**
   * Before.
   *
   * @param path the path
   * @param func the func
   */
  public void before(@NonNull String path, @NonNull XConsumer<Request> func) {
    match(path, p -> {
      // The filter receives a freshly built Request. A HaltException is raised again through halt
      // with the same status and body; any other error is wrapped in a RuntimeException.
      service.before(p, (req, resp) -> {
        try {
          func.accept(buildRequest(req));
        } catch (HaltException e) {
          halt(e.statusCode(), e.body());
        } catch (Throwable e) {
          throw new RuntimeException(e);
        }
      });
    });
  }

  /**
   * Request.
   *
   * @param param the param
   */
  void request(@NonNull RequestParam param) {
    // param.getMethod() is a Spark registration method such as service::get. The no-path overloads
    // leave path null, which processPath turns into "", so those handlers answer "" and "/". Every
    // route registered here runs through buildResult.
    match(param.getPath(), p -> {
      param.getMethod()
          .accept(p,
              (req, resp) -> buildResult(req, resp, param.getProcessReq(),
                  param.getProcessReqResp()));
    });
  }

  /**
   * Head.
   *
   * @param processReq the process req
   */
  public void head(@NonNull XFunction<Request, Object> processReq) {
    // HEAD, OPTIONS, GET, POST, PUT and DELETE each have four overloads built the same way: with
    // or without a path, and with a handler taking either the Request alone or the Request and the
    // Response.
    request(RequestParam.builder().method(service::head).processReq(processReq).build());
  }

  /**
   * Head.
   *
   * @param path the path
   * @param processReq the process req
   */
  public void head(@NonNull String path, @NonNull XFunction<Request, Object> processReq) {
    request(
        RequestParam.builder().method(service::head).path(path).processReq(processReq).build());
  }

  /**
   * Head.
   *
   * @param processReqResp the process req resp
   */
  public void head(@NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(
        RequestParam.builder().method(service::head).processReqResp(processReqResp).build());
  }

  /**
   * Head.
   *
   * @param path the path
   * @param processReqResp the process req resp
   */
  public void head(@NonNull String path,
      @NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(
        RequestParam.builder().method(service::head).path(path).processReqResp(processReqResp)
            .build());
  }

  /**
   * Option.
   *
   * @param processReq the process req
   */
  public void option(@NonNull XFunction<Request, Object> processReq) {
    // Option routes added from buildHandler are registered ahead of init's catch-all OPTIONS
    // routes. Option routes added after construction come behind them.
    request(RequestParam.builder().method(service::options).processReq(processReq).build());
  }

  /**
   * Option.
   *
   * @param path the path
   * @param processReq the process req
   */
  public void option(@NonNull String path, @NonNull XFunction<Request, Object> processReq) {
    request(
        RequestParam.builder().method(service::options).path(path).processReq(processReq).build());
  }

  /**
   * Option.
   *
   * @param processReqResp the process req resp
   */
  public void option(@NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(
        RequestParam.builder().method(service::options).processReqResp(processReqResp).build());
  }

  /**
   * Option.
   *
   * @param path the path
   * @param processReqResp the process req resp
   */
  public void option(@NonNull String path,
      @NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(
        RequestParam.builder().method(service::options).path(path).processReqResp(processReqResp)
            .build());
  }

  /**
   * Registers a GET handler.
   *
   * @param processReq the process req
   */
  public void get(@NonNull XFunction<Request, Object> processReq) {
    request(RequestParam.builder().method(service::get).processReq(processReq).build());
  }

  /**
   * Registers a GET handler.
   *
   * @param path the path
   * @param processReq the process req
   */
  public void get(@NonNull String path, @NonNull XFunction<Request, Object> processReq) {
    request(RequestParam.builder().method(service::get).path(path).processReq(processReq).build());
  }

  /**
   * Registers a GET handler.
   *
   * @param processReqResp the process req resp
   */
  public void get(@NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(RequestParam.builder().method(service::get).processReqResp(processReqResp).build());
  }

  /**
   * Registers a GET handler.
   *
   * @param path the path
   * @param processReqResp the process req resp
   */
  public void get(@NonNull String path,
      @NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(
        RequestParam.builder().method(service::get).path(path).processReqResp(processReqResp)
            .build());
  }

  /**
   * Post.
   *
   * @param processReq the process req
   */
  public void post(@NonNull XFunction<Request, Object> processReq) {
    request(RequestParam.builder().method(service::post).processReq(processReq).build());
  }

  /**
   * Post.
   *
   * @param path the path
   * @param processReq the process req
   */
  public void post(@NonNull String path, @NonNull XFunction<Request, Object> processReq) {
    request(RequestParam.builder().method(service::post).path(path).processReq(processReq).build());
  }

  /**
   * Post.
   *
   * @param processReqResp the process req resp
   */
  public void post(@NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(RequestParam.builder().method(service::post).processReqResp(processReqResp).build());
  }

  /**
   * Post.
   *
   * @param path the path
   * @param processReqResp the process req resp
   */
  public void post(@NonNull String path,
      @NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(
        RequestParam.builder().method(service::post).path(path).processReqResp(processReqResp)
            .build());
  }

  /**
   * Put.
   *
   * @param processReq the process req
   */
  public void put(@NonNull XFunction<Request, Object> processReq) {
    request(RequestParam.builder().method(service::put).processReq(processReq).build());
  }

  /**
   * Put.
   *
   * @param path the path
   * @param processReq the process req
   */
  public void put(@NonNull String path, @NonNull XFunction<Request, Object> processReq) {
    request(RequestParam.builder().method(service::put).path(path).processReq(processReq).build());
  }

  /**
   * Put.
   *
   * @param processReqResp the process req resp
   */
  public void put(@NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(RequestParam.builder().method(service::put).processReqResp(processReqResp).build());
  }

  /**
   * Put.
   *
   * @param path the path
   * @param processReqResp the process req resp
   */
  public void put(@NonNull String path,
      @NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(
        RequestParam.builder().method(service::put).path(path).processReqResp(processReqResp)
            .build());
  }

  /**
   * Delete.
   *
   * @param processReq the process req
   */
  public void delete(@NonNull XFunction<Request, Object> processReq) {
    request(RequestParam.builder().method(service::delete).processReq(processReq).build());
  }

  /**
   * Delete.
   *
   * @param path the path
   * @param processReq the process req
   */
  public void delete(@NonNull String path, @NonNull XFunction<Request, Object> processReq) {
    request(RequestParam.builder().method(service::delete).path(path).processReq(processReq)
        .build());
  }

  /**
   * Delete.
   *
   * @param processReqResp the process req resp
   */
  public void delete(@NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(RequestParam.builder().method(service::delete).processReqResp(processReqResp).build());
  }

  /**
   * Delete.
   *
   * @param path the path
   * @param processReqResp the process req resp
   */
  public void delete(@NonNull String path,
      @NonNull XFunction2<Request, Response, Object> processReqResp) {
    request(
        RequestParam.builder().method(service::delete).path(path).processReqResp(processReqResp)
            .build());
  }

  public void close() {
    // stop starts the shutdown, and awaitStop blocks until the service has fully stopped.
    service.stop();
    service.awaitStop();
  }

  /**
   * Holds the Spark registration method plus one of the two handler shapes, which request() turns
   * into routes.
   */
  static class RequestParam {
    /**
     * A Spark registration method, for example service::post. path may be null.
     */
    @NonNull
    transient XConsumer2<String, Route> method;
    String path;
    transient XFunction<Request, Object> processReq;
    transient XFunction2<Request, Response, Object> processReqResp;

    RequestParam(@NonNull XConsumer2<String, Route> method, String path,
        XFunction<Request, Object> processReq, XFunction2<Request, Response, Object> processReqResp) {
      this.method = method;
      this.path = path;
      this.processReq = processReq;
      this.processReqResp = processReqResp;
    }

    public static RequestParamBuilder builder() {
      return new RequestParamBuilder();
    }

    /**
     * Used by the route methods; any field left unset stays null in the built RequestParam.
     */
    public static class RequestParamBuilder {
      private XConsumer2<String, Route> method;
      private String path;
      private XFunction<Request, Object> processReq;
      private XFunction2<Request, Response, Object> processReqResp;

      RequestParamBuilder() {
      }

      public RequestParamBuilder method(@NonNull XConsumer2<String, Route> method) {
        this.method = method;
        return this;
      }

      public RequestParamBuilder path(String path) {
        this.path = path;
        return this;
      }

      public RequestParamBuilder processReq(XFunction<Request, Object> processReq) {
        this.processReq = processReq;
        return this;
      }

      public RequestParamBuilder processReqResp(
          XFunction2<Request, Response, Object> processReqResp) {
        this.processReqResp = processReqResp;
        return this;
      }

      public RequestParam build() {
        return new RequestParam(method, path, processReq, processReqResp);
      }

      @Override
      public String toString() {
        return "XRestServer.RequestParam.RequestParamBuilder(method=" + method + ", path=" + path
            + ", processReq=" + processReq + ", processReqResp=" + processReqResp + ")";
      }
    }

    @NonNull
    public XConsumer2<String, Route> getMethod() {
      return this.method;
    }

    public String getPath() {
      return this.path;
    }

    public XFunction<Request, Object> getProcessReq() {
      return this.processReq;
    }

    public XFunction2<Request, Response, Object> getProcessReqResp() {
      return this.processReqResp;
    }
  }

  /**
   * A per-request handle passed to handlers. header collects outgoing headers that buildResult
   * applies, and serve writes a file directly to the raw servlet response.
   */
  public static final class Response {
    @NonNull
    transient Service service;
    @NonNull
    transient spark.Request req;
    @NonNull
    transient spark.Response resp;
    XObj header;

    /**
     * Without a Range header the whole file is sent with its length; with one, a single range is
     * answered with 206 and Content-Range. A missing file halts with 404 and an unsatisfiable
     * range with 416; other failures are wrapped in RuntimeException. Returns the raw response so
     * buildResult passes it back unchanged.
     */
    public HttpServletResponse serve(@NonNull String pathFile) {
      try {
        if (!XFile.isfile(pathFile)) {
          service.halt(HttpServletResponse.SC_NOT_FOUND, "No file: " + pathFile);
        }
        String range = req.headers("Range");
        File file = new File(pathFile);
        long total = file.length();
        resp.header("Accept-Ranges", "bytes");
        resp.header("Content-Type", XFile.mime(pathFile));
        HttpServletResponse raw = resp.raw();
        if (XStr.isEmpty(range)) {
          // 全部文件
          resp.header("Content-Length", XCls.toStr(total));
          XFile.cp(pathFile, raw.getOutputStream());
        } else {
          // 部分文件
          String[] arrPartRange = range.split("=")[1].split("-");
          if (arrPartRange[0].isEmpty()) {
            // "bytes=-N": the last N bytes
            arrPartRange = new String[] {
                XCls.toStr(Math.max(total - XCls.toLong(arrPartRange[1]), 0)),
                XCls.toStr(total - 1)};
          }
          // Example: bytes=-500 on 5000 bytes becomes 4500-4999, and bytes=-6000 becomes 0-4999
          // because max keeps start at least 0. start and end are inclusive offsets.
          long start = XCls.toLong(arrPartRange[0]);
          long end = -1;
          if (arrPartRange.length == 2) {
            // 指定结束位置
            try {
              end = XCls.toLong(arrPartRange[1]);
            } catch (Throwable ex) {
              service.halt(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE,
                  "Get end fail: " + ex);
            }
            if (end >= total) {
              end = total - 1;
            }
          } else {
            // 未指定结束位置
            end = start + 1024 * 1024 - 1;
            if (end >= total) {
              end = total - 1;
            }
          }
          // Both checks halt with 416 before any header or byte of the body is written.
          if (start > end) {
            service.halt(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE,
                String.format("Start > end: %s > %s", start, end));
          }
          if (start >= total) {
            service.halt(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE,
                String.format("Start >= total: %s > %s", start, total));
          }
          // Example: bytes=100-199 on 5000 bytes gives length 100 and Content-Range bytes
          // 100-199/5000.
          long length = end - start + 1;
          resp.status(HttpServletResponse.SC_PARTIAL_CONTENT);
          resp.header("Content-Range", String.format("bytes %s-%s/%s", start, end, total));
          resp.header("Content-Length", XCls.toStr(length));
          // The FileInputStream uses the same file descriptor, and so the same position that seek
          // set, so reading starts at start.
          try (RandomAccessFile fileSlice = new RandomAccessFile(file, "r")) {
            fileSlice.seek(start);
            try (InputStream streamInput =
                new BufferedInputStream(new FileInputStream(fileSlice.getFD()));
                OutputStream streamOutput =
                    new BufferedOutputStream(raw.getOutputStream());) {
              int b = -1;
              long count = 0;
              // Copies one byte at a time and stops after length bytes or at end of file,
              // whichever comes first.
              while ((b = streamInput.read()) > -1) {
                streamOutput.write(b);
                if (++count == length) {
                  break;
                }
              }
              streamOutput.flush();
            }
          }
        }
        return raw;
      } catch (HaltException ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new RuntimeException(ex);
      }
    }

    Response(@NonNull Service service, @NonNull spark.Request req, @NonNull spark.Response resp,
        XObj header) {
      this.service = service;
      this.req = req;
      this.resp = resp;
      this.header = header;
    }

    static ResponseBuilder builder() {
      return new ResponseBuilder();
    }

    static class ResponseBuilder {
      private Service service;
      private spark.Request req;
      private spark.Response resp;
      private XObj header;

      ResponseBuilder service(@NonNull Service service) {
        this.service = service;
        return this;
      }

      ResponseBuilder req(@NonNull spark.Request req) {
        this.req = req;
        return this;
      }

      ResponseBuilder resp(@NonNull spark.Response resp) {
        this.resp = resp;
        return this;
      }

      ResponseBuilder header(XObj header) {
        this.header = header;
        return this;
      }

      Response build() {
        return new Response(service, req, resp, header);
      }

      @Override
      public String toString() {
        return "XRestServer.Response.ResponseBuilder(service=" + service + ", req=" + req
            + ", resp=" + resp + ", header=" + header + ")";
      }
    }

    @NonNull
    Service getService() {
      return this.service;
    }

    @NonNull
    spark.Request getReq() {
      return this.req;
    }

    @NonNull
    spark.Response getResp() {
      return this.resp;
    }

    public XObj getHeader() {
      return this.header;
    }
  }

  /**
   * Built fresh by buildRequest for every filter and route call. There query, header and attribute
   * are always set, while body and collPart can be null.
   */
  public static final class Request {
    @NonNull
    transient spark.Request req;
    @NonNull
    String origin;
    @NonNull
    String path;
    XObj query;
    XObj header;
    XObj body;
    XObj attribute;
    transient Collection<Part> collPart;

    /**
     * Writes to both the local map and the Spark request, so the value outlives this snapshot and
     * is copied into the Request built for later filters and the route.
     */
    public void setAttribute(@NonNull String key, Object value) {
      attribute.put(key, value);
      req.attribute(key, value);
    }

    /**
     * Saves each uploaded file under pathDir using only the last segment of its submitted name,
     * and returns the saved names in part order. Parts without a file name, such as plain form
     * fields, are skipped, as are names that reduce to empty, "." or "..". The first failure stops
     * the loop with a RuntimeException, and files saved before it remain.
     */
    public List<String> store(@NonNull String pathDir) {
      if (collPart == null) {
        return new ArrayList<>();
      }
      List<String> lsNameFile = new ArrayList<>(collPart.size());
      XFile.mkdir(pathDir);
      collPart.forEach(part -> {
        try {
          String nameFile = part.getSubmittedFileName();
          if (nameFile == null) {
            return;
          }
          nameFile = baseName(nameFile);
          if (nameFile.isEmpty() || nameFile.equals(".") || nameFile.equals("..")) {
            return;
          }
          String pathFile = XStr.join("/", pathDir, nameFile);
          XFile.cp(part.getInputStream(), pathFile);
          lsNameFile.add(nameFile);
        } catch (Throwable ex) {
          throw new RuntimeException(ex);
        }
      });
      return lsNameFile;
    }

    private static String baseName(String nameFile) {
      int index = Math.max(nameFile.lastIndexOf('/'), nameFile.lastIndexOf('\\'));
      return nameFile.substring(index + 1);
    }

    Request(@NonNull spark.Request req, @NonNull String origin, @NonNull String path, XObj query,
        XObj header, XObj body, XObj attribute, Collection<Part> collPart) {
      this.req = req;
      this.origin = origin;
      this.path = path;
      this.query = query;
      this.header = header;
      this.body = body;
      this.attribute = attribute;
      this.collPart = collPart;
    }

    static RequestBuilder builder() {
      return new RequestBuilder();
    }

    static class RequestBuilder {
      private spark.Request req;
      private String origin;
      private String path;
      private XObj query;
      private XObj header;
      private XObj body;
      private XObj attribute;
      private Collection<Part> collPart;

      RequestBuilder req(@NonNull spark.Request req) {
        this.req = req;
        return this;
      }

      RequestBuilder origin(@NonNull String origin) {
        this.origin = origin;
        return this;
      }

      RequestBuilder path(@NonNull String path) {
        this.path = path;
        return this;
      }

      RequestBuilder query(XObj query) {
        this.query = query;
        return this;
      }

      RequestBuilder header(XObj header) {
        this.header = header;
        return this;
      }

      RequestBuilder body(XObj body) {
        this.body = body;
        return this;
      }

      RequestBuilder attribute(XObj attribute) {
        this.attribute = attribute;
        return this;
      }

      RequestBuilder collPart(Collection<Part> collPart) {
        this.collPart = collPart;
        return this;
      }

      Request build() {
        return new Request(req, origin, path, query, header, body, attribute, collPart);
      }

      @Override
      public String toString() {
        return "XRestServer.Request.RequestBuilder(req=" + req + ", origin=" + origin + ", path="
            + path + ", query=" + query + ", header=" + header + ", body=" + body + ", attribute="
            + attribute + ", collPart=" + collPart + ")";
      }
    }

    @NonNull
    spark.Request getReq() {
      return this.req;
    }

    @NonNull
    public String getOrigin() {
      return this.origin;
    }

    @NonNull
    public String getPath() {
      return this.path;
    }

    public XObj getQuery() {
      return this.query;
    }

    public XObj getHeader() {
      return this.header;
    }

    public XObj getBody() {
      return this.body;
    }

    public XObj getAttribute() {
      return this.attribute;
    }

    Collection<Part> getCollPart() {
      return this.collPart;
    }
  }

  public String getName() {
    return this.name;
  }

  public String getHost() {
    return this.host;
  }

  public Integer getNumThread() {
    return this.numThread;
  }

  public String getPathStatic() {
    return this.pathStatic;
  }

  public Boolean getIsProfiler() {
    return this.isProfiler;
  }

  /**
   * Null whenever isProfiler is false.
   */
  XProfileObj getObjProfiler() {
    return this.objProfiler;
  }

}
