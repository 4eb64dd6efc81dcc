/*
 * Sends GET, POST, PUT and DELETE calls through one OkHttp client to one or more configured hosts,
 * and returns status, message, headers and body as a Result. Each public verb method builds a
 * Param and wraps it in a RequestParam, with an optional callback that sets the HTTP method and
 * body. It then hands it to request, which adds headers and query, takes a host from the XBalance,
 * and retries on another host when an IOException message marks the host as down. An empty host
 * config switches to absolute-URL mode, which the shared instance from getInst uses. close
 * releases the balancer, the dispatcher threads and the pooled connections.
 */
package org.fenvelio.xrest;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Okio;

import org.fenvelio.xcommon.application.XApp;
import org.fenvelio.xcommon.balance.XBalance;
import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.cls.XCls;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.exception.XEx;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.function.XFunction;
import org.fenvelio.xcommon.sequence.XSeq;
import org.fenvelio.xcommon.string.XStr;
import org.fenvelio.xcommon.url.XUrl;

public final class XRest extends XObject implements AutoCloseable {

  /**
   * An IOException whose message starts with one of these prefixes counts as an unreachable host:
   * the host is put to sleep in the balancer and the call is retried instead of failing at once.
   */
  static final Set<String> SET_PREFIX_MSG_HOST_DOWN =
      XSeq.newHashSet("unexpected end of stream on", "Failed to connect to");
  private static final String nameInst = "xrest-inst";
  private static final AtomicReference<XRest> inst = new AtomicReference<XRest>();

  @Getter
  String name;
  @Getter
  String host;
  @Getter
  Long msTimeout;
  @Getter
  Integer sizePoolMax;
  @Getter(AccessLevel.PACKAGE)
  transient Boolean isNoHost;
  transient OkHttpClient client;
  transient XBalance<String> balance;

  /**
   * Uses the shared no-host setup, named nameInst with an empty host, so every call on it must
   * pass a full URL as its path.
   */
  public XRest() {
    init(new XConfig().setName(XRest.nameInst).put("host", ""));
  }

  public XRest(@NonNull String name) {
    init(new XConfig(name));
  }

  public XRest(@NonNull XConfig config) {
    init(config);
  }

