/*
 * Static entry points for HTTP calls. Each method creates an HttpRequest and executes it at once,
 * so results arrive later through the given HttpCallback on the main thread. Map-based variants
 * send params as a query string for GET and as a form body otherwise. The Json variants send a raw
 * JSON string. getFile and postFile take a FileCallback, which saves the response body to disk.
 */
package com.raltenia.wmf.utils;

import java.util.Map;

public class HttpUtils {

    /**
     * 异步GET请求，默认异步
     */
    public static void getSimple(String url, Map<String, Object> params, final HttpCallback handler) {
        get(url, params, null, handler);
    }

    public static void get(String urlStr, Map<String, Object> params, Map<String, String> headers, final HttpCallback handler) {
        // headers may be null, in which case build2 skips them. With null params no query string
        // is added.
        new HttpRequest("GET", urlStr, params, headers, handler).execute();
    }

    /**
     * Serves the paged query /api/v1/danger/query; like every other list query it is a GET with
     * the params in the query string.
     */
    public static void request(String urlStr, Map<String, Object> params, Map<String, String> headers, final HttpCallback handler) {
        get(urlStr, params, headers, handler);
    }

    /**
     * params are form-encoded, and with no params an empty form body is still posted.
     */
    public static void post(String urlStr, Map<String, Object> params, Map<String, String> headers, final HttpCallback handler) {
        new HttpRequest("POST", urlStr, params, headers, handler).execute();
    }

    /**
     * A null or empty body falls through to an empty form body in buildBody, not JSON.
     */
    public static void postJson(String urlStr, String body, Map<String, String> headers, final HttpCallback handler) {
        new HttpRequest("POST", urlStr, body, headers, handler).execute();
    }

    public static void put(String urlStr, Map<String, Object> params, Map<String, String> headers, final HttpCallback handler) {
        new HttpRequest("PUT", urlStr, params, headers, handler).execute();
    }

    public static void putJson(String urlStr, String body, Map<String, String> headers, final HttpCallback handler) {
        new HttpRequest("PUT", urlStr, body, headers, handler).execute();
    }

    public static void patch(String urlStr, Map<String, Object> params, Map<String, String> headers, final HttpCallback handler) {
        new HttpRequest("PATCH", urlStr, params, headers, handler).execute();
    }

    public static void patchJson(String urlStr, String body, Map<String, String> headers, final HttpCallback handler) {
        new HttpRequest("PATCH", urlStr, body, headers, handler).execute();
    }

    public static void delete(String urlStr, Map<String, Object> params, Map<String, String> headers, final HttpCallback handler) {
        new HttpRequest("DELETE", urlStr, params, headers, handler).execute();
    }

    /**
     * 获取一个文件，如文件、图片 GET回调
     */
    public static void getFile(String url, Map<String, String> headers, Map<String, Object> params, HttpCallback.FileCallback handler) {
        get(url, params, headers, handler);
    }

    /**
     * Takes headers before params, the reverse of post, and passes them on in post's order.
     */
    public static void postFile(String url, Map<String, String> headers, Map<String, Object> params, HttpCallback.FileCallback handler) {
        post(url, params, headers, handler);
    }
}
