package com.lanvirel.sfx100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

        Auth withQop = new Auth("Digest realm=\"cam\", nonce=\"abc\", qop=\"auth\", Basic realm=\"cam\"");
        withQop.setUrl(url());
        withQop.encodeDigest(request);
        String header = withQop.encodeDigest(request);
        Matcher m = Pattern.compile("nc=\"(\\d+)\", qop=\"auth\", cnonce=\"(\\w+)\", response=\"(\\w+)\"").matcher(header);
        assertTrue(header, m.find());
        assertEquals("2", m.group(1));
        assertEquals(md5(ha1 + ":abc:2:" + m.group(2) + ":auth:" + ha2), m.group(3));
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        return String.format("%032x", new BigInteger(1, digest));
    }
}