  /**
   * All four timeouts share msTimeout, 10000 ms by default. OkHttp's own retry is off, so failover
   * is left to the loop in request. The pool keeps up to sizePoolMax idle connections for five
   * minutes.
   */
  void init(@NonNull XConfig config) {
    name = config.getName();
    host = config.getStr("host");
    msTimeout = config.getLong("msTimeout", 10 * 1000L);
    sizePoolMax = config.getInt("sizePoolMax", 5);
    isNoHost = host.equals("");
    client = new OkHttpClient.Builder()
        .connectTimeout(msTimeout, TimeUnit.MILLISECONDS)
        .writeTimeout(msTimeout, TimeUnit.MILLISECONDS)
        .readTimeout(msTimeout, TimeUnit.MILLISECONDS)
        .callTimeout(msTimeout, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .connectionPool(new ConnectionPool(sizePoolMax, 5 * 60 * 1000, TimeUnit.MILLISECONDS))
        .build();
    initBalance();
  }

  /**
   * In no-host mode the balancer holds a single empty string, so balance.get() yields "" and the
   * URL is the path alone.
   */
  void initBalance() {
    var lsHost = XCls.toLsStr(host);
    if (isNoHost) {
      lsHost = XSeq.newArrayList("");
    }
    balance = new XBalance<String>(lsHost);
  }

  Result request(@NonNull RequestParam param) {
    try {
      var builderRequest = new Request.Builder();
      // addHeader appends, so a caller header with the same name adds a second value rather than
      // replacing this one.
      builderRequest.addHeader("X-Source", XApp.getName());
      var paramClient = param.getParamClient();
      var header = paramClient.getHeader();
      if (!XObj.isEmpty(header)) {
        header.getMap().entrySet().forEach((entry) -> {
          var key = XCls.toStr(entry.getKey());
          var value = XCls.toStr(entry.getValue());
          builderRequest.addHeader(key, value);
        });
      }
      var query = paramClient.getQuery();
      // Keys and values are URL-encoded, so {a: 1, b: "x&y"} gives "a=1&b=x%26y". An empty query
      // adds no "?".
      var builderQuery = new StringJoiner("&");
      if (!XObj.isEmpty(query)) {
        query.getMap().entrySet().forEach((entry) -> {
          var key = XCls.toStr(entry.getKey());
          var value = XCls.toStr(entry.getValue());
          builderQuery.add(URLEncoder.encode(String.valueOf(key), StandardCharsets.UTF_8) + "="
              + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
        });
      }
      var strQuery = builderQuery.toString();
      if (!XStr.isEmpty(strQuery)) {
        strQuery = "?" + strQuery;
      }
      // The callback runs once, before the loop, so the method and body it sets are reused on
      // every retry; only the URL changes per attempt.
      var updateBuilder = param.getUpdateBuilder();
      if (updateBuilder != null) {
        updateBuilder.accept(builderRequest);
      }
      String host = null;
      // Retry with the next host while the balancer accepts putting a down host to sleep
      for (;;) {
        try {
          host = balance.get();
          var path = paramClient.getPath();
          if (isNoHost) {
            new XUrl(path);
          } else {
            if (path == null) {
              path = "/";
            }
            if (!path.startsWith("/")) {
              path = "/" + path;
            }
          }
          var url = String.format("%s%s%s", host, path, strQuery);
          builderRequest.url(url);
          var request = builderRequest.build();
          try (var response = client.newCall(request).execute()) {
            var builderResult = Result.builder();
            // No host came from the balancer here, so the reported host is the origin of the full
            // URL in the path.
            if (isNoHost) {
              host = XUrl.getOrigin(path);
            }
            builderResult.host(host);
            builderResult.code(response.code());
            builderResult.message(response.message());
            var headerResult = new XObj();
            builderResult.header(headerResult);
            var headerResponse = response.headers();
            headerResponse.names()
                .forEach((name) -> headerResult.put(name, headerResponse.get(name)));
            var body = response.body();
            var pathDownload = paramClient.getPathDownload();
            // With pathDownload, the parent directory is created and the body is streamed into the
            // file, leaving Result.body null; otherwise the whole body is read into a string.
            if (pathDownload != null) {
              XFile.mkdir(XFile.dirname(pathDownload));
              var file = new File(pathDownload);
              var source = body.source();
              try (var sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(source);
              }
            } else {
              builderResult.body(body.string());
            }
            return builderResult.build();
          }
        } catch (IOException e) {
          // Only a down-host message leads to a retry, and only while balance.sleep returns true;
          // any other IOException is rethrown at once.
          var msg = e.getMessage();
          var isHostDown = false;
          for (var prefix : SET_PREFIX_MSG_HOST_DOWN) {
            if (msg != null && msg.startsWith(prefix)) {
              isHostDown = true;
              if (!balance.sleep(host)) {
                throw e;
              }
              break;
            }
          }
          if (!isHostDown) {
            throw e;
          }
        }
      }
    } catch (Throwable e) {
      // Every failure reaches the caller wrapped in a RuntimeException, including IOExceptions
      // rethrown from the loop.
      throw new RuntimeException(e);
    }
  }

  /**
   * The body is turned into text with toString and sent with the application/json media type.
   */
  static RequestBody buildBodyReq(@NonNull Param param) {
    return RequestBody.create(param.getBody().toString(), MediaType.parse("application/json"));
  }

  public Result download(@NonNull Param param) {
    return request(RequestParam.builder().paramClient(param).build());
  }

  public Result get() {
    return get(Param.builder().build());
  }

  public Result get(@NonNull String path) {
    return get(Param.builder().path(path).build());
  }

  public Result get(@NonNull XObj query) {
    return get(Param.builder().query(query).build());
  }

  public Result get(@NonNull String path, @NonNull XObj query) {
    return get(Param.builder().path(path).query(query).build());
  }

  public Result get(@NonNull Param param) {
    return request(RequestParam.builder().paramClient(param).build());
  }

  /**
   * The JSON body is handed to func, such as builder::post or builder::put, which sets both the
   * method and the body on the request builder.
   */
  static void sendJson(@NonNull XFunction<RequestBody, Request.Builder> func,
      @NonNull Request.Builder builder, @NonNull Param param) {
    func.apply(buildBodyReq(param));
  }

  public Result post(@NonNull XObj body) {
    return post(Param.builder().body(body).build());
  }

  public Result post(@NonNull String path, @NonNull XObj body) {
    return post(Param.builder().path(path).body(body).build());
  }

  /**
   * Without pathUpload, a non-null body is required and is sent as JSON. With pathUpload, the file
   * is sent as the multipart form field "file" under its own name, and body is not used.
   */
  public Result post(@NonNull Param param) {
    var pathUpload = param.getPathUpload();
    if (pathUpload == null) {
      XEx.checkFieldNotNull(param, "body");
      return request(RequestParam.builder().paramClient(param).updateBuilder((builder) -> {
        XRest.sendJson(builder::post, builder, param);
      }).build());
    } else {
      var file = new File(pathUpload);
      // The multipart body is built once, outside the callback, and is reused by every retry.
      RequestBody body =
          new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file",
              file.getName(), RequestBody.create(file, MediaType.parse("multipart/form-data")))
              .build();
      return request(RequestParam.builder().paramClient(param)
          .updateBuilder((builder) -> builder.post(body)).build());
    }
  }

  public Result put(@NonNull XObj body) {
    return put(Param.builder().body(body).build());
  }

  public Result put(@NonNull String path, @NonNull XObj body) {
    return put(Param.builder().path(path).body(body).build());
  }

  /**
   * PUT always sends JSON and needs a non-null body; pathUpload is not consulted here.
   */
  public Result put(@NonNull Param param) {
    XEx.checkFieldNotNull(param, "body");
    return request(
        RequestParam.builder().paramClient(param).updateBuilder((builder) -> {
          XRest.sendJson(builder::put, builder, param);
        }).build());
  }

  public Result delete() {
    return delete(Param.builder().build());
  }

  public Result delete(@NonNull String path) {
    return delete(Param.builder().path(path).build());
  }

  public Result delete(@NonNull XObj query) {
    return delete(Param.builder().query(query).build());
  }

  public Result delete(@NonNull String path, @NonNull XObj query) {
    return delete(Param.builder().path(path).query(query).build());
  }

  /**
   * Goes through the shared no-host instance, so the path in param must be a full URL.
   */
  public static Result delete1(@NonNull Param param) {
    return XRest.getInst().delete(param);
  }

  public Result delete(@NonNull Param param) {
    return request(
        RequestParam.builder().paramClient(param).updateBuilder((builder) -> {
          builder.delete();
        }).build());
  }

  /**
   * Drops pooled connections and rebuilds the balancer from the current host field; the client and
   * its timeouts are kept.
   */
  void reload() {
    client.connectionPool().evictAll();
    balance.close();
    initBalance();
  }

  @Override
  public void close() {
    // The balancer is closed first, then the dispatcher's threads are stopped and idle connections
    // are evicted.
    balance.close();
    client.dispatcher().executorService().shutdown();
    client.connectionPool().evictAll();
  }

  /**
   * Double-checked locking on the AtomicReference, so concurrent first calls still create only one
   * instance.
   */
  public static XRest getInst() {
    var value = XRest.inst.get();
    if (value == null) {
      synchronized (XRest.inst) {
        value = XRest.inst.get();
        if (value == null) {
          value = new XRest();
          XRest.inst.set(value);
        }
      }
    }
    return value;
  }

  @Getter
  @Builder
  public static class Param extends XObject {
    String path;
    XObj query;
    XObj header;
    Object body;
    String pathUpload;
    String pathDownload;
  }

  @Getter
  @Builder(access = AccessLevel.PACKAGE)
  public static class Result extends XObject {
    String host;
    Integer code;
    String message;
    XObj header;
    String body;
  }

  @Getter
  @Builder
  static class RequestParam {
    Param paramClient;
    transient XConsumer<Request.Builder> updateBuilder;
  }
}
