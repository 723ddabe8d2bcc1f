/*
 * Runs the RTSP Client over real local sockets against scripted servers and checks both what it
 * sends and what its listener hears. Each test starts the client on its own thread; Listener turns
 * callbacks into strings, MediaFormats and frame byte arrays on the shared events queue, which the
 * test thread polls in strict order or skips through with await. The first test scripts its server
 * inline and records each raw request for header checks; the others use Camera, which accepts
 * connections, reads requests and writes canned replies plus interleaved RTP built by rtp. An
 * exception in the inline server lands in events and so fails the next expected poll.
 */
package com.lanvirel.sfx100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.tellelin.android.Host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The RTSP client against a scripted camera on a local socket: DESCRIBE, SETUP, PLAY, then
 * interleaved RTP carrying H.264.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * The same Base64 strings go into the SDP and, decoded and prefixed with a start code, are
     * expected back as csd-0 and csd-1.
     */
    static final String SPS = "Z0IAKeKQFAe2AtwEBAaQeJEV";
    static final String PPS = "aM48gA==";
    /**
     * One H.264 track on payload type 96 at a 90000 Hz clock; its control value trackID=1 is what
     * SETUP appends to the URL.
     */
    static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=live\r\nt=0 0\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;profile-level-id=42001f;sprop-parameter-sets=" + SPS + "," + PPS + "\r\n"
            + "a=control:trackID=1\r\n";

    /**
     * Written by the server thread and read by the test thread after the join.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Filled by the client's threads and the server thread, drained by the test thread.
     */
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void playsInterleavedH264AfterDescribeSetupAndPlay() throws Exception {
        // Port 0 takes any free port, read back below with getLocalPort.
        ServerSocket server = new ServerSocket(0);
        Thread camera = new Thread(() -> serve(server));
        camera.start();

        Client client = new Client();
        RTSPUrl url = new RTSPUrl();
        url.setUrl("rtsp://localhost/live?fps=5");
        url.setUri("/live?fps=5");
        url.setHost("localhost");
        url.setPort(server.getLocalPort());
        start(client, url);

        // poll rather than await, so the listener must report exactly this sequence, starting with
        // playing.
        assertEquals("playing", events.poll(10, TimeUnit.SECONDS));
        MediaFormat format = (MediaFormat) events.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(withStartCode(Base64.decode(SPS, 0)), bytes(format.getByteBuffer("csd-0")));
        assertArrayEquals(withStartCode(Base64.decode(PPS, 0)), bytes(format.getByteBuffer("csd-1")));
        // The FU-A fragments come out as one NAL unit with its header rebuilt (NRI 3, type 5).
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5, 6}, (byte[]) events.poll(10, TimeUnit.SECONDS));
        // A single NAL unit of type 1 passes through with only the start code added.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 9, 9}, (byte[]) events.poll(10, TimeUnit.SECONDS));

        // The server sleeps a second after its last write and then closes, so joining waits for
        // the whole script.
        camera.join(10000);
        client.stop();
        assertEquals("stopped", events.poll(10, TimeUnit.SECONDS));

        // CSeq must count 1, 2, 3 across the three requests; the request itself is the failure
        // message.
        assertTrue(requests.get(0), requests.get(0).startsWith("DESCRIBE rtsp://localhost/live?fps=5 RTSP/1.0\r\nCSeq: 1\r\n"));
        // The control value is joined to the base URL, query included, with a slash.
        assertTrue(requests.get(1), requests.get(1).startsWith("SETUP rtsp://localhost/live?fps=5/trackID=1 RTSP/1.0\r\nCSeq: 2\r\n"));
        assertTrue(requests.get(1), requests.get(1).contains("Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n"));
        // PLAY goes to the base URL, repeats the session id without its ;timeout part, and sends
        // the npt range set in start.
        assertTrue(requests.get(2), requests.get(2).startsWith("PLAY rtsp://localhost/live?fps=5 RTSP/1.0\r\nCSeq: 3\r\n"));
        assertTrue(requests.get(2), requests.get(2).contains("Session: 12345678\r\n"));
        assertTrue(requests.get(2), requests.get(2).contains("Range: npt=now-\r\n"));
    }

    @Test
    public void aByeAfterASenderReportStopsTheStream() throws Exception {
        try (Camera camera = new Camera(false)) {
            play(new Client(), camera);
            // A sender report (type 200) and a BYE (type 203) in one compound packet
            ByteBuffer rtcp = ByteBuffer.allocate(4 + 28 + 8).put((byte) '$').put((byte) 1).putShort((short) 36);
            // Version 2 with no report blocks; length 6 counts 32-bit words after the first,
            // giving 28 bytes, the 24 zeros filling the rest.
            rtcp.put((byte) 0x80).put((byte) 200).putShort((short) 6).put(new byte[24]);
            // Version 2 with one source; length 1 gives 8 bytes, the source being SSRC 42 as in
            // rtp. The prefix's 36 is 28 + 8, sent on channel 1 of interleaved=0-1.
            rtcp.put((byte) 0x81).put((byte) 203).putShort((short) 1).putInt(42);
            camera.send(rtcp.array());
            await("stopped");
        }
    }

    @Test
    public void aReplyCutShortFailsTheStart() throws Exception {
        try (Camera camera = new Camera(false)) {
            start(new Client(), camera.url());
            // A plain camera ignores the status argument.
            camera.accept(null);
            camera.request();
            // The reply never reaches its blank line before the socket closes, which the client
            // must report as failure 500.
            camera.send("RTSP/1.0 200 OK\r\nCSeq: 1\r\n".getBytes());
            camera.socket.close();
            await("failed 500");
        }
    }

    @Test
    public void aDroppedConnectionFailsTheStreamAndStopStillReturns() throws Exception {
        try (Camera camera = new Camera(false)) {
            Client client = new Client();
            play(client, camera);
            // Linger 0 makes close reset the connection, unlike the orderly close in the next test
            // that ends in stopped.
            camera.socket.setSoLinger(true, 0);
            camera.socket.close();
            await("failed 500");
            // stop runs on its own thread so a hang shows as a thread still alive after 5 seconds
            // instead of blocking the test.
            Thread stop = new Thread(client::stop);
            stop.start();
            stop.join(5000);
            assertFalse(stop.isAlive());
        }
    }

    @Test
    public void aClientPlaysAgainAfterTheCameraEndedTheStream() throws Exception {
        try (Camera camera = new Camera(false)) {
            Client client = new Client();
            play(client, camera);
            camera.socket.close();
            await("stopped");

            // The same client is started again; its delegate, URL and time from the first start
            // are reused.
            new Thread(client::start).start();
            // The same listening socket takes the second connection.
            camera.accept(null);
            camera.play();
            await("playing");
            // 604 is the 4-byte start code plus the 600-byte NAL unit from Camera.play.
            assertEquals(604, awaitFrame().length);
            camera.socket.close();
            await("stopped");
        }
    }

    private void serve(ServerSocket server) {
        // Both the connection and the listening socket are resources, so both close when the
        // script ends or fails.
        try (Socket socket = server.accept(); server) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            readRequest(in);
            byte[] sdp = SDP.getBytes(StandardCharsets.US_ASCII);
            // Content-Length is the SDP's byte count, and the body follows the blank line.
            out.write(("RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length + "\r\n\r\n").getBytes());
            out.write(sdp);
            readRequest(in);
            out.write("RTSP/1.0 200 OK\r\nCSeq: 2\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 12345678;timeout=60\r\n\r\n".getBytes());
            readRequest(in);
            out.write("RTSP/1.0 200 OK\r\nCSeq: 3\r\nRange: npt=now-\r\nRTP-Info: url=rtsp://localhost/live?fps=5/trackID=1;seq=1;rtptime=0\r\n\r\n".getBytes());
            // 0x7c is an FU-A indicator with NRI 3; 0x85 starts a fragmented type 5 unit and 0x45
            // ends it, so bytes 1 to 6 join under the rebuilt header 0x65.
            out.write(rtp(1, new byte[]{0x7c, (byte) 0x85, 1, 2, 3}));
            out.write(rtp(2, new byte[]{0x7c, 0x45, 4, 5, 6}));
            out.write(rtp(3, new byte[]{0x41, 9, 9}));
            out.flush();
            // Keeps the connection open long enough for the client to read everything before it
            // closes.
            Thread.sleep(1000);
        } catch (Exception e) {
            events.add(e);
        }
    }

    private void readRequest(InputStream in) throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Reads a byte at a time until the blank line, so nothing past the request head is
        // consumed.
        while (!request.toString().endsWith("\r\n\r\n")) {
            request.write(in.read());
        }
        requests.add(request.toString());
    }

    static byte[] rtp(int sequence, byte[] payload) {
        // 4 bytes of interleave prefix plus a 12-byte RTP header.
        ByteBuffer packet = ByteBuffer.allocate(16 + payload.length);
        // Channel 0 carries RTP; the length counts the RTP packet, not this prefix.
        packet.put((byte) '$').put((byte) 0).putShort((short) (12 + payload.length));
        // Version 2, payload type 96 as in the SDP, timestamp stepping 9000 ticks (0.1 s at 90000
        // Hz) per packet, SSRC 42.
        packet.put((byte) 0x80).put((byte) 96).putShort((short) sequence).putInt(9000 * sequence).putInt(42);
        return packet.put(payload).array();
    }

    static byte[] withStartCode(byte[] nal) {
        return ByteBuffer.allocate(4 + nal.length).put(new byte[]{0, 0, 0, 1}).put(nal).array();
    }

    static byte[] bytes(ByteBuffer buffer) {
        byte[] result = new byte[buffer.remaining()];
        // Reads through a duplicate so the caller's buffer position stays where it was.
        buffer.duplicate().get(result);
        return result;
    }

    class Listener implements ClientListener {
        public void clientStopped(int id) { events.add("stopped"); }
        public void clientStarted(int id) { }
        public void clientPlaying(int id) { events.add("playing"); }
        public void clientPaused(int id) { events.add("paused"); }
        public void clientMediaFormatReady(MediaFormat format, StreamInfo info, int id) { events.add(format); }
        public void clientAudioMediaFormatReady(MediaFormat format, int id) { }
        /**
         * The sample bytes are copied into the queue; the keyFrame flag is not recorded.
         */
        public void clientFrame(VideoFrameBuffer buffer, boolean keyFrame) { events.add(bytes(buffer.getSampleBuffer())); }
        public void clientAudioFrame(AudioFrameBuffer buffer) { }
        public void clientTick(long tick) { }
        public void clientFailed(int errorCode, int id) { events.add("failed " + errorCode); }
        public void clientRedirect(RTSPRedirect redirect, int id) { }
        public void clientBuffering(boolean start, int id) { }
        public void clientLog(String output) { }
    }

    /** Starts the client against the camera and waits until it plays; a tunnel's GET is answered 200. */
    void play(ClientInterface client, Camera camera) throws Exception {
        start(client, camera.url());
        // Only a tunnelling camera reads a GET and answers with this status line.
        camera.accept(camera.tunnel ? "HTTP/1.0 200 OK" : null);
        camera.play();
        await("playing");
    }

    /** Starts the client on its own thread against the URL, as the player does. */
    void start(ClientInterface client, RTSPUrl url) {
        // The range npt now- set here is what the first test expects in PLAY's Range header.
        client.setDelegate(new Listener());
        client.setURL(url);
        RTSPTime time = new RTSPTime();
        time.setRangeType("npt");
        time.setRangeFrom("now");
        time.setRangeTo("");
        client.setTime(time);
        new Thread(client::start).start();
    }

    /** Waits for the listener to hear this, skipping what came before it. */
    void await(String event) throws InterruptedException {
        // The deadline is fixed once, so skipped events spend the same 10 seconds; a negative
        // remainder makes poll return at once.
        long end = System.currentTimeMillis() + 10000;
        for (Object next; (next = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (event.equals(next)) {
                return;
            }
        }
        throw new AssertionError("No " + event);
    }

    /** Waits for the next video frame the listener gets. */
    byte[] awaitFrame() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (Object next; (next = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (next instanceof byte[]) {
                return (byte[]) next;
            }
        }
        throw new AssertionError("No frame");
    }

    /**
     * A scripted camera on a local socket: plain RTSP, or RTSP tunnelled in HTTP (in HTTPS with the
     * stand-ins' certificate), where each request comes in base64 on a POST of its own and the
     * replies and media go back on the GET connection.
     */
    static class Camera implements AutoCloseable {
        final ServerSocket server;
        final boolean tunnel;
        Socket socket;
        OutputStream out;

        Camera(boolean tunnel) throws Exception {
            // TLS is used exactly when tunnelling, unless the two-flag constructor says otherwise.
            this(tunnel, tunnel);
        }

        Camera(boolean tunnel, boolean tls) throws Exception {
            this.tunnel = tunnel;
            server = tls ? tlsContext().getServerSocketFactory().createServerSocket(0) : new ServerSocket(0);
        }

        RTSPUrl url() {
            RTSPUrl url = new RTSPUrl();
            url.setUrl("rtsp://localhost/live");
            url.setUri("/live");
            url.setHost("localhost");
            url.setPort(server.getLocalPort());
            url.setUser("viewer");
            url.setPass("secret");
            return url;
        }

        /** Takes the client's connection; a tunnel answers its GET with this status line and headers. */
        void accept(String status) throws Exception {
            // Each accept replaces the connection that send writes to.
            socket = server.accept();
            out = socket.getOutputStream();
            if (tunnel) {
                // The GET's head is read and discarded before the status is sent back on the same
                // connection.
                head(socket.getInputStream());
                send((status + "\r\n\r\n").getBytes());
            }
        }

        /** The client's next request. */
        String request() throws Exception {
            if (!tunnel) {
                return head(socket.getInputStream());
            }
            // Every tunnelled request arrives on a POST connection of its own, closed once its
            // body is read.
            try (Socket post = server.accept()) {
                String head = head(post.getInputStream());
                // (?s) lets .* span lines so the digits of Content-Length are pulled out of the
                // whole head.
                byte[] body = new byte[Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"))];
                new DataInputStream(post.getInputStream()).readFully(body);
                return new String(Base64.decode(body, 0), StandardCharsets.US_ASCII);
            }
        }

        void send(byte[] data) throws Exception {
            out.write(data);
            out.flush();
        }

        /** Answers DESCRIBE, SETUP and PLAY, and sends a frame of 600 bytes with the PLAY reply. */
        void play() throws Exception {
            request();
            byte[] sdp = SDP.getBytes(StandardCharsets.US_ASCII);
            // The SDP is ASCII, so its byte count matches the appended string.
            send(("RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Length: " + sdp.length + "\r\n\r\n" + SDP).getBytes());
            request();
            send("RTSP/1.0 200 OK\r\nCSeq: 2\r\nSession: 12345678;timeout=60\r\n\r\n".getBytes());
            request();
            byte[] reply = "RTSP/1.0 200 OK\r\nCSeq: 3\r\nRange: npt=now-\r\n\r\n".getBytes();
            byte[] nal = new byte[600];
            // First byte 0x41 marks a single NAL unit; the other 599 bytes stay zero.
            nal[0] = 0x41;
            // The reply and the 616-byte packet (600 + 16) go out in one write, so the client must
            // split them from one read.
            send(ByteBuffer.allocate(reply.length + 616).put(reply).put(rtp(1, nal)).array());
        }

        @Override
        public void close() throws Exception {
            // socket is still null if no connection was ever accepted.
            server.close();
            if (socket != null) {
                socket.close();
            }
        }

        /** A server context with the key and certificate of the stand-ins, which the device trusts. */
        private static SSLContext tlsContext() throws Exception {
            File dir = new File("target/stubs-test");
            // Needs python3 on the path; waitFor blocks until the script has written its files
            // into dir.
            new ProcessBuilder("python3", "-c", "import sys; sys.path.insert(0, 'stubs/server'); "
                    + "from server import certificate; certificate(sys.argv[1])", dir.getPath()).inheritIO().start().waitFor();
            Host.trustCertificate();
            String pem = new String(Files.readAllBytes(new File(dir, "key.pem").toPath()), StandardCharsets.US_ASCII);
            // Drops the armour lines and all whitespace, leaving Base64 of a PKCS#8 key.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                    Base64.decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""), 0)));
            Certificate certificate;
            try (FileInputStream in = new FileInputStream(new File(dir, "cert.pem"))) {
                certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            // An empty in-memory store; the empty key password must match the one given to
            // keys.init.
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("camera", key, new char[0], new Certificate[]{certificate});
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, new char[0]);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers take the platform defaults; only the server side presents a
            // certificate.
            context.init(keys.getKeyManagers(), null, null);
            return context;
        }
    }

    /**
     * Stops with EOFException if the stream ends before the blank line.
     */
    static String head(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int next = in.read();
            if (next == -1) {
                throw new java.io.EOFException();
            }
            head.write(next);
        }
        return head.toString();
    }
}
