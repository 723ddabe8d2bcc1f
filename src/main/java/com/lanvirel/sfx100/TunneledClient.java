/*
 * Runs an RTSP session tunnelled over HTTP. One long-lived GET connection carries every server
 * reply and all interleaved media, while each RTSP request goes out as the body of its own
 * short-lived POST connection that shares the same X-Sessioncookie. start opens the GET socket and
 * sends the tunnel GET; a 200 reply leads to describe, which calls setup, which calls play, and
 * each waits on the GET source for its reply. The first play then stays in rtpPacket, which splits
 * the GET stream into RTP units for RTPFrame and inline RTSP messages until the stream ends.
 * RTPFrame calls back with decoded units for the ClientListener delegate, and Handlers on the
 * constructing thread drive the 30-second OPTIONS keepalive and optional paced rendering.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

public class TunneledClient implements RTPFrame.OnRTSPFrameListener, Constants, ClientInterface {
    /**
     * setupPostSocket replaces this for every request, and closePostSocket closes it once that
     * request's reply has been read.
     */
    private Socket rtspPOSTSocket;
    /**
     * The receiving side of the tunnel, opened once per start and kept for the whole session, so
     * every reply and all media arrive through tcpGETSource.
     */
    private Socket rtspGETSocket;
    private BufferedSink tcpPOSTSink;
    private BufferedSource tcpGETSource;
    private BufferedSink tcpGETSink;

    /**
     * Single read buffer for the GET stream, shared by every request method and the packet parser;
     * error paths close it, and start allocates a fresh one.
     */
    private Buffer bufferData;
    /**
     * Receives the SDP body of the DESCRIBE reply before it is handed to the RTSPDescribe.
     */
    private Buffer describeData;
    private Buffer rtpData;

    private int contentLength;

    /**
     * Random UUID sent as X-Sessioncookie on the GET and on every POST, so the server can pair the
     * connections into one tunnel.
     */
    private String sessionCookie;

    /**
     * Frame queue used only when usingBuffer is set; start creates it, and teardown and forceStop
     * drop it.
     */
    private ArrayList<VideoFrameBuffer> videoBuffer;
    private VideoFrameBuffer frameBuffer;
    private int bufferCount;
    private int bufferAttempts;
    private boolean buffering;

    private boolean usingBuffer;
    private RTPFrame rtpFramer;
    private boolean describing;
    private boolean cancelTimer;
    private Constants.RTSPState state;
    private RTSPUrl url;

    /**
     * Completed request objects in the order they finish; forceStop clears the list.
     */
    private ArrayList<RTSPCommand> transactions;
    /**
     * RTSP CSeq counter, reset by start and incremented before each request is built.
     */
    private int cSeq;
    private int clientTag;
    private String session;
    private Auth auth;
    public ClientListener delegate;

    private int preferredPayload;

    private int height;
    private int width;

    /**
     * CRLFCRLF, the blank line that ends HTTP and RTSP headers; endOfHeader is searched for in
     * bufferData to find where a header block stops.
     */
    private byte[] eohBytes;
    private ByteString endOfHeader;
    private boolean nativePause;
    private boolean retry;
    private int retryCount;

    private Handler keepAliveHandler;
    private Runnable keepAliveRunnable;

    private int authAttempts;
    private float currentFrameRate;
    private RTSPTime rtspTime;

    private long packetCount;
    private long packetPosition;
    private long packetRemaining;

    /**
     * Length of the unit being assembled, or -1 when the next bytes should be a new '$' header or
     * an RTSP start line.
     */
    private long rtpLength;
    private long remainingBytesInBuffer;
    private int lengthChar;
    private boolean startedTimer;
    private byte[] announceHeaders;
    private boolean isAnnounce;
    private boolean isAnnounceData;
    private boolean isRedirect;
    private boolean isSetParam;
    private boolean isRTSPCommand;
    private int rtpChannel;
    private int headerLength;
    private long processCount;
    private boolean payloadPreselected;
    private boolean UDP;

    private Handler renderHandler;
    private Runnable renderRunnable;
    private int readTag;
    private int writeTag;
    private String firstLine;
    private int clCount;

    /**
     * Handler() binds both timers to the Looper of the thread running the constructor, so
     * keepalive and render callbacks run on that thread.
     */
    public TunneledClient() {
        this.transactions = new ArrayList<>();
        this.cSeq = 0;
        this.usingBuffer = false;
        this.rtpFramer = new RTPFrame();
        this.rtpFramer.delegate = this;

        this.eohBytes = new byte[]{'\r', '\n', '\r', '\n'};
        this.endOfHeader = ByteString.of(eohBytes, 0, 4);
        this.retryCount = 0;
        this.rtpLength = -1;

        // Initialize keepAlive Handler and Runnable
        this.keepAliveHandler = new Handler();
        // Reposts itself after each keepalive, which sends an OPTIONS request every 30 seconds
        // until teardown or forceStop removes the callback.
        this.keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                keepalive();
                keepAliveHandler.postDelayed(this, 30000);
            }
        };

        // Initialize rendering handler and runnable
        this.renderHandler = new Handler();
        // Delivers one buffered frame, then reschedules after one frame period: at 25 fps the
        // delay is 1000 / 25 = 40 ms.
        this.renderRunnable = new Runnable() {
            @Override
            public void run() {
                sendVideoBuffer();
                renderHandler.postDelayed(this, (long)(1.0 / currentFrameRate * 1000.0));
            }
        };

        this.sessionCookie = UUID.randomUUID().toString();

        System.out.println("TunneledClient init");
    }

    /**
     * Closes the sink before the socket, so bytes still buffered in the sink are flushed first;
     * close failures are ignored.
     */
    private void closePostSocket() {
        try {
            this.tcpPOSTSink.close();
            this.rtspPOSTSocket.close();
        } catch (IOException ce) {

        }
    }


    /**
     * Sends DESCRIBE on a new POST connection and waits on the GET stream for the reply. A usable
     * SDP points url at the video control URL and continues with setup. A reply without a body is
     * either an authentication challenge or a failure. Failures are reported as 1000 when no media
     * session is parsed, 1001 when the video subsession has no attributes, 401 after a repeated
     * challenge, and 500 for other replies or I/O errors.
     */
    private void describe() {
        System.out.println("Client describe");
        this.cSeq++;
        this.describing = true;
        this.bufferData.clear();
        RTSPDescribe rtspDescribe = new RTSPDescribe();
        rtspDescribe.setcSeq(cSeq);
        rtspDescribe.setAuth(this.auth);
        rtspDescribe.setUseHTTP(true);
        rtspDescribe.startWithURL(this.url);
        // Sets a 15-second read deadline on the GET source; if the reply doesn't arrive in time,
        // the read throws an IOException and the catch reports 500.
        startTransactionTimer();

        try {
            System.out.println("Write Describe");
            if (!setupPostSocket()) {
                throw new IOException("POST connection failed");
            }
            this.writeTag = rtspDescribe.getTag();
            this.readTag = rtspDescribe.getTag();
            byte[] rawOutData = rtspDescribe.getTransaction().getRequest().getData();
            // The HTTP POST headers go first, with a Content-Length equal to the RTSP request's
            // size, and then the request itself follows as the body.
            this.tcpPOSTSink.write(buildPOST(rawOutData.length));
            this.tcpPOSTSink.write(rawOutData);
            this.tcpPOSTSink.flush();

            boolean headerFound = false;
            long headerLen;
            System.out.println("Read Describe");
            // The first read takes whatever is available, up to 512 bytes; the loop keeps reading
            // until the blank line after the headers is buffered.
            this.tcpGETSource.read(this.bufferData, 512L);
            this.remainingBytesInBuffer = 0;
            while (!headerFound) {
                headerLen = bufferData.indexOf(endOfHeader);
                if (headerLen == -1) {
                    System.out.println("Read Describe");
                    if (this.tcpGETSource.read(this.bufferData, 1024L) == -1) {
                        throw new EOFException();
                    }
                }
                else {
                    // Counts the bytes already read past the header block. With 700 bytes buffered
                    // and the blank line at index 296, 700 - 300 = 400 remain.
                    this.remainingBytesInBuffer = this.bufferData.size() - (headerLen + 4);
                    // Consumes the headers, so bufferData now starts at the body.
                    byte[] headers = bufferData.readByteString(headerLen + 4).toByteArray();
                    String headerString = new String(headers, Charset.defaultCharset());
                    System.out.println("Client Headers = " + headerString);
                    String[] headerLines = headerString.split("[\\r\\n]+");
                    long contentLength = 0;
                    for (String headerLine : headerLines) {
                        if (headerLine.startsWith("Content-Length")) {
                            contentLength = parseContentLength(headerLine) -1;
                        }
                    }

                    // A positive length means an SDP body follows; it is read until bufferData
                    // holds contentLength bytes and then copied into describeData.
                    if (contentLength > 0) {
                        System.out.println("remainingBytesInBuffer = " + remainingBytesInBuffer);
                        while (bufferData.size() < contentLength) {
                            if (this.tcpGETSource.read(bufferData, contentLength - bufferData.size()) == -1) {
                                throw new EOFException();
                            }
                        }
                        bufferData.copyTo(describeData, 0, contentLength);
                        clearTransactionTimer();
                        rtspDescribe.receivedResponse(headers, describeData.readByteArray());
                        if (rtspDescribe.getMediaSession() != null) {

                            MediaSubsessionAttributes videoAttributes = rtspDescribe.getMediaSession().getSubsessions().get("video").getAttributes();
                            if (videoAttributes != null) {
                                if (videoAttributes.getControl().startsWith("rtsp")) {
                                    this.url.setUrl(videoAttributes.getControl());
                                }
                                else {
                                    String controlURL = String.format("%s/%s", this.url.getUrl(), videoAttributes.getControl());
                                    this.url.setUrl(controlURL);
                                }
                                this.rtpFramer.setSession(rtspDescribe.getMediaSession());
                                // setup runs the rest of the start chain, including play, before
                                // this call returns, so the lines after the loop run only once
                                // that chain has ended.
                                setup();

                            } else {
                                this.delegate.clientFailed(1001, this.clientTag);
                                this.bufferData.clear();
                                this.bufferData.close();

                            }
                        } else {
                            this.delegate.clientFailed(1000, this.clientTag);
                            this.bufferData.clear();
                            this.bufferData.close();

                        }
                    }
                    else
                    {
                        rtspDescribe.receivedResponse(headers, null);
                        clearTransactionTimer();
                        if (rtspDescribe.isNeedAuth()) {
                            this.authAttempts += 1;
                            this.auth = new Auth(rtspDescribe.getAuthHeader());
                            this.auth.setUrl(this.url);
                            // authAttempts starts at 0, so the first challenge retries DESCRIBE
                            // with the new credentials and the second one fails with 401.
                            if (this.authAttempts < 2) {
                                describe();
                            } else {
                                this.delegate.clientFailed(401, this.clientTag);
                                this.bufferData.clear();
                                this.bufferData.close();

                            }
                        }
                        else {
                            this.delegate.clientFailed(500, this.clientTag);
                            this.bufferData.clear();
                            this.bufferData.close();
                        }
                    }
                    headerFound = true;
                }
            }

            this.transactions.add(rtspDescribe);
            closePostSocket();

        } catch (IOException e) {
            // A read timeout, an EOF or a failed POST connection all end here.
            clearTransactionTimer();
            this.bufferData.clear();
            this.bufferData.close();
            if (this.delegate!=null) this.delegate.clientFailed(500, this.clientTag);
        }

    }

    /**
     * Reads the value after the 16-character prefix "Content-Length: ", so "Content-Length: 512"
     * gives 512; a negative, non-numeric or too-short value gives -1.
     */
    private static long parseContentLength(String headerLine) {
        try {
            long value = Long.parseLong(headerLine.substring(16).trim());
            return value >= 0 ? value : -1;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Opens the GET socket to the URL's host and port and wraps it in buffered Okio sink and
     * source; a lookup or connect failure returns false, and start then reports 1002.
     */
    private boolean setupSocket() {
        System.out.println("Client setupSocket: " + this.url.getHost() + ":" + this.url.getPort());
        try {
            this.rtspGETSocket = new Socket(InetAddress.getByName(this.url.getHost()), this.url.getPort());
            System.out.println("Setup GET OKIO Source and Sink");
            this.tcpGETSink = Okio.buffer(Okio.sink(this.rtspGETSocket));
            this.tcpGETSource = Okio.buffer(Okio.source(this.rtspGETSocket));

        } catch (IOException ce) {
            System.err.println(ce.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Opens a new POST socket for one request; only a sink is created because replies arrive on
     * the GET connection.
     */
    private boolean setupPostSocket() {
        System.out.println("Client setupPostSocket: " + this.url.getHost() + ":" + this.url.getPort());
        try {
            this.rtspPOSTSocket = new Socket(InetAddress.getByName(this.url.getHost()), this.url.getPort());
            System.out.println("Setup POST OKIO Sink");
            this.tcpPOSTSink = Okio.buffer(Okio.sink(this.rtspPOSTSocket));

        } catch (IOException ce) {
            System.err.println(ce.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Opens the tunnel with an HTTP/1.0 GET that accepts application/x-rtsp-tunnelled, then
     * branches on the HTTP status of the reply.
     */
    private void startGet() {
        // Method and URI feed the digest response, which must cover the same method and URI as the
        // request line.
        Map<String, String> kvMap = new HashMap<>();
        kvMap.put("method", "GET");
        kvMap.put("uri", this.url.getUri());

        StringBuilder request = new StringBuilder();
        request.append(String.format("GET %s HTTP/1.0\r\n", this.url.getUri()));
        request.append(String.format("X-Sessioncookie: %s\r\n", this.sessionCookie));
        request.append(String.format("Host: %s\r\n", this.url.getHost()));
        request.append("Accept: application/x-rtsp-tunnelled\r\n");
        request.append("Connection: keep-alive\r\n");
        // Logged before the credentials go in
        Log.d("TunneledClient",request.toString());
        if (this.auth!=null) {
            if (this.auth.isDigest()) {
                request.append(this.auth.encodeDigest(kvMap));

            } else {
                request.append(this.auth.encodeBasic());
            }
            // The credential header is followed by the CRLF that ends it and the blank line that
            // ends the request; without auth, only the blank line is added because the last header
            // already ends in CRLF.
            request.append("\r\n\r\n");
        } else {
            request.append("\r\n");
        }
        try {
            this.writeTag = RTSPTransaction.TAG_TUNNEL_GET;
            this.readTag = RTSPTransaction.TAG_TUNNEL_GET;
            this.tcpGETSink.write(request.toString().getBytes());
            this.tcpGETSink.flush();
            this.tcpGETSource.read(this.bufferData, 512L);
            this.remainingBytesInBuffer = 0;
            boolean headerFound = false;
            long headerLength;
            while (!headerFound) {
                headerLength = this.bufferData.indexOf(endOfHeader);
                if (headerLength == -1) {
                    if (this.tcpGETSource.read(this.bufferData, 512L) == -1) {
                        throw new EOFException();
                    }
                }
                else {
                    this.remainingBytesInBuffer = this.bufferData.size() - (headerLength + 4);
                    Log.d("TunneledClient", this.bufferData.toString());
                    byte[] headers = bufferData.readByteString(headerLength + 4).toByteArray();
                    String headerString = new String(headers, Charset.defaultCharset());
                    System.out.println("Client Headers = " + headerString);
                    String[] headerLines = headerString.split("[\\r\\n]+");
                    String[] headerItems = headerLines[0].split(" ");
                    // The status is the second space-separated field of the first line, so
                    // "HTTP/1.0 200 OK" gives 200.
                    int statusCode = Integer.parseInt(headerItems[1]);
                    // Any bytes after the headers are dropped along with them.
                    this.bufferData.clear();
                    if (statusCode == 200) {
                        describe();
                    } else if (statusCode==401 && this.auth == null) {
                        // Handles only the first 401: it builds credentials and reopens the
                        // tunnel. A 401 that comes once auth is set falls through to the failure
                        // branch.
                        buildAuth(headerLines);
                    } else if (this.delegate!=null) {
                        // Refused credentials, or any other answer, fail the start
                        this.delegate.clientFailed(statusCode==401 ? 401 : 500, this.clientTag);
                    }
                    headerFound = true;
                }
            }
        } catch (IOException e) {
            this.bufferData.clear();
            this.bufferData.close();
            if (this.delegate!=null) this.delegate.clientFailed(500, this.clientTag);
        }

    }

    /**
     * Takes the challenge after the 18-character prefix "WWW-Authenticate: "; if several lines
     * match, the last one wins. The unauthenticated GET connection is closed and start reopens it,
     * so the next GET carries credentials. Without a challenge line nothing happens and no failure
     * is reported.
     */
    private void buildAuth(String[] headerLines) {
        boolean authenticateFound = false;
        String authStr = null;
        for (String headerLine : headerLines) {
            if (headerLine.startsWith("WWW-Authenticate")) {
                authStr = headerLine.substring(18);
                authenticateFound = true;
            }
        }
        if (authenticateFound) {
            this.auth = new Auth(authStr);
            this.auth.setUrl(getURL());
            try {
                this.tcpGETSink.close();
                this.tcpGETSource.close();
                this.rtspGETSocket.close();

            } catch (IOException e) {
            }
            start();
        }
    }

    /**
     * Builds only the HTTP header block for one tunnelled request. The caller writes the RTSP
     * request bytes after it as the body, so contentLength must be that body's length.
     */
    private byte[] buildPOST(int contentLength) {
        Map<String, String> kvMap = new HashMap<>();
        kvMap.put("method", "POST");
        kvMap.put("uri", this.url.getUri());

        StringBuilder request = new StringBuilder();
        request.append(String.format("POST %s HTTP/1.0\r\n", this.url.getUri()));
        request.append(String.format("X-Sessioncookie: %s\r\n", this.sessionCookie));
        request.append(String.format("Host: %s\r\n", this.url.getHost()));
        request.append(String.format("Content-Length: %s\r\n", contentLength + ""));
        request.append("Content-Type: application/x-rtsp-tunnelled\r\n");
        // Logged before the credentials go in
        Log.d("TunneledClient",request.toString());
        if (this.auth!=null) {
            if (this.auth.isDigest()) {
                request.append(this.auth.encodeDigest(kvMap));

            } else {
                request.append(this.auth.encodeBasic());
            }
            request.append("\r\n\r\n");
        } else {
            request.append("\r\n");
        }

        return request.toString().getBytes();

    }

    /**
     * Stops everything locally without sending TEARDOWN: it clears the queue and timers and closes
     * the GET connection. Then it either restarts or reports 1002. With retry set, the first call
     * raises retryCount to 1 and restarts; the next raises it to 2 and fails.
     */
    private void forceStop() {
        this.describing = false;
        if (this.videoBuffer!=null) {
            this.videoBuffer.clear();
            this.videoBuffer = null;
        }
        this.keepAliveHandler.removeCallbacks(this.keepAliveRunnable);
        this.renderHandler.removeCallbacks(this.renderRunnable);
        this.state = RTSPState.STOPPED;
        this.transactions.clear();
        try {
            this.tcpGETSink.close();
            this.tcpGETSource.close();
            this.rtspGETSocket.close();

        } catch (IOException e) {
        }
        if (this.retry) {
            this.retryCount += 1;
            if (this.retryCount<2) {
                start();
            } else {
                this.retry = false;
                this.retryCount = 0;
                if (this.delegate!=null) this.delegate.clientFailed(1002, this.clientTag);
            }

        } else {

            this.retry = false;
            this.retryCount = 0;
            if (this.delegate!=null) this.delegate.clientFailed(1002, this.clientTag);
        }

    }

    /**
     * Sends OPTIONS on a fresh POST connection to keep the session alive.
     */
    private void keepalive() {
        this.cSeq += 1;
        RTSPOptions rtspOptions = new RTSPOptions();
        rtspOptions.setcSeq(cSeq);
        rtspOptions.setSession(this.session);
        rtspOptions.setUseHTTP(true);
        rtspOptions.setAuth(this.auth);
        rtspOptions.startWithURL(this.url);


        try {
            if (!setupPostSocket()) {
                throw new IOException("POST connection failed");
            }
            this.writeTag = rtspOptions.getTag();
            this.readTag = rtspOptions.getTag();
            byte[] rawOutData = rtspOptions.getTransaction().getRequest().getData();
            if(this.tcpPOSTSink!=null) {
                this.tcpPOSTSink.write(buildPOST(rawOutData.length));
                this.tcpPOSTSink.write(rawOutData);
                this.tcpPOSTSink.flush();
                // The reply is read here only while paused. While playing, the GET stream goes
                // through interleavedPacket, which treats a message starting with 'R', as in
                // RTSP/1.0, as an inline RTSP message.
                if (this.state == Constants.RTSPState.PAUSED) {
                    if (this.tcpGETSource != null) {
                        this.tcpGETSource.read(this.bufferData, 512L);
                        this.remainingBytesInBuffer = 0;
                        boolean headerFound = false;
                        long headerLength;
                        while (!headerFound) {
                            headerLength = this.bufferData.indexOf(endOfHeader);
                            if (headerLength == -1L) {
                                if (this.tcpGETSource.read(this.bufferData, 512L) == -1) {
                                    throw new EOFException();
                                }
                            } else {
                                this.remainingBytesInBuffer = this.bufferData.size() - (headerLength + 4);
                                headerFound = true;
                                Buffer headerBuffer = new Buffer();
                                headerBuffer.write(this.bufferData, headerLength + 4);
                                byte[] optionData = headerBuffer.readByteArray();
                                rtspOptions.receivedResponse(optionData, null);

                            }
                        }
                    }
                }
                this.transactions.add(rtspOptions);
                closePostSocket();
            }

        } catch (IOException e) {
            // On failure only the POST side is closed; the session and the GET connection stay as
            // they are.
            this.bufferData.clear();
            this.bufferData.close();
            closePostSocket();
        }

    }

    /**
     * Drains bufferData into complete units: '$'-framed RTP or RTCP, or RTSP messages sent inline
     * by the server. A unit whose bytes aren't all buffered yet is left for the next call.
     * rtpLength keeps the pending length, and the header already consumed is not read again.
     */
    private void interleavedPacket() throws IOException {
        this.packetPosition = 0;
        this.packetRemaining = this.bufferData.size();
        while (this.packetRemaining > 0) {
            if (this.rtpLength == -1) {
                // Fewer than 4 bytes can't hold a '$' header, so parsing waits for more data.
                if (this.packetRemaining < 4) {
                    return;
                }
                // '$' starts an interleaved RTP/RTCP packet; 'R', 'S' and 'A' start an RTSP message
                byte startByte = this.bufferData.getByte(this.packetPosition);
                if (startByte=='$') {
                    byte[] rtpHeader = this.bufferData.readByteArray(4);
                    int highLen = rtpHeader[2] & 0xff;
                    int lowLen = rtpHeader[3] & 0xff;
                    this.isRTSPCommand = false;
                    this.rtpChannel = rtpHeader[1];
                    // Byte 1 is the channel and bytes 2-3 the big-endian length: 24 00 01 F4 gives
                    // channel 0 and (1 << 8) | 244 = 500 bytes.
                    this.rtpLength = (highLen << 8) | lowLen;
                    this.packetRemaining-=4;

                }
                else if (startByte=='R' || startByte=='S' || startByte=='A') {
                    System.out.println("startByte = " + startByte);
                    // RTSP messages carry no length prefix, so the parser searches for the end of
                    // the header block; if that blank line isn't buffered yet, everything waits
                    // for the next read.
                    long headerLength = this.bufferData.indexOf(endOfHeader);
                    if (headerLength==-1) {
                        this.rtpLength = -1;
                        this.packetRemaining = 0;
                        return;
                    }
                    else {
                        // Only the header block is taken here; an ANNOUNCE body is handled
                        // separately below.
                        this.rtpLength = headerLength + 4;
                        this.isRTSPCommand = true;
                        System.out.println("RTSP Packet Length - " + this.rtpLength);
                    }

                }
                else {
                    // An unknown first byte means framing is lost, so the whole buffer is
                    // discarded and parsing restarts with the next read.
                    this.bufferData.clear();
                    return;
                }
            }
            // For a partial unit the loop breaks and keeps rtpLength, so the next call completes
            // the unit.
            if (this.packetRemaining >= this.rtpLength) {

                if (this.rtpData !=null){
                    this.rtpData.clear();
                    this.rtpData = null;
                }
                this.rtpData = new Buffer();
                this.rtpData.write(this.bufferData.readByteArray(this.rtpLength));
                if (this.isRTSPCommand) {
                    System.out.println("this.bufferData.size() = " + this.bufferData.size());
                    System.out.println("this.rtpData.size() = " + this.rtpData.size());
                }
                this.packetRemaining-=this.rtpLength;
                // Channel 0 carries RTP. RTSP messages are excluded here because rtpChannel still
                // holds the channel of the last '$' unit.
                if (this.rtpChannel == 0 && this.rtpData.size() > 0 && !this.isRTSPCommand) {
                    // Set by the ANNOUNCE branch below: this unit is the ANNOUNCE body, and it
                    // becomes the framer's new session with payload "0" selected.
                    if (this.isAnnounceData) {
                        ByteString data = this.rtpData.readByteString();
                        System.out.println(data.toString());
                        this.isAnnounceData = false;

                        this.cSeq++;
                        RTSPAnnounce rtspAnnounce = new RTSPAnnounce();
                        rtspAnnounce.setcSeq(cSeq);
                        rtspAnnounce.setAuth(this.auth);
                        rtspAnnounce.receivedResponse(this.announceHeaders, data.toByteArray());
                        this.rtpFramer.setSession(rtspAnnounce.getMediaSession());
                        this.rtpFramer.getSession().setSelectedPayload("0");
                        this.transactions.add(rtspAnnounce);

                    } else {
                        // RTP gets a clone so rtpData can be cleared below.
                        RTP rtpPacket = new RTP(this.rtpData.clone());
                        rtpPacket.setRtspTime(this.rtspTime);
                        this.rtpFramer.processRTP(rtpPacket);

                    }
                }
                // Channel 1 (RTCP) is only logged.
                if (this.rtpChannel == 1) {
                    System.out.println("RTCP Frame");

                }
                // Reset so the next bytes are read as a new header, unless the ANNOUNCE branch
                // below sets a body length.
                this.rtpLength = -1;
                if (this.isRTSPCommand) {

                    this.isRTSPCommand = false;
                    ByteString byteString = this.rtpData.readByteString();
                    String rtspString = byteString.string(Charset.defaultCharset());
                    System.out.println(rtspString);

                    this.isAnnounce = false;
                    this.isRedirect = false;
                    this.isSetParam = false;
                    if (rtspString.startsWith("ANNOUNCE")) {
                        this.isAnnounce = true;
                    }

                    if (rtspString.startsWith("SETPARAMETER")) {
                        this.isSetParam = true;
                    }

                    if (rtspString.startsWith("REDIRECT")) {
                        this.isRedirect = true;
                    }

                    if (this.isAnnounce) {
                        this.announceHeaders = byteString.toByteArray();
                        String[] headers = rtspString.split("[\\r\\n]+");
                        long contentLen = -1;
                        for (String header : headers) {
                            if (header.startsWith("Content-Length")) {
                                contentLen = parseContentLength(header);
                            }
                        }
                        // Makes the next rtpLength bytes the ANNOUNCE body and skips header
                        // detection; for example, Content-Length: 300 takes the next 300 bytes,
                        // whatever they begin with.
                        this.rtpLength = contentLen;
                        this.isAnnounceData = true;
                        this.isAnnounce = false;

                    }

                    if (this.isRedirect) {
                        this.isRedirect = false;

                        this.cSeq++;
                        RTSPRedirect rtspRedirect = new RTSPRedirect();
                        rtspRedirect.setcSeq(cSeq);
                        rtspRedirect.setAuth(this.auth);
                        rtspRedirect.receivedResponse(byteString.toByteArray(), null);
                        this.transactions.add(rtspRedirect);
                        // A server REDIRECT ends the session through stop, which sends TEARDOWN.
                        stop();

                    }

                }

                this.rtpData.clear();
                this.rtpData = null;

            }
            else {
                break;
            }
        }

    }

    /**
     * Blocks on the GET source, reading up to 4096 bytes at a time and parsing after each read. It
     * returns only by exception: an EOFException when the server closes the tunnel, or an
     * IOException from the socket or timeout.
     */
    private void rtpPacket() throws IOException {
        while (true) {
            // The server closed the tunnel
            if (this.tcpGETSource.read(this.bufferData, 4096L) == -1) {
                throw new EOFException();
            }
            interleavedPacket();

        }

    }

    private void retry() {
        this.describing = false;
        this.isAnnounce = false;
        teardown();
    }

    /**
     * Hands the frame at the head of videoBuffer to the delegate and moves rtspTime to its
     * timestamp; renderRunnable calls it once per frame period.
     */
    private void sendVideoBuffer() {
        VideoFrameBuffer frameBuffer = this.videoBuffer.get(0);
        if (this.delegate!=null) {
            this.delegate.clientFrame(frameBuffer, frameBuffer.isKeyFrame());
            this.delegate.clientTick(frameBuffer.getTimestamp());
            this.rtspTime.setuFrom(frameBuffer.getTimestamp());
        }
    }

    /**
     * Sends SETUP, stores the session id from the reply, marks the client STARTED, reports
     * clientStarted and goes straight on to play.
     */
    private void setup() {
        System.out.println("Client setup");
        this.cSeq += 1;
        this.describing = false;
        this.bufferData.clear();
        RTSPSetup rtspSetup = new RTSPSetup();
        rtspSetup.setcSeq(cSeq);
        rtspSetup.setUseHTTP(true);
        rtspSetup.setAuth(this.auth);
        rtspSetup.startWithURL(this.url);
        startTransactionTimer();

        try {
            if (!setupPostSocket()) {
                throw new IOException("POST connection failed");
            }
            this.writeTag = rtspSetup.getTag();
            this.readTag = rtspSetup.getTag();
            byte[] rawOutData = rtspSetup.getTransaction().getRequest().getData();
            this.tcpPOSTSink.write(buildPOST(rawOutData.length));
            this.tcpPOSTSink.write(rawOutData);
            this.tcpPOSTSink.flush();
            boolean headerFound = false;
            long headerLength;
            this.tcpGETSource.read(this.bufferData, 512L);
            this.remainingBytesInBuffer = 0;
            while (!headerFound) {
                headerLength = this.bufferData.indexOf(endOfHeader);
                if (headerLength == -1) {
                    if (this.tcpGETSource.read(this.bufferData, 512L) == -1) {
                        throw new EOFException();
                    }
                }
                else {
                    this.remainingBytesInBuffer = bufferData.size() - (headerLength +4);
                    byte[] headers = bufferData.readByteString(headerLength +4).toByteArray();
                    rtspSetup.receivedResponse(headers, null);
                    this.session = rtspSetup.getSession();
                    this.state = RTSPState.STARTED;
                    this.delegate.clientStarted(this.clientTag);
                    clearTransactionTimer();
                    // play doesn't return while media flows, so the SETUP transaction is recorded
                    // and its POST socket closed only after playback ends.
                    play();
                    headerFound = true;
                }
            }

            this.transactions.add(rtspSetup);
            closePostSocket();

        } catch (IOException e) {
            this.bufferData.clear();
            this.bufferData.close();
            if (this.delegate!=null) this.delegate.clientFailed(500, this.clientTag);

        }

    }

    /**
     * The deadline applies to each read on the GET source until it is cleared, so the wait for a
     * reply is limited to 15 seconds.
     */
    private void startTransactionTimer() {
        this.tcpGETSource.timeout().timeout(15, TimeUnit.SECONDS);
    }

    /**
     * Called after each reply, and in the play path before the media loop, so gaps longer than 15
     * seconds in the media stream don't fail the read.
     */
    private void clearTransactionTimer() {
        this.tcpGETSource.timeout().clearTimeout();
    }

    private void setupKeepalive() {
        this.keepAliveHandler.postDelayed(this.keepAliveRunnable, 30000);
    }

    /**
     * Stops keepalive and rendering, drops queued frames and sends TEARDOWN on a new POST
     * connection. One chunk of the GET stream is read but not parsed, and the GET connection
     * itself stays open. A failed POST is not reported to the delegate.
     */
    private void teardown() {
        if (this.videoBuffer!=null) {
            this.videoBuffer.clear();
            this.videoBuffer = null;
        }
        this.keepAliveHandler.removeCallbacks(this.keepAliveRunnable);
        this.renderHandler.removeCallbacks(this.renderRunnable);
        this.cSeq += 1;
        RTSPTeardown rtspTeardown = new RTSPTeardown();
        rtspTeardown.setcSeq(cSeq);
        rtspTeardown.setUseHTTP(false);
        rtspTeardown.setAuth(this.auth);
        rtspTeardown.startWithURL(this.url);

        try {
            if (!setupPostSocket()) {
                throw new IOException("POST connection failed");
            }
            this.writeTag = rtspTeardown.getTag();
            this.readTag = rtspTeardown.getTag();
            byte[] rawOutData = rtspTeardown.getTransaction().getRequest().getData();
            this.tcpPOSTSink.write(buildPOST(rawOutData.length));
            this.tcpPOSTSink.write(rawOutData);
            this.tcpPOSTSink.flush();

            System.out.println("Read Describe");
            this.tcpGETSource.read(this.bufferData, 512L);

            if (!this.isRedirect) this.transactions.add(rtspTeardown);
            closePostSocket();

        } catch (IOException e) {
            this.bufferData.clear();
            this.bufferData.close();

        }
        clearTransactionTimer();
    }

    @Override
    public void audioMediaFormatReady(MediaFormat mediaFormat) {
        if (this.delegate!=null && mediaFormat!=null) this.delegate.clientAudioMediaFormatReady(mediaFormat, this.clientTag);
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    public RTSPTime getRtspTime() {
        return this.rtspTime;
    }

    public RTSPUrl getURL() {
        return this.url;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public void mediaFormatReady(MediaFormat mediaFormat, StreamInfo streamInfo) {
        if (this.delegate!=null && mediaFormat!=null) this.delegate.clientMediaFormatReady(mediaFormat, streamInfo, this.clientTag);
    }

    /**
     * Without usingBuffer, each unit goes straight to the delegate. With it, units are queued;
     * buffering ends once the queue reaches bufferCount and starts again when the queue holds
     * fewer than half a second of frames. Each restart raises the target by one second of frames
     * per attempt: at 30 fps with bufferAttempts 2 it becomes 60 frames. The render timer is
     * posted only while not buffering.
     */
    @Override
    public void newNALUnit(VideoFrameBuffer nalUnit, boolean isIFrame, long timestamp) {
        if (nalUnit==null) return;
        if (this.usingBuffer) {
            this.videoBuffer.add(nalUnit);
            if (this.videoBuffer.size()>=this.bufferCount) this.buffering = false;
            if (!this.buffering && (this.videoBuffer.size()<(this.currentFrameRate / 2))) {
                this.buffering = true;
                if (this.currentFrameRate>1) {
                    this.bufferCount = (int) (this.bufferAttempts * this.currentFrameRate);
                } else {
                    this.bufferCount = 1 * this.bufferAttempts;
                }
                this.bufferAttempts += 1;
            }
            if (this.delegate!=null) this.delegate.clientBuffering(this.buffering, this.clientTag);
            if (!this.buffering) renderHandler.postDelayed(this.renderRunnable, (long)(1.0 / this.currentFrameRate * 1000.0));

        }
        else {
            if (this.delegate!=null) {
                this.delegate.clientFrame(nalUnit, nalUnit.isKeyFrame());
                this.delegate.clientTick(nalUnit.getTimestamp());
                this.rtspTime.setuFrom(nalUnit.getTimestamp());
            }
        }

    }

    @Override
    public void newAudioNALUnit(AudioFrameBuffer nalUnit, long timestamp) {
        if (nalUnit==null) return;
        if (this.delegate!=null) {
            this.delegate.clientAudioFrame(nalUnit);
        }
    }
    /**
     * Sends PAUSE with the current rtspTime and waits for the reply header on the GET stream
     * before reporting clientPaused; the state is left at PAUSING. A failure is not reported to
     * the delegate.
     */
    @Override
    public void pause() {
        this.cSeq += 1;
        this.state = RTSPState.PAUSING;
        RTSPPause rtspPause = new RTSPPause();
        rtspPause.setcSeq(cSeq);
        rtspPause.setSession(this.session);
        rtspPause.setUseHTTP(true);
        rtspPause.setAuth(this.auth);
        rtspPause.setRtspTime(this.rtspTime);
        rtspPause.startWithURL(this.url);
        startTransactionTimer();

        try {
            if (!setupPostSocket()) {
                throw new IOException("POST connection failed");
            }
            this.writeTag = rtspPause.getTag();
            this.readTag = rtspPause.getTag();
            byte[] rawOutData = rtspPause.getTransaction().getRequest().getData();
            this.tcpPOSTSink.write(buildPOST(rawOutData.length));
            this.tcpPOSTSink.write(rawOutData);
            this.tcpPOSTSink.flush();

            boolean headerFound = false;
            long headerLength;
            this.tcpGETSource.read(this.bufferData, 512L);
            this.remainingBytesInBuffer = 0;
            while (!headerFound) {
                headerLength = this.bufferData.indexOf(endOfHeader);
                if (headerLength == -1) {
                    if (this.tcpGETSource.read(this.bufferData, 512L) == -1) {
                        throw new EOFException();
                    }
                }
                else
                {
                    this.remainingBytesInBuffer = bufferData.size() - (headerLength + 4);
                    byte[] pauseData = bufferData.readByteString(headerLength + 4).toByteArray();
                    rtspPause.receivedResponse(pauseData, null);
                    headerFound = true;
                }
            }
            clearTransactionTimer();
            this.delegate.clientPaused(this.clientTag);
            this.transactions.add(rtspPause);
            closePostSocket();
        } catch (IOException e) {
            this.bufferData.clear();
            this.bufferData.close();

        }
    }

    /**
     * Sends PLAY from the current rtspTime on a new POST connection.
     */
    @Override
    public void play() {
        System.out.println("Client play");
        this.cSeq += 1;
        RTSPPlay rtspPlay = new RTSPPlay();
        rtspPlay.setcSeq(cSeq);
        rtspPlay.setSession(this.session);
        rtspPlay.setUseHTTP(true);
        rtspPlay.setAuth(this.auth);
        rtspPlay.setRtspTime(this.rtspTime);

        rtspPlay.startWithURL(this.url);
        startTransactionTimer();
        try {
            if (!setupPostSocket()) {
                throw new IOException("POST connection failed");
            }
            this.writeTag = rtspPlay.getTag();
            this.readTag = rtspPlay.getTag();
            byte[] rawOutData = rtspPlay.getTransaction().getRequest().getData();
            this.tcpPOSTSink.write(buildPOST(rawOutData.length));
            this.tcpPOSTSink.write(rawOutData);
            this.tcpPOSTSink.flush();
            boolean headerFound = false;
            long headerLength;
            this.tcpGETSource.read(this.bufferData, 512L);
            // Only the first PLAY after SETUP (state STARTED) parses the reply and starts
            // receiving; in any other state only the first read is made before the method returns.
            if (this.state == Constants.RTSPState.STARTED) {
                this.state = Constants.RTSPState.RESTARTING;
                this.tcpGETSource.read(this.bufferData, 512L);
                while (!headerFound) {
                    headerLength = bufferData.indexOf(endOfHeader);
                    if(headerLength == -1) {
                        if (this.tcpGETSource.read(this.bufferData, 512L) == -1) {
                            throw new EOFException();
                        }
                    }
                    else
                    {

                        this.remainingBytesInBuffer = bufferData.size() - (headerLength +4);
                        byte[] playData = bufferData.readByteString(headerLength +4).toByteArray();
                        rtspPlay.receivedResponse(playData, null);
                        // Resets the parser state so the first interleaved byte after the reply
                        // starts a new unit.
                        this.rtpLength = -1;
                        this.headerLength = -1;
                        this.packetCount = 0;
                        this.processCount = 0;
                        headerFound = true;
                        clearTransactionTimer();
                        this.rtspTime = rtspPlay.getRtspTime();
                        MediaSubsession videoSubsession = this.rtpFramer.getSession().getSubsessions().get("video");
                        MediaSubsessionAttributes videoAttributes = videoSubsession.getAttributes();
                        // The clock rate from the video rtpmap converts RTP timestamps to time; 0
                        // falls back to 90000, the usual video rate.
                        this.rtspTime.setRtpClock(Integer.parseInt(videoAttributes.getRtpMap().get("CLOCK")));
                        if (this.rtspTime.getRtpClock()==0) this.rtspTime.setRtpClock(90000);
                        this.state = Constants.RTSPState.PLAYING;

                        setupKeepalive();
                        // rtpPacket reads until the stream ends, so playing is reported first
                        this.delegate.clientPlaying(this.clientTag);
                        rtpPacket();

                    }
                }
            }

            // Reached only on the non-STARTED path, because rtpPacket leaves only by exception.
            this.state = Constants.RTSPState.RESTARTING;
            this.transactions.add(rtspPlay);
            closePostSocket();
        } catch (IOException e) {
            // The end of playback also lands here: the EOF from rtpPacket is reported as 500.
            this.bufferData.clear();
            this.bufferData.close();
            if (this.delegate!=null) this.delegate.clientFailed(500, this.clientTag);
        }
    }

    @Override
    public void setDelegate(ClientListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void setTime(RTSPTime time) {
        this.rtspTime = time;
    }

    @Override
    public void setURL(RTSPUrl url) {
        this.url = url;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Resets the sequence, opens the GET connection and begins the chain through startGet. Buffers
     * are allocated fresh each time because the error paths close bufferData. A connect failure
     * reports 1002. buildAuth and forceStop also call this to reopen the tunnel.
     */
    @Override
    public void start() {


        this.cancelTimer = false;
        this.describing = false;
        this.cSeq = 0;
        System.out.println("TunneledClient start");
        if (setupSocket()) {
            this.bufferData = new Buffer();
            this.describeData = new Buffer();
            this.videoBuffer = new ArrayList<>();
            startGet();

        }
        else {
            if (this.delegate!=null) this.delegate.clientFailed(1002, this.clientTag);
        }
    }

    /**
     * Clears retry so that a later forceStop reports failure instead of restarting, then sends
     * TEARDOWN.
     */
    @Override
    public void stop() {
        this.describing = false;
        this.isRedirect = false;
        this.retry = false;
        teardown();

    }
}
