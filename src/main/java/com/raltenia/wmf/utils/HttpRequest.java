/*
 * Builds one OkHttp request when constructed and sends it asynchronously on execute. When no file
 * fields are set, GET puts params into the query string, while POST, PUT, PATCH and DELETE send
 * body as JSON or params as a form. When file fields are set, attachBody builds a multipart or
 * raw-file POST, and wraps the single-file cases in ProgressRequestBody for upload progress.
 * Headers are added last, and execute hands the outcome to the HttpCallback's postFailure or
 * postResponse. Each instance makes its own OkHttpClient with 15-second timeouts.
 */
package com.raltenia.wmf.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

class HttpRequest {
    private String method;
    private String url;
    private String body;
    private File file;
    private List<File> files;
    private Map<String, File> fileMap;
    private String fileKey;
    private String mediaType;
    private Map<String, Object> params;
    private Map<String, String> headers;
    private OkHttpClient client;
    private Request.Builder requestBuilder;
    private Request request;
    private HttpCallback callback;


    /**
     * Body and file fields stay null, so the request carries params as a query string or form
     * body.
     */
    HttpRequest(String method, String url, Map<String, Object> params, Map<String, String> headers, HttpCallback callback) {
        this(method, url, null, null, null, null, null, null, params, headers, callback);
    }

    /**
     * Params stay null, so a non-empty body is sent as JSON by buildBody.
     */
    HttpRequest(String method, String url, String body, Map<String, String> headers, HttpCallback callback) {
        this(method, url, body, null, null, null, null, null, null, headers, callback);
    }

    private HttpRequest(String method, String url, String body, File file, List<File> files, String fileKey, Map<String, File> fileMap, String mediaType, Map<String, Object> params, Map<String, String> headers, HttpCallback callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.file = file;
        this.files = files;
        this.fileKey = fileKey;
        this.fileMap = fileMap;
        this.mediaType = mediaType;
        this.params = params;
        this.headers = headers;
        this.callback = callback;
        // build2 runs inside the constructor, so every field must be assigned before it.
        build2();
    }

