/*
 * Splits an RTSP live-feed URL into optional credentials, host and path-with-query, then builds an
 * RTSPUrl, an RTSPTime for playback from the current moment, and an fps value read from the query.
 * parse must run first: until then the getters return null and getSfxFPS returns 0. Each call
 * replaces every result of the previous one.
 */
package com.tellelin.android.player.helpers;

import com.lanvirel.sfx100.RTSPTime;
import com.lanvirel.sfx100.RTSPUrl;

public class SFX100Helper {

    private String host;
    private String user;
    private String pass;
    private RTSPUrl rtspURL;
    private RTSPTime time;
    private int sfxFPS;

    /**
     * This will be used typically for the "Live feed" of a _SFX100 camera
     *
     * @param urlSFX rtsp://10.254.103.81/livestream?format=H264&fps=5&w=640&h=480
     */
    public void parse(String urlSFX) {
        rtspURL = null;
        time = null;
        // Credentials of an earlier URL do not carry over
        user = null;
        pass = null;
        String rtspString = urlSFX.substring("rtsp://".length());
        int end = rtspString.indexOf('/');
        int user_pass_end = rtspString.indexOf('@');
        String user_pass = null;
        if (user_pass_end != -1) {
            user_pass = rtspString.substring(0, user_pass_end);
            // The host is the text between '@' and the first '/', here cam.
            host = rtspString.substring(user_pass_end + 1, end);
        } else {
            host = rtspString.substring(0, end);
        }

        if (user_pass != null) {
            // Splits at the first ':', so any later ':' stays in the password.
            int password_index = user_pass.indexOf(':');
            user = user_pass.substring(0, password_index);
            pass = user_pass.substring(password_index + 1);
        }

        String uri = rtspString.substring(end);

        rtspURL = new RTSPUrl();
        // The rebuilt URL leaves out the credentials, which are handed over separately below.
        rtspURL.setUrl(String.format("rtsp://%s%s", host, uri));
        rtspURL.setUri(uri);
        rtspURL.setHost(host);
        if(user!=null) {
            rtspURL.setUser(user);
        }
        if(pass!=null) {
            rtspURL.setPass(pass);
        }

        // Normal-speed playback range that starts at now and has no end.
        time = new RTSPTime();
        time.setRangeType("npt");
        time.setRangeFrom("now");
        time.setRangeTo("");
        time.setScale("1.0");

        String fps_key = "fps=";
        sfxFPS = -1;
        int ind = uri.indexOf(fps_key);

        if (ind != -1) {
            String tmp_fps = uri.substring(ind);
            // fps may be the last query parameter, without a following '&'
            int fps_end = tmp_fps.indexOf('&');
            // For /live?fps=5&w=640 the suffix is fps=5&w=640, the '&' is at 5 and the value read
            // is 5.
            String str_fps = tmp_fps.substring(fps_key.length(), fps_end != -1 ? fps_end : tmp_fps.length());

            try {
                sfxFPS = Integer.parseInt(str_fps);
            } catch (NumberFormatException e) {
                sfxFPS = -1;
            }
        }
    }

    public String getHost() {
        return host;
    }

    public String getPass() {
        return pass;
    }

    public RTSPTime getRTSPTime() {
        return time;
    }

    public RTSPUrl getRTSPUrl() {
        return rtspURL;
    }

    public int getSfxFPS() {
        return sfxFPS;
    }

    public String getUser() {
        return user;
    }

}
