/*
 * Sends HTTP requests through OkHttp to one of several configured base addresses and returns code,
 * message, headers and body as an XRestClientResult. The constructors read host, msTimeout and
 * sizePoolMax from an XConfig. They build a shared OkHttpClient and fill a rotating host queue.
 * With more than one host they also start a one-second task that moves blacklisted hosts back into
 * rotation. The public get, post, put, delete and download methods all go through request, passing
 * an optional callback that sets the HTTP method and body; request picks the next host and, on a
 * connection-level failure, blacklists it and retries with another, while close stops the
 * background task.
 */
package org.fenvelio.xrest;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.fenvelio.xcommon.app.XApp;
import org.fenvelio.xcommon.base.XBaseObject;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.ex.XEx;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.queue.XQueue;
import org.fenvelio.xcommon.schedule.XSchedule;
import org.fenvelio.xcommon.schedule.XScheduleParam;
import org.fenvelio.xcommon.seq.XSeq;
import org.fenvelio.xcommon.tool.XCvt;
import org.fenvelio.xcommon.tool.XStr;

/**
 * REST客户端
 * <p>可配置参数：<b>[name].host</b>
 * <ul>
 * <li>String：单个服务地址，如http://127.0.0.1</li>
 * <li>List&lt;String&gt;：多个服务地址，如http://192.168.184.128,http://192.168.184.129。主要为高可用考虑配置，当某个地址Down机时，剔除该地址；默认选取队首地址提供REST请求服务，如果指向该地址无法完成REST服务时自动跳至下一个地址重试</li>
 * </ul>
 * <p>可配置参数：<b>[name].msTimeout</b>，单位：毫秒(ms)；默认：1000(1S)
 * <p>可配置参数：<b>[name].sizePoolMax</b>，最大连接数；默认：16
 */
public final class XRestClient extends XBaseObject {
    private static final long serialVersionUID = 1L;

    /**
     * IOException messages starting with either prefix are treated as the host being unreachable
     * and trigger failover; any other I/O error is rethrown without trying another host.
     */
    private final static Set<String> SET_PREFIX_MSG_HOST_DOWN = XSeq.newHashSet(
            "unexpected end of stream on",
            "Failed to connect to");

    @Getter
    private String name;
    @Getter
    private String host;
    @Getter
    private Long msTimeout;
    @Getter
    private Integer sizePoolMax;
    /**
     * The transient fields are excluded from serialization; initConfig builds all of them.
     */
    private transient OkHttpClient client;
    /**
     * queueHost holds the hosts in rotation, while queueHostBl holds hosts removed after a
     * connection failure and exists only when more than one host is configured.
     */
    private transient XQueue<String> queueHost;
    private transient XQueue<String> queueHostBl;
    private transient XSchedule schedulerManagePool;

    /**
     * 根据配置名选择服务地址
     *
     * @param name 配置名
     */
    public XRestClient(@NonNull String name) {
        // Only this constructor records name; the XConfig constructor leaves it null.
        this.name = name;
        XConfig config = new XConfig(name);
        initConfig(config);
    }

    /**
     * 根据配置选择服务地址
     *
     * @param config 配置
     */
    public XRestClient(@NonNull XConfig config) {
        initConfig(config);
    }

