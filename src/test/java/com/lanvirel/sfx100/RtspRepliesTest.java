package com.lanvirel.sfx100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.Buffer;

/**
 * How the library reads RTSP replies and answers authentication challenges.
 */
@RunWith(RobolectricTestRunner.class)
public class RtspRepliesTest {

    private static RTSPUrl url() {
        RTSPUrl url = new RTSPUrl();
        url.setUrl("rtsp://localhost/live");
        url.setUri("/live");
        url.setHost("localhost");
        url.setUser("viewer");
        url.setPass("secret");
        return url;
    }

    private static RTSPDescribe describe(int cSeq, String reply, String sdp) {
        RTSPDescribe describe = new RTSPDescribe();
        describe.setcSeq(cSeq);
        describe.startWithURL(url());
        describe.receivedResponse(reply.getBytes(), sdp == null ? null : sdp.getBytes());
        return describe;
    }

    @Test
    public void describeReplyGivesTheMediaSessionOnlyForItsOwnCSeqAndStatus200() {
        String headers = "RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Length: " + ClientTest.SDP.length() + "\r\n\r\n";
        MediaSubsessionAttributes video = describe(1, headers, ClientTest.SDP).getMediaSession()
                .getSubsessions().get("video").getAttributes();
        assertEquals("90000", video.getRtpMap().get("CLOCK"));
        assertEquals("H264", video.getRtpMap().get("CODEC"));
        assertEquals(ClientTest.SPS + "," + ClientTest.PPS, video.getFmtp().get("SPROP-PARAMETER-SETS"));
        assertEquals("1", video.getFmtp().get("PACKETIZATION-MODE"));
        assertEquals("trackID=1", video.getControl());

        assertNull(describe(2, headers, ClientTest.SDP).getMediaSession());
        assertNull(describe(1, headers.replace("200 OK", "404 Not Found"), ClientTest.SDP).getMediaSession());
    }

    @Test
    public void unauthorizedDescribeKeepsTheChallenge() {
        RTSPDescribe describe = describe(1, "RTSP/1.0 401 Unauthorized\r\nCSeq: 1\r\n"
                + "WWW-Authenticate: Digest realm=\"cam\", nonce=\"abc\"\r\n\r\n", null);
        assertTrue(describe.isNeedAuth());
        assertEquals("Digest realm=\"cam\", nonce=\"abc\"", describe.getAuthHeader());
    }

    @Test
    public void setupReplyGivesTheSessionWithoutItsTimeout() {
        RTSPSetup setup = new RTSPSetup();
        setup.setcSeq(2);
        setup.startWithURL(url());
        setup.receivedResponse("RTSP/1.0 200 OK\r\nCSeq: 2\r\nSession: 4F2A;timeout=60\r\n\r\n".getBytes(), null);
        assertEquals("4F2A", setup.getSession());
    }

    @Test
    public void basicAuthorizationCarriesTheUrlCredentials() {
        Auth auth = new Auth("Basic realm=\"cam\"");
        auth.setUrl(url());
        assertFalse(auth.isDigest());
        assertEquals("Authorization: Basic dmlld2VyOnNlY3JldA==", auth.encodeBasic());
    }

    @Test
    public void digestAuthorizationAnswersTheChallenge() throws Exception {
        Map<String, String> request = new HashMap<>();
        request.put("method", "DESCRIBE");
        request.put("uri", "/live");
        String ha1 = md5("viewer:cam:secret");
        String ha2 = md5("DESCRIBE:/live");

        Auth plain = new Auth("Digest realm=\"cam\", nonce=\"abc\"");
        plain.setUrl(url());
        assertEquals("Authorization: Digest username=\"viewer\", realm=\"cam\", nonce=\"abc\", uri=\"/live\", nc=\"1\", "
                + "response=\"" + md5(ha1 + ":abc:" + ha2) + "\"", plain.encodeDigest(request));

        // The Digest challenge is read whether the Basic one comes before or after it.
        Auth basicFirst = new Auth("Basic realm=\"cam\", Digest realm=\"cam\", nonce=\"abc\"");
        basicFirst.setUrl(url());
        assertEquals(plain.encodeDigest(request).replace("nc=\"2\"", "nc=\"1\""), basicFirst.encodeDigest(request));

        Auth withQop = new Auth("Digest realm=\"cam\", nonce=\"abc\", qop=\"auth\", Basic realm=\"cam\"");
        withQop.setUrl(url());
        withQop.encodeDigest(request);
        String header = withQop.encodeDigest(request);
        Matcher m = Pattern.compile("nc=\"(\\d+)\", qop=\"auth\", cnonce=\"(\\w+)\", response=\"(\\w+)\"").matcher(header);
        assertTrue(header, m.find());
        assertEquals("2", m.group(1));
        assertEquals(md5(ha1 + ":abc:2:" + m.group(2) + ":auth:" + ha2), m.group(3));
    }

