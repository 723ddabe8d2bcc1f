package com.lanvirel.sfx100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The RTSP clients that tunnel RTSP in HTTPS (as the app does off the local network) and in plain
 * HTTP, against a scripted camera.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private final ClientTest scripted = new ClientTest();

    @Test
    public void aRedirectFromTheCameraStopsTheStream() throws Exception {
        try (ClientTest.Camera camera = new ClientTest.Camera(true)) {
            scripted.play(new TunneledClientSSL(), camera);
            camera.send("REDIRECT rtsp://localhost/other RTSP/1.0\r\nCSeq: 1\r\nLocation: rtsp://localhost/other\r\nRange: npt=0-\r\n\r\n".getBytes());
            scripted.await("stopped");
        }
    }

    @Test
    public void theTunnelClosingInTheMiddleOfAFrameStopsTheStream() throws Exception {
        try (ClientTest.Camera camera = new ClientTest.Camera(true)) {
            scripted.play(new TunneledClientSSL(), camera);
            camera.send(new byte[]{'$', 0, 4, 0, 1, 2, 3});
            camera.socket.close();
            scripted.await("stopped");
        }
    }

    @Test
    public void refusedCredentialsFailTheStartWithoutReachingTheLog() throws Exception {
        try (ClientTest.Camera camera = new ClientTest.Camera(true)) {
            scripted.start(new TunneledClientSSL(), camera.url());
            camera.accept("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"cam\"");
            camera.accept("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"cam\"");
            scripted.await("failed 401");
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                assertFalse(item.msg, item.msg.contains("Basic dmlld2VyOnNlY3JldA=="));
            }
        }
    }

    @Test
    public void mediaAfterAPauseReachesThePlayer() throws Exception {
        try (ClientTest.Camera camera = new ClientTest.Camera(true)) {
            TunneledClientSSL client = new TunneledClientSSL();
            scripted.play(client, camera);
            new Thread(client::pause).start();
            while (!camera.request().startsWith("PAUSE")) {
                // a keep-alive
            }
            camera.send("RTSP/1.0 200 OK\r\nCSeq: 4\r\nSession: 12345678\r\n\r\n".getBytes());
            scripted.await("paused");
            camera.send(ClientTest.rtp(2, new byte[]{0x41, 7, 7}));
            camera.send(ClientTest.rtp(3, new byte[]{0x41, 8, 8}));
            byte[] frame;
            while ((frame = scripted.awaitFrame()).length > 7) {
                // the frame sent with the PLAY reply
            }
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 7, 7}, frame);
        }
    }

    @Test
    public void thePlainTunnelReportsPlayingAndItsEnd() throws Exception {
        try (ClientTest.Camera camera = new ClientTest.Camera(true, false)) {
            scripted.play(new TunneledClient(), camera);
            camera.socket.close();
            scripted.await("failed 500");
        }
    }

    @Test
    public void thePlainTunnelFailsWhenItsRequestsCannotConnect() throws Exception {
        try (ClientTest.Camera camera = new ClientTest.Camera(true, false)) {
            scripted.start(new TunneledClient(), camera.url());
            camera.socket = camera.server.accept();
            camera.out = camera.socket.getOutputStream();
            ClientTest.head(camera.socket.getInputStream());
            camera.server.close();
            camera.send("HTTP/1.0 200 OK\r\n\r\n".getBytes());
            scripted.await("failed 500");
        }
    }

    @Test
    public void thePlainTunnelGivesUpOnRefusedCredentials() throws Exception {
        try (ClientTest.Camera camera = new ClientTest.Camera(true, false)) {
            scripted.start(new TunneledClient(), camera.url());
            camera.accept("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"cam\"");
            camera.accept("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"cam\"");
            scripted.await("failed 401");
        }
    }
}