    private void initConfig(@NonNull XConfig config) {
        host = config.getStr("host");
        // Without configuration the timeout is 1000 ms and the pool size is 16.
        msTimeout = config.getLong("msTimeout", 1000L);
        sizePoolMax = config.getInt("sizePoolMax", 16);

        // The same msTimeout bounds connect, write, read and the whole call, so with the default a
        // request gives up after 1000 ms in total. OkHttp's own retry is off, so a failed
        // connection surfaces as an IOException and the failover in request decides what happens
        // next. The pool keeps up to sizePoolMax idle connections for 300000 ms, which is 5
        // minutes.
        client = new OkHttpClient.Builder()
                .connectTimeout(msTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(msTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(msTimeout, TimeUnit.MILLISECONDS)
                .callTimeout(msTimeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .connectionPool(new ConnectionPool(
                        sizePoolMax, 300000L, TimeUnit.MILLISECONDS))
                .build();

        // The set drops duplicate addresses, so numHost counts distinct hosts.
        Set<String> setHost = XCvt.toSetStr(host);
        int numHost = setHost.size();
        queueHost = new XQueue<>(numHost);
        setHost.forEach(host -> queueHost.offer(host));

        // The blacklist is sized numHost - 1, so with hosts A and B, once A is blacklisted a later
        // failure on B finds the blacklist full and is rethrown instead of emptying the rotation.
        // Every 1000 ms the task moves one blacklisted host to the tail of queueHost, so two
        // blacklisted hosts need about two ticks to both return.
        if (numHost > 1) {
            queueHostBl = new XQueue<>(numHost - 1);
            schedulerManagePool = new XSchedule();
            schedulerManagePool.scheduleAtFixedRate(XScheduleParam.builder()
                    .msPeriod(1000L)
                    .func(() -> {
                        String host = queueHostBl.poll();
                        if (host == null) {
                            return;
                        }
                        queueHost.offer(host);
                    }).build());
        }
    }

    private XRestClientResult request(@NonNull RequestParam param) {
        try {
            Request.Builder builderRequest = new Request.Builder();
            // X-Source carries the application name and is added before the caller's headers;
            // addHeader appends, so a caller header with the same name adds a second value instead
            // of replacing it.
            builderRequest.addHeader("X-Source", XApp.getName());

            XRestClientParam paramClient = param.getParamClient();

            XObj header = paramClient.getHeader();
            if (!XObj.isEmpty(header)) {
                header.getMap().entrySet().forEach(entry -> {
                    String key = XCvt.toStr(entry.getKey());
                    String value = XCvt.toStr(entry.getValue());
                    builderRequest.addHeader(key, value);
                });
            }

            XObj query = paramClient.getQuery();
            // Pairs are joined as key=value with "&", both URL-encoded. An empty query adds no "?".
            StringJoiner builderQuery = new StringJoiner("&");
            if (!XObj.isEmpty(query)) {
                query.getMap().entrySet().forEach(entry -> {
                            String key = XCvt.toStr(entry.getKey());
                            String value = XCvt.toStr(entry.getValue());
                            // URLEncoder uses form encoding, so the pair "a b" -> "x&y" becomes
                            // a+b=x%26y.
                            builderQuery.add(URLEncoder.encode(String.valueOf(key), StandardCharsets.UTF_8)
                                    + "=" + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
                        }
                );
            }
            String strQuery = builderQuery.toString();
            if (!XStr.isEmpty(strQuery)) {
                strQuery = "?" + strQuery;
            }

            // The callback sets the method and body once, before the retry loop, and each attempt
            // only replaces the URL, so a retry resends the same method and body. Without a
            // callback the builder stays a GET.
            Consumer<Request.Builder> updateBuilder = param.getUpdateBuilder();
            if (updateBuilder != null) {
                updateBuilder.accept(builderRequest);
            }

            String host = null;
            do {
                try {
                    // Taking the head and appending it again rotates the queue, so successive
                    // requests cycle through the hosts: with A, B, C the first request goes to A
                    // and the next to B.
                    host = queueHost.take();
                    queueHost.offer(host);

                    String path = paramClient.getPath();
                    if (path == null) {
                        path = "/";
                    }
                    if (!path.startsWith("/")) {
                        path = "/" + path;
                    }
                    String url = String.format(
                            "%s%s%s", host, path, strQuery);
                    builderRequest.url(url);

                    Request request = builderRequest.build();

                    // try-with-resources closes the response after the body has been read or
                    // written, which releases the connection.
                    try (Response response = client.newCall(request).execute()) {
                        XRestClientResult.XRestClientResultBuilder builderResult = XRestClientResult.builder();
                        builderResult.code(response.code());
                        builderResult.message(response.message());
                        XObj headerResult = new XObj();
                        builderResult.header(headerResult);
                        Headers headerResponse = response.headers();
                        // Headers.get returns the last value of a name, so a header sent several
                        // times is kept once, with its last value.
                        headerResponse.names().forEach(
                                name -> headerResult.put(name, headerResponse.get(name))
                        );
                        ResponseBody body = response.body();
                        String pathDownload = paramClient.getPathDownload();
                        // With a download path the body is streamed into that file after creating
                        // its parent directory, and the result carries no body.
                        if (pathDownload != null) {
                            XFile.mkdir(XFile.dirname(pathDownload));
                            File file = new File(pathDownload);
                            BufferedSource source = body.source();
                            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                                sink.writeAll(source);
                            }
                        } else {
                            // The raw string is set first, so if XObj.fromObject fails the result
                            // keeps plain text; on success the parsed XObj replaces it.
                            String bodyStr = body.string();
                            builderResult.body(bodyStr);
                            // 尝试解析
                            try {
                                builderResult.body(XObj.fromObject(bodyStr));
                            } catch (Exception ignored) {
                            }
                        }

                        return builderResult.build();
                    }
                } catch (IOException ex) {
                    // On a matching message the host leaves the rotation, goes to the blacklist,
                    // and the loop retries with the next host. The error is rethrown instead when
                    // only one host is configured, when the blacklist is full, or when offer
                    // refuses the host. For hosts A and B with A refusing connections, A is
                    // blacklisted, B is tried, and A rejoins the rotation on a later scheduler
                    // tick.
                    String msg = ex.getMessage();
                    boolean isHostDown = false;
                    for (String prefix : SET_PREFIX_MSG_HOST_DOWN) {
                        if (msg == null || !msg.startsWith(prefix)) {
                            continue;
                        }
                        isHostDown = true;
                        if (queueHostBl == null) {
                            throw ex;
                        }
                        if (queueHostBl.isFull()) {
                            throw ex;
                        }
                        queueHost.remove(host);
                        boolean isSuccess = queueHostBl.offer(host);
                        if (!isSuccess) {
                            throw ex;
                        }
                        // break leaves only the prefix loop; the outer do-while then starts the
                        // next attempt.
                        break;
                    }

                    if (!isHostDown) {
                        throw ex;
                    }
                }
            } while (true);
        } catch (Throwable ex) {
            // Every failure, including rethrown IOExceptions, reaches the caller as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * The text sent is whatever the body's toString returns, labelled application/json.
     */
    private static RequestBody buildBodyReq(@NonNull XRestClientParam param) {
        return RequestBody.create(param.getBody().toString(),
                MediaType.parse("application/json"));
    }

    /**
     * 下载文件
     *
     * @param param 参数
     * @return 结果
     */
    public XRestClientResult download(@NonNull XRestClientParam param) {
        // download issues a GET; the body goes to a file only when param sets pathDownload.
        return request(RequestParam.builder()
                .paramClient(param)
                .build()
        );
    }

    /**
     * GET请求
     *
     * @return 结果
     */
    public XRestClientResult get() {
        // With empty parameters this is a GET to "/" on the next host, with no query and only the
        // X-Source header.
        return request(RequestParam.builder()
                .paramClient(XRestClientParam.builder().build())
                .build()
        );
    }

    /**
     * GET请求
     *
     * @param param 参数
     * @return 结果
     */
    public XRestClientResult get(@NonNull XRestClientParam param) {
        return request(RequestParam.builder()
                .paramClient(param)
                .build()
        );
    }

    /**
     * 发送JSON格式请求
     */
    private static void sendJson(
            @NonNull Function<RequestBody, Request.Builder> func,
            @NonNull Request.Builder builder,
            @NonNull XRestClientParam param) {
        // func is the builder's post or put method, so applying it sets both the method and the
        // JSON body on the builder it belongs to.
        func.apply(buildBodyReq(param));
    }

    /**
     * POST请求
     *
     * @param param 参数
     * @return 结果
     */
    public XRestClientResult post(@NonNull XRestClientParam param) {
        // Without an upload path the body is sent as JSON. Otherwise the file is sent as a
        // multipart form whose single part is named "file" and carries the file's own name.
        String pathUpload = param.getPathUpload();
        if (pathUpload == null) {
            // 未配置上传文件路径采用发送json
            XEx.checkNotNull(param, "body");

            return request(RequestParam.builder()
                    .paramClient(param)
                    .updateBuilder(b ->
                            sendJson(
                                    b::post,
                                    b,
                                    param)
                    ).build()
            );
        }

        // 上传文件
        File file = new File(pathUpload);

        // The body is built once before request, so every retry resends the same multipart body.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file,
                                MediaType.parse("multipart/form-data")))
                .build();
        return request(RequestParam.builder()
                .paramClient(param)
                .updateBuilder(b -> b.post(body))
                .build());
    }

    /**
     * PUT请求
     *
     * @param param 参数
     * @return 结果
     */
    public XRestClientResult put(@NonNull XRestClientParam param) {
        XEx.checkNotNull(param, "body");

        return request(RequestParam.builder()
                .paramClient(param)
                .updateBuilder(b ->
                        sendJson(
                                b::put,
                                b,
                                param)
                ).build()
        );
    }

    /**
     * DELETE请求
     *
     * @param param 参数
     * @return 结果
     */
    public XRestClientResult delete(@NonNull XRestClientParam param) {
        // delete sends no request body.
        return request(RequestParam.builder()
                .paramClient(param)
                .updateBuilder(b -> b.delete())
                .build()
        );
    }

    /**
     * Pairs the caller's options with an optional callback that sets method and body; request
     * reads both through the private getters.
     */
    @Builder
    @Getter(value = AccessLevel.PRIVATE)
    private final static class RequestParam {
        // ---> Property Begin
        private final XRestClientParam paramClient;
        private final transient Consumer<Request.Builder> updateBuilder;
        // <--- Property End

        public static class RequestParamBuilder {
        }
    }

    /**
     * Only multi-host clients have a scheduler to stop, so on a single-host client close does
     * nothing.
     */
    public void close() {
        // 仅在配置多个地址时才创建定时线程
        if (schedulerManagePool != null) {
            schedulerManagePool.shutdown();
        }
    }
}
