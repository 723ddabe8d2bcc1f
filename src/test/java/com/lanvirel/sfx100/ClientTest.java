package com.lanvirel.sfx100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The RTSP client against a scripted camera on a local socket: DESCRIBE, SETUP, PLAY, then
 * interleaved RTP carrying H.264.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    static final String SPS = "Z0IAKeKQFAe2AtwEBAaQeJEV";
    static final String PPS = "aM48gA==";
    static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=live\r\nt=0 0\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;profile-level-id=42001f;sprop-parameter-sets=" + SPS + "," + PPS + "\r\n"
            + "a=control:trackID=1\r\n";

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void playsInterleavedH264AfterDescribeSetupAndPlay() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread camera = new Thread(() -> serve(server));
        camera.start();

        Client client = new Client();
        client.setDelegate(new Listener());
        RTSPUrl url = new RTSPUrl();
        url.setUrl("rtsp://localhost/live?fps=5");
        url.setUri("/live?fps=5");
        url.setHost("localhost");
        url.setPort(server.getLocalPort());
        client.setURL(url);
        RTSPTime time = new RTSPTime();
        time.setRangeType("npt");
        time.setRangeFrom("now");
        time.setRangeTo("");
        client.setTime(time);
        Thread reader = new Thread(client::start);
        reader.start();

        assertEquals("playing", events.poll(10, TimeUnit.SECONDS));
        MediaFormat format = (MediaFormat) events.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(withStartCode(Base64.decode(SPS, 0)), bytes(format.getByteBuffer("csd-0")));
        assertArrayEquals(withStartCode(Base64.decode(PPS, 0)), bytes(format.getByteBuffer("csd-1")));
        // The FU-A fragments come out as one NAL unit with its header rebuilt (NRI 3, type 5).
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5, 6}, (byte[]) events.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 9, 9}, (byte[]) events.poll(10, TimeUnit.SECONDS));

        camera.join(10000);
        client.stop();
        assertEquals("stopped", events.poll(10, TimeUnit.SECONDS));

        assertTrue(requests.get(0), requests.get(0).startsWith("DESCRIBE rtsp://localhost/live?fps=5 RTSP/1.0\r\nCSeq: 1\r\n"));
        assertTrue(requests.get(1), requests.get(1).startsWith("SETUP rtsp://localhost/live?fps=5/trackID=1 RTSP/1.0\r\nCSeq: 2\r\n"));
        assertTrue(requests.get(1), requests.get(1).contains("Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n"));
        assertTrue(requests.get(2), requests.get(2).startsWith("PLAY rtsp://localhost/live?fps=5 RTSP/1.0\r\nCSeq: 3\r\n"));
        assertTrue(requests.get(2), requests.get(2).contains("Session: 12345678\r\n"));
        assertTrue(requests.get(2), requests.get(2).contains("Range: npt=now-\r\n"));
    }

    private void serve(ServerSocket server) {
        try (Socket socket = server.accept(); server) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            readRequest(in);
            byte[] sdp = SDP.getBytes(StandardCharsets.US_ASCII);
            out.write(("RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length + "\r\n\r\n").getBytes());
            out.write(sdp);
            readRequest(in);
            out.write("RTSP/1.0 200 OK\r\nCSeq: 2\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 12345678;timeout=60\r\n\r\n".getBytes());
            readRequest(in);
            out.write("RTSP/1.0 200 OK\r\nCSeq: 3\r\nRange: npt=now-\r\nRTP-Info: url=rtsp://localhost/live?fps=5/trackID=1;seq=1;rtptime=0\r\n\r\n".getBytes());
            out.write(rtp(1, new byte[]{0x7c, (byte) 0x85, 1, 2, 3}));
            out.write(rtp(2, new byte[]{0x7c, 0x45, 4, 5, 6}));
            out.write(rtp(3, new byte[]{0x41, 9, 9}));
            out.flush();
            Thread.sleep(1000);
        } catch (Exception e) {
            events.add(e);
        }
    }

    private void readRequest(InputStream in) throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        while (!request.toString().endsWith("\r\n\r\n")) {
            request.write(in.read());
        }
        requests.add(request.toString());
    }

    static byte[] rtp(int sequence, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(16 + payload.length);
        packet.put((byte) '$').put((byte) 0).putShort((short) (12 + payload.length));
        packet.put((byte) 0x80).put((byte) 96).putShort((short) sequence).putInt(9000 * sequence).putInt(42);
        return packet.put(payload).array();
    }

    static byte[] withStartCode(byte[] nal) {
        return ByteBuffer.allocate(4 + nal.length).put(new byte[]{0, 0, 0, 1}).put(nal).array();
    }

    static byte[] bytes(ByteBuffer buffer) {
        byte[] result = new byte[buffer.remaining()];
        buffer.duplicate().get(result);
        return result;
    }

    private class Listener implements ClientListener {
        public void clientStopped(int id) { events.add("stopped"); }
        public void clientStarted(int id) { }
        public void clientPlaying(int id) { events.add("playing"); }
        public void clientPaused(int id) { }
        public void clientMediaFormatReady(MediaFormat format, StreamInfo info, int id) { events.add(format); }
        public void clientAudioMediaFormatReady(MediaFormat format, int id) { }
        public void clientFrame(VideoFrameBuffer buffer, boolean keyFrame) { events.add(bytes(buffer.getSampleBuffer())); }
        public void clientAudioFrame(AudioFrameBuffer buffer) { }
        public void clientTick(long tick) { }
        public void clientFailed(int errorCode, int id) { events.add("failed " + errorCode); }
        public void clientRedirect(RTSPRedirect redirect, int id) { }
        public void clientBuffering(boolean start, int id) { }
        public void clientLog(String output) { }
    }
}
