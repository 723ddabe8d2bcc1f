/*
 * Holds the port and transport choice for an RTSP stream. The port is derived once, in the
 * constructor: tunnelled RTSP always gets 443, and plain RTSP gets either 554 or the port the
 * caller supplies. Neither setter recomputes the other field, so changing rtspOverHttp later
 * leaves the port as it was.
 */
package com.tellelin.android.data;

import java.io.Serializable;

public class StreamingParamsDTO implements Serializable {
    private static final int DEFAULT_RTSP_PORT = 554;
    private static final int DEFAULT_RTSP_OVER_HTTP_PORT = 80;
    private static final int DEFAULT_RTSP_OVER_HTTPS_PORT = 443;

    private int port;
    private boolean rtspOverHttp;

    /**
     * true gives port 443 and false gives port 554.
     */
    public StreamingParamsDTO(boolean rtspOverHttp) {
        this.rtspOverHttp = rtspOverHttp;
        if (rtspOverHttp) {
            this.port = DEFAULT_RTSP_OVER_HTTPS_PORT;
        } else {
            this.port = DEFAULT_RTSP_PORT;
        }
    }

    /**
     * The port argument applies only to plain RTSP. For example, (false, 8554) keeps 8554, but
     * (true, 8554) still gives 443.
     */
    public StreamingParamsDTO(boolean rtspOverHttp, int port) {
        this.rtspOverHttp = rtspOverHttp;
        if (rtspOverHttp) {
            this.port = DEFAULT_RTSP_OVER_HTTPS_PORT;
        } else {
            this.port = port;
        }
    }

    public int getPort() {
        return port;
    }

    public boolean isRtspOverHttp() {
        return rtspOverHttp;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRtspOverHttp(boolean rtspOverHttp) {
        this.rtspOverHttp = rtspOverHttp;
    }
}