    private void build2() {
        // A new client per request, so no connection pool or dispatcher is shared between
        // requests.
        client = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS) // 连接超时
                .readTimeout(15, TimeUnit.SECONDS) // 读取超时
                .writeTimeout(15, TimeUnit.SECONDS) // 写入超时
                .build();
        requestBuilder = new Request.Builder();
        // Any set file field overrides method, and attachBody only ever sets a POST body.
        if (file == null && files == null && fileMap == null) {
            // A null method throws NullPointerException here. An unrecognised method leaves the
            // builder with no body, which OkHttp sends as a GET without the params.
            switch (method) {
                case "GET":
                    // appendQueryString rewrites the url field, so it must run before
                    // requestBuilder.url(url) below.
                    appendQueryString();
                    break;
                case "POST":
                    requestBuilder.post(buildBody());
                    break;
                case "PUT":
                    requestBuilder.put(buildBody());
                    break;
                case "PATCH":
                    requestBuilder.patch(buildBody());
                    break;
                case "DELETE":
                    requestBuilder.delete(buildBody());
                    break;
                default:
                    break;
            }
        } else {
            attachBody();
        }
        requestBuilder.url(url);
        if (headers != null) {
            addHeaders();
        }
        request = requestBuilder.build();
    }

    // 构建请求体：body 不为空时按 json 文本提交，否则按表单提交 params
    private RequestBody buildBody() {
        LogUtils.logDebug("body:" + body);
        if (!TextUtils.isEmpty(body)) {
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        } else {
            FormBody.Builder formBody = new FormBody.Builder();
            if (params != null)
                for (String k : params.keySet()) {
                    Object v = params.get(k);
                    if (v instanceof Collection) {
                        for (Object p : (Collection<?>) v) {
                            formBody.add(k, p.toString());
                        }
                    } else
                        formBody.add(k, v.toString());
                }
            return formBody.build();
        }
    }

    /**
     * Checked in the order file, files, fileMap, so only the first non-null one is used.
     */
    private void attachBody() {
        if (file != null) {
            if (params == null) {
                // 单纯传递一个文件
                singleFileBody();
            } else {
                // 上传单个文件并附带表单参数
                multipartWithParams();
            }

        } else if (files != null) {
            // 上传多个文件，可附带表单参数
            multipartFiles();
        } else if (fileMap != null) {
            // 上传多个文件，文件存在Map中
            multipartFileMap();
        }
    }

    private void appendQueryString() {
        if (params != null) {
            // Keys and values are percent-encoded, e.g. {a=1, b=[2,3]} gives "?a=1&b=2&b=3" once
            // the trailing '&' is cut. An empty map adds '?' and the cut removes it, leaving url
            // unchanged.
            url += "?";
            for (String k : params.keySet()) {
                Object v = params.get(k);
                if (v instanceof Collection) {
                    for (Object p : (Collection<?>) v) {
                        url += Uri.encode(k) + "=" + Uri.encode(p.toString()) + "&";
                    }
                } else {
                    url += Uri.encode(k) + "=" + Uri.encode(v.toString()) + "&";
                }
            }
            url = url.substring(0, url.length() - 1);
            LogUtils.logInfo(url);
        }
    }

    // 添加请求头
    private void addHeaders() {
        if (headers == null) {
            return;
        }
        for (String k : headers.keySet()) {
            requestBuilder.addHeader(k, headers.get(k));
        }
    }

    // 只有单个文件的请求体，需要传入 mediaType 指定文件类型
    private void singleFileBody() {
        // A missing file returns without setting a body, so the builder keeps OkHttp's default GET
        // with no body.
        if (file == null || !file.exists()) {
            return;
        }
        RequestBody b = RequestBody.create(MediaType.parse(mediaType), file);
        // Wrapped so that upload progress reaches callback.onProgress.
        requestBuilder.post(new ProgressRequestBody(b, callback));
    }

    private void multipartWithParams() {

        if (params == null || file == null) {
            return;
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        for (String k : params.keySet()) {
            Object v = params.get(k);
            if (v instanceof Collection) {
                for (Object p : (Collection<?>) v) {
                    builder.addFormDataPart(k, p.toString());
                }
            } else
                builder.addFormDataPart(k, v.toString());
        }

        RequestBody b = RequestBody.create(MediaType.parse(mediaType), file);
        // The file part goes after all params, named by fileKey and carrying the file's own name
        // as its filename.
        builder.addFormDataPart(fileKey, file.getName(), b);
        requestBuilder.post(new ProgressRequestBody(builder.build(), callback));
    }

    private void multipartFiles() {
        if (files == null) {
            return;
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        if (params != null) {
            for (String k : params.keySet()) {
                Object v = params.get(k);
                if (v instanceof Collection) {
                    for (Object p : (Collection<?>) v) {
                        builder.addFormDataPart(k, p.toString());
                    }
                } else {
                    builder.addFormDataPart(k, v.toString());
                }
            }
        }

        // Every file is sent under the same field name fileKey with one shared mediaType. This
        // body is not wrapped, so no upload progress is reported.
        for (File file : files) {
            RequestBody b = RequestBody.create(MediaType.parse(mediaType), file);
            builder.addFormDataPart(fileKey, file.getName(), b);
        }
        requestBuilder.post(builder.build());
    }

    private void multipartFileMap() {
        if (fileMap == null) {
            return;
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        if (params != null) {
            for (String k : params.keySet()) {
                Object v = params.get(k);
                if (v instanceof Collection) {
                    for (Object p : (Collection<?>) v) {
                        builder.addFormDataPart(k, p.toString());
                    }
                } else {
                    builder.addFormDataPart(k, v.toString());
                }
            }
        }

        // Here each map key is the form field name for its file.
        for (String key : fileMap.keySet()) {
            File file = fileMap.get(key);
            RequestBody b = RequestBody.create(MediaType.parse(mediaType), file);
            builder.addFormDataPart(key, file.getName(), b);
        }
        requestBuilder.post(builder.build());
    }

    // 为 RequestBody 加一层上传进度监听，即重写 writeTo 的写入过程
    private static class ProgressRequestBody extends RequestBody {

        /**
         * contentLength and contentType delegate to this body, so the headers OkHttp writes match
         * what writeTo sends.
         */
        private final RequestBody body;
        private HttpCallback callback;
        private BufferedSink bufferedSink;

        ProgressRequestBody(RequestBody body, HttpCallback callback) {
            this.body = body;
            this.callback = callback;
        }

        private Sink progressSink(BufferedSink sink) {
            return new ForwardingSink(sink) {
                // save counts the bytes written so far, and s caches the total length, fetched on
                // the first write.
                long save = 0;
                long s = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Bytes are forwarded before they are counted, so a failed write reports no
                    // progress.
                    super.write(source, byteCount);
                    if (s == 0) {
                        s = contentLength();
                    }
                    save += byteCount;
                    // A 0–1 fraction, e.g. 4096 of 16384 bytes gives 0.25. Each write posts one
                    // update to the main thread.
                    final float progress = save * 1.0f / s;
                    HttpCallback.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress, s);
                        }
                    });
                }
            };
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        /**
         * 当对RequestBody写入的时候，会调用这个方法，写入经过 progressSink 包装的 sink
         *
         * @throws IOException
         */
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The counting sink is built on the first writeTo and kept, so save and s carry over
            // between calls.
            if (bufferedSink == null) {
                bufferedSink = Okio.buffer(progressSink(sink));
            }
            body.writeTo(bufferedSink);
            // Flushes so buffered bytes pass through the counting sink to the real one before
            // writeTo returns.
            bufferedSink.flush();
        }
    }

    /**
     * 执行异步网络请求
     */
    void execute() {
        //发送请求获取响应
        Call call = client.newCall(request);
        //加入请求队列
        call.enqueue(new Callback() {
            // Runs on an OkHttp background thread for network errors, timeouts or cancellation,
            // and postFailure moves the report to the main thread.
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.postFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback != null) {
                    callback.postResponse(call, response);
                }
            }
        });
    }
}
