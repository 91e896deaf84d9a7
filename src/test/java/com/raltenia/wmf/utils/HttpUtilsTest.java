/*
 * Checks that HttpUtils.get hands both a server reply and a connection failure to a StringCallback
 * on the Android main looper. Each test starts a request and then calls await, which runs the
 * Robolectric main looper until the callback fills the shared result field. The callback also
 * records whether it ran on the main thread.
 */
package com.raltenia.wmf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

/**
 * HttpUtils against a local HTTP server: replies and failures reach the callback on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /**
     * Holds the body string or the exception. It stays null until a callback has run, and await
     * polls for that.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();
    private boolean onMainThread;

    private StringCallback callback() {
        return new StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                result.set(e);
            }

            @Override
            public void onSuccess(String body) {
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                result.set(body);
            }
        };
    }

    /**
     * Idles the main looper every 10 ms so that callbacks posted to it get to run. After 20
     * seconds it gives up and returns null, which then fails the assertions.
     */
    private Object await() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void bodyReachesOnSuccessOnMainThread() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/ping", exchange -> {
            // Echoes the raw query string, so the assertion shows that the params map {pageNum=1}
            // was sent as ?pageNum=1.
            byte[] body = ("{\"code\":200,\"q\":\"" + exchange.getRequestURI().getQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("pageNum", "1");
            HttpUtils.get("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/ping", params, null, callback());
            assertEquals("{\"code\":200,\"q\":\"pageNum=1\"}", await());
            assertTrue(onMainThread);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void closedPortReachesOnFailure() throws Exception {
        int port;
        // Binds a free port and closes it right away, leaving a port with most likely nothing
        // listening on it, so the request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpUtils.get("http://127.0.0.1:" + port + "/api/v1/ping", null, null, callback());
        Object outcome = await();
        assertNotNull(outcome);
        assertTrue(outcome instanceof Exception);
        assertTrue(onMainThread);
    }
}