    @Test
    public void rtpPacketsGiveKeyFramesAggregatedUnitsAndEachAudioUnit() throws Exception {
        String sdp = ClientTest.SDP + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/16000/1\r\n"
                + "a=fmtp:97 streamtype=5;mode=AAC-hbr;config=1408;sizelength=13;indexlength=3;indexdeltalength=3\r\n"
                + "a=control:trackID=2\r\n";
        RTPFrame framer = new RTPFrame();
        framer.setSession(describe(1, "RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n", sdp).getMediaSession());
        List<String> units = new ArrayList<>();
        framer.delegate = new RTPFrame.OnRTSPFrameListener() {
            public void audioMediaFormatReady(MediaFormat format) { }
            public void mediaFormatReady(MediaFormat format, StreamInfo info) { }
            public void newAudioNALUnit(AudioFrameBuffer unit, long timestamp) {
                units.add("audio " + Arrays.toString(ClientTest.bytes(unit.getSampleBuffer())));
            }
            public void newNALUnit(VideoFrameBuffer unit, boolean key, long timestamp) {
                units.add((key ? "key " : "video ") + Arrays.toString(ClientTest.bytes(unit.getSampleBuffer())));
            }
        };
        // A key frame in two fragments, two units in one aggregation packet, two AAC units in one packet
        framer.processRTP(rtp(96, 0x7c, 0x85, 1, 2));
        framer.processRTP(rtp(96, 0x7c, 0x45, 3));
        framer.processRTP(rtp(96, 0x78, 0, 2, 0x41, 1, 0, 3, 0x65, 2, 3));
        framer.processRTP(rtp(97, 0, 32, 0, 2 << 3, 0, 3 << 3, 1, 2, 3, 4, 5));
        assertEquals(Arrays.asList("key [0, 0, 0, 1, 101, 1, 2, 3]", "video [0, 0, 0, 1, 65, 1]", "key [0, 0, 0, 1, 101, 2, 3]",
                "audio [1, 2]", "audio [3, 4, 5]"), units);
    }

    private static RTP rtp(int payloadType, int... payload) {
        Buffer packet = new Buffer().writeByte(0x80).writeByte(payloadType).writeShort(1).writeInt(0).writeInt(42);
        for (int b : payload) {
            packet.writeByte(b);
        }
        RTP rtp = new RTP(packet);
        RTSPTime time = new RTSPTime();
        time.setRangeType("npt");
        time.setRtpClock(90000);
        rtp.setRtspTime(time);
        return rtp;
    }

    @Test
    public void rangesAndResolutionsReadTheirUsualForms() {
        RTSPTime time = new RTSPTime();
        time.setRange("npt=now-");
        time.parse();
        assertTrue(time.isLive());
        time = new RTSPTime();
        time.setRange("npt=12.5-30");
        time.parse();
        assertEquals(12500, time.getuFrom());
        assertEquals(30000, time.getuTo());
        time.setRange("clock=20180806T111447Z-20180806T111547Z");
        time.parse();
        assertEquals(1533554087000L, time.getFrom());
        assertEquals(60000, time.getLength());

        // A resolution without its height keeps the height it had.
        SFX100Player player = new SFX100Player(RuntimeEnvironment.getApplication(), null);
        player.setVideoResolution("640x360");
        player.setVideoResolution("1280");
        assertEquals(1280, player.getVideoWidth());
        assertEquals(360, player.getVideoHeight());
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        return String.format("%032x", new BigInteger(1, digest));
    }
}
