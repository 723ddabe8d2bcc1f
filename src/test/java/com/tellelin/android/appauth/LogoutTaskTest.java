/*
 * Checks that LogoutTask reports false when the logout endpoint answers 500 with no body. A JDK
 * HttpServer on a free local port plays that endpoint. The task gets a connection factory that
 * opens plain URL connections to it, and its result callback feeds a queue that the test drains
 * while it runs the main looper.
 */
package com.tellelin.android.appauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Ending the session at a sign-in server that refuses it without a word.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTaskTest {

    @Test
    public void aRefusalWithoutABodyIsAFailedLogout() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/logout", exchange -> {
            // A length of -1 sends no response body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
            LogoutRequest request = new LogoutRequest(Uri.parse("http://localhost:" + server.getAddress().getPort() + "/logout"),
                    Uri.parse("app:/logout"));
            request.clientId = "app";
            new LogoutTask(request, uri -> (HttpURLConnection) new URL(uri.toString()).openConnection(), results::add).execute();
            Boolean result = null;
            // Each turn idles the main looper, in case the result is delivered there, then polls
            // for 20 ms. The wait is bounded at about 10 s, after which result is still null and
            // the assertion fails.
            for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                result = results.poll(20, TimeUnit.MILLISECONDS);
            }
            assertEquals(Boolean.FALSE, result);
        } finally {
            server.stop(0);
        }
    }
}
