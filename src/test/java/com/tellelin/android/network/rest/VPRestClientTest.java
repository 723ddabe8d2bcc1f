/*
 * Checks that when a server answers 401 with an invalid_token challenge, VPRestClient.callRestWS
 * throws VPRestCallException after one request instead of repeating it with the same token. A JDK
 * HttpServer on a free local port answers /cameras and counts each request it receives.
 */
package com.tellelin.android.network.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.squareup.okhttp.HttpUrl;
import com.sun.net.httpserver.HttpServer;
import com.tellelin.android.Host;
import com.tellelin.android.exceptions.VPRestCallException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A REST call whose token the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class VPRestClientTest {
    // OkHttp keeps the first TLS settings it sees, so the device trusts the stand-ins first.
    @Rule
    public final Host host = new Host();

    @Test
    public void aRefusedTokenIsNotSentAgain() throws Exception {
        // The counter is incremented on the server's thread and read on the test's thread, hence
        // the atomic type.
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/cameras", exchange -> {
            calls.incrementAndGet();
            byte[] body = "{\"success\":false}".getBytes();
            // The Bearer challenge with error invalid_token says the token itself was refused.
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // fail() is reached only if the call returns instead of throwing.
            VPRestClient.callRestWS(HttpUrl.parse("http://localhost:" + server.getAddress().getPort() + "/cameras"), "Bearer expired");
            fail();
        } catch (VPRestCallException e) {
            // Exactly one request arrived, so the refused token was not sent again.
            assertEquals(1, calls.get());
        } finally {
            server.stop(0);
        }
    }
}
