/*
 * Runs an RTSP session tunnelled over HTTP on TLS. One long-lived GET connection carries every
 * reply and all interleaved media, while each request goes out on its own short POST connection,
 * tied to the GET by a shared X-Sessioncookie. start opens the GET socket and calls startGet,
 * which on a 200 chains describe, setup and play on the same thread; play ends by running the read
 * loop rtpPacket, so start returns only once streaming stops or fails. The loop feeds
 * interleavedPacket, which splits the GET stream into RTP, RTCP and RTSP messages and passes media
 * to the RTPFrame, whose callbacks forward frames to the ClientListener delegate. stop, pause and
 * the keep-alive timer run on other threads and share the stopping, reading and tearingDown flags
 * with the loop; most failure paths notify the delegate only when closeAll is the first close
 * since start.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * Acts as the RTPFrame's listener, so depacketised audio and video and their media formats come
 * back through the overriding methods below; the ClientInterface methods are what callers use to
 * drive the session.
 */
public class TunneledClientSSL implements RTPFrame.OnRTSPFrameListener, Constants, ClientInterface {

    /**
     * Wires this client in as the framer's delegate and prepares per-instance state: rtpLength -1
     * marks that no interleaved message is in progress, endOfHeader is the CRLF CRLF sequence
     * every header search looks for, and the random session cookie ties the GET and every POST
     * connection into one tunnel for the life of this object.
     */
    public TunneledClientSSL() {
        this.rtpFramer = new RTPFrame();
        this.rtpFramer.delegate = this;
        this.reading = true;
        this.eohBytes = new byte[] { '\r', '\n', '\r', '\n' };
        this.endOfHeader = ByteString.of(this.eohBytes, 0, 4);
        this.retryCount = 0;
        this.rtpLength = -1;
        this.sessionCookie = UUID.randomUUID().toString();

        try {
            // Use the platform's default trust managers
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null key and trust managers makes the context use the platform defaults, and
            // no client certificate is configured.
            sslContext.init(null, null, new SecureRandom());

            // Create an ssl socket factory with the default trust managers
            this.sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure building the TLS factory makes construction fail, since without it no
            // socket can be opened.
            throw new RuntimeException( e);
        }
        System.out.println("TunneledClientSSL init");
    }

    /**
     * Looks for a WWW-Authenticate line in a 401 reply to the tunnel GET; if one is found it
     * builds credentials from it, drops the current GET connection and runs start again so the new
     * GET carries them. With no such line nothing happens and no callback is made.
     */
    private void buildAuth(final String[] lines) {
        boolean gotAuth = false;
        String authHeader = null;

        for (String line : lines) {
            if (line.startsWith("WWW-Authenticate")) {
                // Skips the 18 characters of "WWW-Authenticate: " (name, colon and one space),
                // leaving just the challenge; with several such lines the last one wins.
                authHeader = line.substring(18);
                gotAuth = true;
            }
        }

        if (gotAuth) {
            this.auth = new Auth(authHeader);
            this.auth.setUrl(this.getURL());

            try {
                // The old streams are closed before start replaces the fields, so the refused
                // connection is not kept; close errors are ignored since the connection is being
                // dropped anyway.
                this.tcpGETSink.close();
                this.tcpGETSource.close();
                this.rtspGETSocket.close();
            } catch (IOException e) {
                // Do Nothing
            }

            // start resets cSeq and the flags and keeps the same session cookie; auth stays set,
            // which is what stops startGet from building credentials a second time.
            this.start();
        }
    }


    /**
     * Builds the HTTP header for one POST carrying a single RTSP request of contentLength bytes;
     * the caller writes the request bytes raw right after it. For a 120-byte request the header
     * says Content-Length: 120.
     */
    private byte[] buildPOST(final int contentLength) {

        // method and uri are the values the digest answer is computed over, so they match the
        // request line built below.
        final Map<String, String> params = new HashMap<>();
        params.put("method", "POST");
        params.put("uri", url.getUri());

        final StringBuilder builder = new StringBuilder();
        builder.append(String.format("POST %s HTTP/1.0\r\n", url.getUri()));
        builder.append(String.format("X-Sessioncookie: %s\r\n", this.sessionCookie));
        builder.append(String.format("Host: %s\r\n", url.getHost()));
        builder.append(String.format("Content-Length: %s\r\n", "" + contentLength));
        builder.append("Content-Type: application/x-rtsp-tunnelled\r\n");
        // Logged before the credentials go in
        Log.d("TunneledClientSSL", builder.toString());
        // Two CRLFs here end the credential line and then the header block, giving the same blank
        // line that the single CRLF gives when no credential line is added.
        if(null != auth) {
            if(auth.isDigest()) {
                builder.append(auth.encodeDigest(params));
            }else {
                builder.append(auth.encodeBasic());
            }
            builder.append("\r\n\r\n");
        }else {
            builder.append("\r\n");
        }
        return builder.toString().getBytes();
    }

    /**
     * Closes the read buffer and both connections and nulls each field so a later call skips it.
     * Returns true only for the first call since start reset closingStreams; callers use that to
     * send a single clientFailed or clientStopped per shutdown. An exception part way through is
     * logged and true is still returned.
     */
    private boolean closeAll() {
        Log.d("TunnelledClientSSL", "Attempting to closeALL");
        // Already closing or closed: false tells the caller not to notify the delegate again.
        if (this.closingStreams) {
            return false;
        }

        this.closingStreams = true;

        try {
            if(null != this.bufferData) {
                this.bufferData.clear();
                this.bufferData.close();
                this.bufferData = null;
            }

            if(null != this.tcpGETSink) {
                this.tcpGETSink.close();
                this.tcpGETSink = null;
            }
            if(null != this.tcpGETSource) {
                this.tcpGETSource.close();
                this.tcpGETSource = null;
            }
            if(null != this.rtspGETSocket) {
                this.rtspGETSocket.close();
                this.rtspGETSocket = null;
            }

            if(null != this.tcpPOSTSink) {
                this.tcpPOSTSink.close();
                this.tcpPOSTSink = null;
            }

            if(null != this.rtspPOSTSocket) {
                this.rtspPOSTSocket.close();
                this.rtspPOSTSocket = null;
            }

        } catch (Exception ignored) {
            Log.e("TunnelledClientSSL", ignored.getLocalizedMessage(), ignored);
        }
        return true;
    }

    /**
     * Each RTSP request uses a fresh POST connection, so this drops it once the request is
     * written; nulling the fields keeps closeAll from closing them again. Errors while closing are
     * ignored.
     */
    private void closePostSocket() {
        try {

            if(null != this.tcpPOSTSink) {
                this.tcpPOSTSink.close();
                this.tcpPOSTSink = null;
            }

            if(null != this.rtspPOSTSocket) {
                this.rtspPOSTSocket.close();
                this.rtspPOSTSocket = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends DESCRIBE over a POST and reads the reply from the GET stream. A reply with a body and
     * a media session hands the session to the framer and goes on to setup; a bodiless reply
     * asking for authentication retries once with new credentials; anything else reports a failure
     * code to the delegate.
     */
    private void describe() {
        System.out.println("Client describe");

        // Every stage of the start chain checks stopping first, because stop during startup skips
        // teardown and relies on these checks to close and report.
        if ( this.stopping) {
            if(this.closeAll() && null != delegate){
                delegate.clientStopped( this.clientTag);
            }
            return;
        }
        // cSeq is raised before each request so every RTSP request carries a new sequence number.
        ++this.cSeq;
        this.describing = true;
        this.bufferData.clear();
        RTSPDescribe describe = new RTSPDescribe();
        describe.setcSeq( this.cSeq);
        describe.setAuth( this.auth);
        describe.setUseHTTP(true);
        describe.startWithURL( this.url);
        // From here a read on the GET stream that takes over 15 seconds throws, which ends in the
        // catch below with code 500.
        this.startTransactionTimer();

        try{
            System.out.println("Write Describe");
            this.setupPostSocket();

            this.writeTag = describe.getTag();
            this.readTag = describe.getTag();

            final byte[] requestBytes = describe.getTransaction().getRequest().getData();
            // The POST header goes first, sized to the exact request length, then the request
            // itself; flush pushes both onto the socket before the reply is awaited.
            this.tcpPOSTSink.write(buildPOST(requestBytes.length));
            this.tcpPOSTSink.write(requestBytes);
            this.tcpPOSTSink.flush();

            long endOfHeaderIndex;
            System.out.println("Read Describe");
            // The first read pulls up to 512 bytes; the loop keeps reading while CRLF CRLF has not
            // arrived, and an end of stream before it throws EOFException.
            this.tcpGETSource.read( this.bufferData, 512);
            this.remainingBytesInBuffer = 0;
            boolean insideHeader = true;

            do
            {
                endOfHeaderIndex =  this.bufferData.indexOf(this.endOfHeader);
                if (endOfHeaderIndex == -1)
                {
                    // Full header wasn't found so read another chunk
                    System.out.println("Read Describe");
                    if (this.tcpGETSource.read( this.bufferData, 1024) == -1) {
                        throw new EOFException();
                    }
                }
                else
                {
                    // Found it
                    insideHeader = false;
                    this.remainingBytesInBuffer =  this.bufferData.size() - (endOfHeaderIndex + 4);
                }
            } while (insideHeader);

            // Consumes the header and its four terminator bytes, so bufferData now holds only body
            // bytes already received; a terminator starting at index 300 takes 304 bytes.
            final ByteString headerBytes =  this.bufferData.readByteString(endOfHeaderIndex + 4);
            final String headers = headerBytes.string(Charset.defaultCharset());
            System.out.println("Client Headers = " + headers);
            // Splitting on runs of CR and LF gives one entry per header line, with blank lines
            // collapsed.
            final String[] lines = headers.split("[\\r\\n]+");

            long contentLength = 0;
            for (String line : lines) {
                if (line.startsWith("Content-Length")) {
                    // Skips the 16 characters of "Content-Length: "; a missing header leaves 0,
                    // which takes the no-body branch, and a non-numeric value throws into the
                    // catch.
                    contentLength = Long.parseLong(line.substring(16));
                }
            }
            // The reply header has arrived, so the POST connection is no longer needed; the body
            // still comes on the GET stream.
            this.closePostSocket();

            if (contentLength > 0) {

                System.out.println("remainingBytesInBuffer = " + this.remainingBytesInBuffer);
                // Example: a 700-byte body with 200 bytes already buffered reads 500 more.
                while (this.bufferData.size() < contentLength) {
                    if (this.tcpGETSource.read(this.bufferData, contentLength - this.bufferData.size()) == -1) {
                        throw new EOFException();
                    }
                }
                System.out.println("bufferData = " +  this.bufferData.toString());
                // copyTo copies the first contentLength body bytes without consuming them, so
                // describeData gets the body while bufferData keeps its copy until setup clears
                // it.
                this.bufferData.copyTo( this.describeData, 0, contentLength);

                this.clearTransactionTimer();

                // readByteArray drains describeData, leaving it empty for a later describe.
                describe.receivedResponse(headerBytes.toByteArray(),describeData.readByteArray());

                // Without a media session the body could not be turned into one, so 1000 is
                // reported and the buffer is closed.
                if (describe.getMediaSession() != null) {
                    rtpFramer.setSession(describe.getMediaSession());
                    if ( this.stopping) {
                        if(this.closeAll() && null != delegate){
                            delegate.clientStopped( this.clientTag);
                        }
                        return;
                    }
                    this.setup();
                } else {
                    this.delegate.clientFailed(1000,  this.clientTag);
                    this.bufferData.clear();
                    this.bufferData.close();
                }

            } else {
                describe.receivedResponse(headerBytes.toByteArray(),null);
                this.clearTransactionTimer();

                // A bodiless reply is either an authentication challenge or a failure. For a
                // challenge the first attempt builds Auth from it and sends DESCRIBE again; the
                // second makes authAttempts 2 and reports 401.
                if (describe.isNeedAuth())
                {

                    ++ this.authAttempts;
                    this.auth = new Auth( describe.getAuthHeader());
                    this.auth.setUrl(this.url);

                    if ( this.authAttempts < 2)
                    {
                        this.describe();
                    }
                    else
                    {
                        this.delegate.clientFailed(401,  this.clientTag);
                        this.bufferData.clear();
                        this.bufferData.close();
                    }
                }
                else
                {
                    this.delegate.clientFailed(500,  this.clientTag);
                    this.bufferData.clear();
                    this.bufferData.close();
                }
            }
            // Runs only after the nested retry or setup returns, and setup leads into the blocking
            // read loop, so a successful DESCRIBE is recorded once streaming ends.
            this.transactions.add(describe);
        }

        catch (Exception ignored)
        {
            // Any read, write or parse error lands here; 500 is reported only if this is the first
            // close since start.
            if(this.closeAll() && null != delegate){
                delegate.clientFailed(500,  this.clientTag);
            }
        }

    }

    /**
     * Stops rendering and keep-alive, resets state to STOPPED and closes the connections, then
     * either starts again or reports 1002. With retry set, the first call makes retryCount 1 and
     * restarts; the next makes it 2, clears retry and reports 1002.
     */
    private void forceStop()
    {

        this.describing = false;

        if ( null != this.videoBuffer)
        {
            this.videoBuffer.clear();
            this.videoBuffer = null;
        }

        // A cancelled Timer accepts no new tasks, which is why start creates a new
        // keepAliveHandler.
        this.keepAliveHandler.cancel();
        this.renderHandler.cancel();
        this.state = RTSPState.STOPPED;


        this.transactions.clear();

        this.closeAll();

        if ( this.retry)
        {
            ++ this.retryCount;
            if ( this.retryCount < 2)
            {
                this.start();
            }else {
                this.retry = false;
                this.retryCount = 0;
                if(null != delegate){
                    delegate.clientFailed(1002,  this.clientTag);
                }
            }
        }else {
            this.retry = false;
            this.retryCount = 0;
            if(null != delegate){
                delegate.clientFailed(1002,  this.clientTag);
            }
        }
    }

    /**
     * Splits the bytes in bufferData into whole messages and handles each: '$'-framed RTP and RTCP
     * packets and plain-text RTSP messages. A partial message stays in bufferData for a later call
     * once more bytes arrive, and rtpLength is kept across calls so an interleaved length already
     * parsed is not read twice.
     */
    private void interleavedPacket()
    {
        try
        {
            // packetPosition stays 0 because every handled message is consumed from the head of
            // bufferData, so the next message always starts there.
            this.packetPosition = 0L;
            this.packetRemaining = this.bufferData.size();

            while (this.packetRemaining > 0L)
            {
                // Start new Interleaved
                if (this.rtpLength == -1L)
                {
                    // Figure out what type of packet starts here
                    if (this.packetRemaining < 4L)
                    {
                        // Wait for more input
                        break;
                    }

                    // Check first byte for RTSP || RTP
                    switch (this.bufferData.getByte( this.packetPosition))
                    {
                        // Interleaved frame: '$', a channel byte, then a 16-bit big-endian length.
                        // Bytes 24 00 05 DC give channel 0 and length 0x05DC = 1500.
                        case '$':
                        {
                            // RTP Interleaved packet
                            byte[] interleaveHeader =  this.bufferData.readByteArray(4);
                            // Masking with 0xFF undoes Java's sign extension, so a length byte of
                            // 0xDC counts as 220 and not -36.
                            int high = interleaveHeader[2] & 0xFF;
                            int low = interleaveHeader[3] & 0xFF;

                            this.isRTSPCommand = false;
                            this.rtpChannel = interleaveHeader[1];
                            this.rtpLength = (high << 8) | low;
                            // The four frame-header bytes were consumed, so they no longer count
                            // as remaining; rtpLength covers only the payload.
                            this.packetRemaining -= 4L;
                            break;
                        }
                        // Text messages on the same stream begin with a letter: replies with
                        // "RTSP/", and server requests such as ANNOUNCE or REDIRECT with A or R.
                        case 'A':
                        case 'R':
                        case 'S':
                        {
                            // RTSP Command
                            // Find where the header ends
                            long endOfRTSPHeader =  this.bufferData.indexOf(this.endOfHeader);
                            // With no terminator yet, the partial message stays in bufferData and
                            // the next read appends to it.
                            if (endOfRTSPHeader == -1L)
                            {
                                // Don't handle packets that don't represent a full command
                                this.rtpLength = -1;
                                this.packetRemaining = 0L;
                                return;
                            }
                            else {
                                // For a text message rtpLength is the whole header including CRLF
                                // CRLF, which has not been consumed yet; a terminator at index 96
                                // gives 100.
                                this.rtpLength = endOfRTSPHeader + 4;
                                this.isRTSPCommand = true;
                                System.out.println("RTSP Packet Length - " + this.rtpLength);
                                break;
                            }
                        }
                        // Any other first byte means the stream is out of step, so all buffered
                        // bytes are dropped rather than parsed with a wrong length.
                        default:
                        {
                            // Unknown packet start, drop what has been buffered
                            this.bufferData.clear();
                            return;
                        }
                    }
                }
                // Wait for more if a complete packet isn't in there
                if (this.packetRemaining < this.rtpLength)
                {
                    // Wait for it...
                    break;
                }
                else
                {
                    if ( null != this.rtpData)
                    {
                        this.rtpData.clear();
                        this.rtpData = null;
                    }

                    // rtpData receives exactly one message, consumed from bufferData, so the rest
                    // stays for the next pass of the loop.
                    this.rtpData = new Buffer();
                    this.rtpData.write( this.bufferData.readByteArray( this.rtpLength));

                    if (this.isRTSPCommand) {
                        System.out.println("this.bufferData.size() = " + this.bufferData.size());
                        System.out.println("this.rtpData.size() = " + rtpData.size());
                    }
                }
                // Drop the Interleaved Length off the packet length
                this.packetRemaining -= this.rtpLength;

                // Even channels 0 and 2 are treated as RTP and odd channels 1 and 3 as RTCP, one
                // pair per set-up stream.
                if (this.rtpChannel == 0 || this.rtpChannel == 2)
                {
                    // Handle RTP packet
                    if (this.rtpData.size() > 0L && !this.isRTSPCommand)
                    {
                        // This message is the body of an ANNOUNCE seen on an earlier pass: with
                        // the saved ANNOUNCE headers it is parsed into a new media session that
                        // replaces the framer's, with payload "0" selected.
                        if ( this.isAnnounceData)
                        {
                            final ByteString rtspData =  this.rtpData.readByteString();
                            System.out.println(rtspData.toString());
                            this.isAnnounceData = false;

                            this.cSeq++;
                            final RTSPAnnounce rtspAnnounce = new RTSPAnnounce();
                            rtspAnnounce.setcSeq( this.cSeq);
                            rtspAnnounce.setAuth( this.auth);
                            rtspAnnounce.receivedResponse( this.announceHeaders,rtspData.toByteArray());
                            this.rtpFramer.setSession(rtspAnnounce.getMediaSession());
                            this.rtpFramer.getSession().setSelectedPayload("0");
                            this.transactions.add(rtspAnnounce);
                        }
                        else
                        {
                            // The framer gets a copy of the bytes, since rtpData is cleared at the
                            // end of this pass.
                            RTP rtp = new RTP( this.rtpData.clone());
                            rtp.setRtspTime(this.rtspTime);
                            this.rtpFramer.processRTP(rtp);

                        }
                    }
                }
                else if (this.rtpChannel == 1 || this.rtpChannel == 3)
                {
                    // Handle RTCP packet
                    if (this.rtpData.size() > 0L)
                    {
                        try
                        {
                            RTCP rtcp = new RTCP( this.rtpData.clone());
                            // An RTCP BYE ends the session; stop runs teardown on this read
                            // thread, which then skips its wait for the read loop.
                            if (rtcp.isBye())
                            {
                                // Server said goodbye, stop
                                this.stop();
                            }

                        } catch (IllegalStateException ignored) {
                            // A malformed RTCP packet is logged and skipped without ending the
                            // stream.
                            Log.e("TunneledClientSSL", "Read RTCP error.", ignored);
                        }
                    }
                }

                /// Clear the Buffer and start again...
                this.rtpLength = -1L;

                // The header text decides what the message is; replies to the client's own
                // requests match none of the checks below and are dropped once read.
                if (this.isRTSPCommand) {
                    this.isRTSPCommand = false;
                    final ByteString rtspData =  this.rtpData.readByteString();
                    final String rtspHeader = rtspData.string(Charset.defaultCharset());
                    System.out.println(rtspHeader);
                    this.isAnnounce = false;
                    this.isRedirect = false;
                    this.isSetParam = false;

                    if (rtspHeader.startsWith("ANNOUNCE"))
                    {
                        this.isAnnounce = true;
                    }

                    if (rtspHeader.startsWith("SETPARAMETER"))
                    {
                        this.isSetParam = true;
                    }

                    if (rtspHeader.startsWith("REDIRECT"))
                    {
                        this.isRedirect = true;
                    }

                    if (this.isAnnounce)
                    {
                        // Content-Length is the size of the ANNOUNCE body still to come; -1 is
                        // kept when the header is absent.
                        long announceContentLength = -1;
                        this.announceHeaders = rtspData.toByteArray();
                        for (String line : rtspHeader.split("[\\r\\n]+")) {
                            if (line.startsWith("Content-Length")) {
                                announceContentLength = Long.parseLong(line.substring(16));
                            }
                        }

                        // Setting rtpLength here makes the next pass skip the type check and take
                        // that many bytes as one message, which isAnnounceData marks as the
                        // ANNOUNCE body.
                        this.rtpLength = (short) announceContentLength;
                        this.isAnnounceData = true;
                        this.isAnnounce = false;
                    }

                    // REDIRECT is recorded and ends the session through stop, on this read thread.
                    if (this.isRedirect)
                    {
                        this.isRedirect = false;
                        this.cSeq++;
                        RTSPRedirect rtspRedirect = new RTSPRedirect();
                        rtspRedirect.setcSeq( this.cSeq);
                        rtspRedirect.setAuth(this.auth);
                        rtspRedirect.receivedResponse(rtspData.toByteArray(),null);
                        this.transactions.add(rtspRedirect);
                        this.stop();
                    }
                }
                // The message is done; rtpData is released so the next pass starts fresh.
                this.rtpData.clear();
                this.rtpData = null;
            }
        }

        catch (Exception ignored)
        {
        }
    }

    /**
     * Sends an OPTIONS request on a new POST connection to keep the session alive. Only in PAUSED
     * state does it read the reply itself; in other states the reply is left on the GET stream for
     * the read loop. A failure closes everything and reports 500.
     */
    private void keepalive()
    {
        this.cSeq++;

        RTSPOptions options = new RTSPOptions();
        options.setcSeq( this.cSeq);
        options.setSession(this.session);

        options.setUseHTTP(true);
        options.setAuth(this.auth);
        options.startWithURL(this.url);

        try
        {
            this.setupPostSocket();

            this.writeTag = options.getTag();
            this.readTag = options.getTag();

            final byte[] requestBytes = options.getTransaction().getRequest().getData();
            // tcpPOSTSink is null here when setupPostSocket failed, since the previous exchange
            // closed and nulled it.
            if(this.tcpPOSTSink != null) {
                this.tcpPOSTSink.write(buildPOST(requestBytes.length));
                this.tcpPOSTSink.write(requestBytes);
                this.tcpPOSTSink.flush();

                if (this.state == RTSPState.PAUSED) {

                    this.tcpGETSource.read(this.bufferData, 512);
                    long endOfHeaderIndex;
                    this.remainingBytesInBuffer = 0;
                    boolean insideHeader = true;

                    do {
                        endOfHeaderIndex = this.bufferData.indexOf(this.endOfHeader);
                        if (endOfHeaderIndex == -1) {
                            // Full header wasn't found so read another chunk
                            if (this.tcpGETSource.read(this.bufferData, 512) == -1) {
                                throw new EOFException();
                            }
                        } else {
                            // Found it
                            insideHeader = false;
                            this.remainingBytesInBuffer = this.bufferData.size() - (endOfHeaderIndex + 4);
                        }
                    } while (insideHeader);


                    final ByteString headerBytes = this.bufferData.readByteString(endOfHeaderIndex + 4);
                    options.receivedResponse(headerBytes.toByteArray(), null);
                }
                this.transactions.add(options);

                this.closePostSocket();
            }else {
                this.closePostSocket();
                if(null != delegate){
                    delegate.clientFailed(500,  this.clientTag);
                }
            }
        } catch (final Exception ignored) {
            // Closing the POST side first keeps it closed even when closeAll returns early because
            // a close is already under way.
            this.closePostSocket();
            if(this.closeAll() && null != delegate){
                delegate.clientFailed(500,  this.clientTag);
            }
        }
    }

    /**
     * Clears the startup flags and tears the session down, which ends with clientStopped.
     */
    private void retry() {
        this.describing = false;
        this.isAnnounce = false;

        this.teardown();
    }

    /**
     * The read loop runs on the thread that called play until reading is cleared, reading up to
     * 4096 bytes at a time from the GET stream and passing what has built up to interleavedPacket.
     * readThread lets teardown wait for it, and the finally clears both readThread and tearingDown
     * so that wait ends.
     */
    private void rtpPacket() {
        this.readThread = Thread.currentThread();
        try {
            while (this.reading) {
                if( this.tcpGETSource != null &&  this.bufferData != null) {
                    if (this.tcpGETSource.read( this.bufferData, 4096) == -1) {
                        // read returns -1 at end of stream instead of blocking, so a closed
                        // connection shows up as repeated -1 results.
                        ++this.zeroByteCount;
                    } else {
                        this.zeroByteCount = 0;
                    }
                    // Five reads in a row at the end of the stream are taken as a closed
                    // connection. Clearing reading makes the loop exit after clientStopped is
                    // reported.
                    if (this.zeroByteCount == 5) {
                        this.starting = false;
                        this.reading = false;
                        this.closeAll();
                        if(null != delegate) {
                            delegate.clientStopped( this.clientTag);
                            Log.d("TunneledClientSSL", "Client stopped callback");
                        }
                        continue;
                    }

                    // Called after every read, so a message split over several reads is parsed
                    // once its last bytes arrive.
                    this.interleavedPacket();
                }
            }
        } catch (Exception ignored)
        {
            // The connection dropped while streaming
            if (this.closeAll() && null != delegate) {
                delegate.clientFailed(500, this.clientTag);
            }
            Log.e("TunneledClientSSL", "Read RTP error.", ignored);
        } finally {
            this.readThread = null;
            this.tearingDown = false;
        }
    }

    /**
     * Runs on the render timer: hands the first buffered frame to the delegate as a frame and a
     * tick, and moves the RTSP clock to its timestamp; nothing is sent without a delegate.
     */
    private void sendVideoBuffer()
    {

        VideoFrameBuffer videoFrame = this.videoBuffer.get(0);
        if(null != delegate) {
            delegate.clientFrame(videoFrame, videoFrame.isKeyFrame());
            delegate.clientTick(videoFrame.getTimestamp());
            this.rtspTime.setuFrom(videoFrame.getTimestamp());
        }
    }

    /**
     * Sends one SETUP per subsession of the described media session, each on its own POST
     * connection, reading each reply header from the GET stream and keeping the session id the
     * server returns. After the last, state becomes STARTED, the delegate hears clientStarted and
     * play follows unless a stop came in meanwhile.
     */
    private void setup() {

        System.out.println("Client setup");
        if ( this.stopping) {
            if(this.closeAll() && null != delegate){
                delegate.clientStopped( this.clientTag);
            }
            return;

        }else {
            try{
                this.describing = false;

                // A null bufferData means the client was already closed, so the start is abandoned
                // with 500.
                if ( null != this.bufferData)
                {
                    this.bufferData.clear();
                }else {
                    if(this.closeAll() && null != delegate){
                        delegate.clientFailed(500,  this.clientTag);
                    }
                    return;
                }
                int i = 0;
                // The subsession keys drive the order of the SETUP requests and the index i passed
                // to each.
                for (String s : this.rtpFramer.getSession().getSubsessions().keySet()){
                    if ( this.stopping) {
                        if(this.closeAll() && null != delegate){
                            delegate.clientStopped( this.clientTag);
                        }
                        return;
                    }
                    ++ this.cSeq;
                    final MediaSubsessionAttributes attributes = this.rtpFramer.getSession().getSubsessions().get(s).getAttributes();
                    String url = null;
                    if (attributes != null) {
                        // A control attribute may be an absolute RTSP URL or a path relative to
                        // the session URL; a relative "track1" under a session URL ending in
                        // "/live" becomes ".../live/track1".
                        if (attributes.getControl().startsWith("rtsp")) {
                            url = attributes.getControl();
                        } else {
                            url = String.format("%s/%s", this.url.getUrl(), attributes.getControl());
                        }
                    }
                    // Strip the "rtsp://" scheme, the uri starts at the first slash after the host
                    final String hostAndPath = url.substring(7);
                    // The uri runs from the first slash after host and port, so ".../live/track1"
                    // gives "/live/track1"; host, port and credentials are taken from the session
                    // URL.
                    final int slash = hostAndPath.indexOf('/');
                    final RTSPUrl newUrl = new RTSPUrl();
                    newUrl.setPort(this.url.getPort());
                    newUrl.setHost(this.url.getHost());
                    newUrl.setPass(this.url.getPass());
                    newUrl.setUser(this.url.getUser());
                    newUrl.setUri(hostAndPath.substring(slash));
                    newUrl.setUrl(url);

                    final RTSPSetup rtspSetup = new RTSPSetup();
                    rtspSetup.setcSeq( this.cSeq);
                    rtspSetup.setUseHTTP(true);
                    rtspSetup.setAuth( this.auth);
                    // null for the first SETUP; later ones carry the session id the server
                    // returned to the one before.
                    rtspSetup.setSession( this.session);
                    rtspSetup.setIdx(i);
                    rtspSetup.startWithURL(newUrl);

                    this.startTransactionTimer();

                    this.setupPostSocket();

                    this.writeTag = rtspSetup.getTag();
                    this.readTag = rtspSetup.getTag();

                    final byte[] requestBytes = rtspSetup.getTransaction().getRequest().getData();
                    this.tcpPOSTSink.write(buildPOST(requestBytes.length));
                    this.tcpPOSTSink.write(requestBytes);
                    this.tcpPOSTSink.flush();

                    // The first read happens before the POST connection is closed; the loop below
                    // reads on until the header is complete.
                    this.tcpGETSource.read(this.bufferData, 512);
                    System.out.println("bufferData = " +  this.bufferData.toString());

                    this.closePostSocket();

                    long endOfHeaderIndex;
                    this.remainingBytesInBuffer = 0;
                    boolean insideHeader = true;

                    do
                    {
                        endOfHeaderIndex = this.bufferData.indexOf(this.endOfHeader);
                        if (endOfHeaderIndex == -1)
                        {
                            // Full header wasn't found so read another chunk
                            if (this.tcpGETSource.read(this.bufferData, 512) == -1) {
                                throw new EOFException();
                            }
                            System.out.println("bufferData = " +  this.bufferData.toString());
                        }
                        else {
                            // Found it
                            insideHeader = false;
                            this.remainingBytesInBuffer =  this.bufferData.size() - (endOfHeaderIndex + 4);
                        }
                    }
                    while (insideHeader);

                    System.out.println("bufferData = " +  this.bufferData.toString());
                    // Consumes exactly this reply's header, so any bytes after it stay buffered
                    // for the next SETUP.
                    final ByteString headerBytes = this.bufferData.readByteString(endOfHeaderIndex + 4);
                    rtspSetup.receivedResponse(headerBytes.toByteArray(),null);

                    // Each reply's session id replaces the stored one and is used by every later
                    // SETUP, PLAY, PAUSE and OPTIONS.
                    this.session = rtspSetup.getSession();

                    this.clearTransactionTimer();


                    this.transactions.add(rtspSetup);
                    ++i;
                }

                // STARTED tells play it runs as part of the start chain, so it reads the reply and
                // starts the read loop.
                this.state = RTSPState.STARTED;
                this.delegate.clientStarted( this.clientTag);
                if ( this.stopping) {
                    if(this.closeAll() && null != delegate){
                        delegate.clientStopped( this.clientTag);
                    }
                }
                else {
                    this.play();
                }

            } catch (Exception ignored) {
                if(this.closeAll() && null != delegate){
                    delegate.clientFailed(500,  this.clientTag);
                }
            }
        }
    }

    /**
     * Opens a new TLS connection to the URL's host and port and wraps it in a buffered sink for
     * one request. Returns false when the lookup, connection, handshake or host check fails;
     * tcpPOSTSink then keeps its earlier value.
     */
    private boolean setupPostSocket() {
        System.out.println("Client setupPostSocket: " + this.url.getHost() + ":" + this.url.getPort());
        try {

            this.rtspPOSTSocket = (SSLSocket)this.sslSocketFactory.createSocket(InetAddress.getByName(this.url.getHost()),this.url.getPort());
            this.verifyHost(this.rtspPOSTSocket);
            System.out.println("Setup POST OKIO Sink");
            this.tcpPOSTSink = Okio.buffer(Okio.sink(this.rtspPOSTSocket));
        } catch (IOException ioException) {
            System.err.println(ioException.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Opens the long-lived TLS connection for the tunnel GET, with a buffered sink for the GET
     * request and a buffered source for every reply and all media. Returns false on any I/O
     * failure, including a failed host check.
     */
    private boolean setupSocket() {
        System.out.println("Client setupSocket: " + this.url.getHost() + ":" + this.url.getPort());
        try {
            this.rtspGETSocket = (SSLSocket)this.sslSocketFactory.createSocket(InetAddress.getByName(this.url.getHost()),this.url.getPort());
            this.verifyHost(this.rtspGETSocket);

            System.out.println("Setup GET OKIO Source and Sink");
            this.tcpGETSink = Okio.buffer(Okio.sink(this.rtspGETSocket));
            this.tcpGETSource = Okio.buffer(Okio.source(this.rtspGETSocket));
        } catch (IOException ioException) {
            System.err.println(ioException.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Runs the TLS handshake at once so the session holds the server certificate, then checks the
     * URL's host name against it with the platform's default HTTPS verifier. On a mismatch the
     * socket is closed and SSLPeerUnverifiedException, an IOException, goes to the caller.
     */
    private void verifyHost(final SSLSocket socket) throws IOException {
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(this.url.getHost(), socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Host name mismatch: " + this.url.getHost());
        }
    }

    /**
     * Opens the tunnel by sending the HTTP GET that the server answers once and then keeps open
     * for all replies and media. A 200 moves on to describe, a first 401 goes to buildAuth, and
     * anything else closes and reports.
     */
    private void startGet() {
        final Map<String, String> params = new HashMap<>();
        params.put("method", "GET");
        params.put("uri", url.getUri());

        final StringBuilder builder = new StringBuilder();
        builder.append(String.format("GET %s HTTP/1.0\r\n", url.getUri()));
        builder.append(String.format("X-Sessioncookie: %s\r\n", this.sessionCookie));
        builder.append(String.format("Host: %s\r\n", url.getHost()));
        builder.append("Accept: application/x-rtsp-tunnelled\r\n");
        builder.append("Connection: keep-alive\r\n");
        // Logged before the credentials go in
        Log.d("TunneledClient", builder.toString());
        if(null != auth) {
            if(auth.isDigest()) {
                builder.append(auth.encodeDigest(params));
            }else {
                builder.append(auth.encodeBasic());
            }
            builder.append("\r\n\r\n");
        }else {
            builder.append("\r\n");
        }

        // Checked after building the request and before any I/O, so a stop during start is
        // reported as clientStopped instead of going on.
        if ( this.stopping) {
            if(this.closeAll() && null != delegate){
                delegate.clientStopped( this.clientTag);
            }
            return;
        }

        try {
            long endOfHeaderIndex;

            this.writeTag = RTSPTransaction.TAG_TUNNEL_GET;
            this.readTag = RTSPTransaction.TAG_TUNNEL_GET;

            this.tcpGETSink.write( builder.toString().getBytes());
            this.tcpGETSink.flush();

            this.tcpGETSource.read( this.bufferData, 512);

            this.remainingBytesInBuffer = 0;
            boolean insideHeader = true;

            do
            {
                endOfHeaderIndex =  this.bufferData.indexOf(this.endOfHeader);
                if (endOfHeaderIndex == -1)
                {
                    // Full header wasn't found so read another chunk
                    if (this.tcpGETSource.read( this.bufferData, 512) == -1) {
                        throw new EOFException();
                    }
                }
                else {
                    // Found it
                    insideHeader = false;
                    this.remainingBytesInBuffer =  this.bufferData.size() - (endOfHeaderIndex + 4);
                }

            } while (insideHeader);

            Log.d("TunneledClient", this.bufferData.toString());

            final ByteString headerBytes =  this.bufferData.readByteString(endOfHeaderIndex + 4);
            final String headers = headerBytes.string(Charset.defaultCharset());
            System.out.println("Client Headers = " + headers);

            final String[] lines = headers.split("[\\r\\n]+");
            // The code is the second space-separated field of the status line, so "HTTP/1.0 200
            // OK" gives 200; a malformed line throws and reports 500.
            final int responseCode = Integer.parseInt(lines[0].split(" ")[1]);

            // Anything after the GET reply header is dropped before DESCRIBE starts.
            this.bufferData.clear();

            if ( this.stopping) {
                if(this.closeAll() && null != delegate){
                    delegate.clientStopped( this.clientTag);
                }
            }else {
                if (responseCode == 200)
                {
                    this.describe();
                }
                else if (responseCode == 401 && this.auth == null)
                {
                    // On a first 401, buildAuth parses the challenge and restarts with credentials.
                    this.buildAuth(lines);
                }
                else if (this.closeAll() && null != delegate)
                {
                    // Refused credentials, or any other answer, fail the start.
                    delegate.clientFailed(responseCode == 401 ? 401 : 500, this.clientTag);
                }
            }
        }

        catch (final Exception ignored)
        {
            if(this.closeAll() && null != delegate){
                delegate.clientFailed(500,  this.clientTag);
            }
        }
    }

    /**
     * Stops the read loop and waits for it, then always closes everything and reports
     * clientStopped in the finally. The wait happens only when a session id exists and no teardown
     * is already under way; tearingDown keeps a second call from waiting too.
     */
    private void teardown() {
        try {

            if (!this.tearingDown && this.session != null) {
                this.tearingDown = true;

                if (this.videoBuffer != null) {
                    this.videoBuffer.clear();
                    this.videoBuffer = null;
                }
                // Clearing reading makes the read loop exit after its current read, and keeps the
                // keep-alive task from sending.
                this.reading = false;

                // Wait for the read loop to finish, unless it has ended already or this is the read
                // loop itself (an RTCP BYE or a REDIRECT from the server)
                while (this.tearingDown && this.readThread != null && this.readThread != Thread.currentThread()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
            Log.e("TunneledClientSSL", ignored.getLocalizedMessage(), ignored);
        } finally {
            Log.d("TunnelledClientSSL", "teardown complete");
            this.closeAll();
            if(null != delegate) {
                delegate.clientStopped( this.clientTag);
            }
        }
    }

    /**
     * Forwards each audio frame from the framer to the delegate; null frames are ignored.
     */
    @Override
    public void newAudioNALUnit(final AudioFrameBuffer nalu, final long ts) {
        if (nalu == null)
        {
            return;
        }
        if(null != delegate) {
            delegate.clientAudioFrame(nalu);
        }
    }

    /**
     * Passes a video frame from the framer on. Without usingBuffer each frame goes straight to the
     * delegate with its tick, which also moves the RTSP clock. With it, frames queue in
     * videoBuffer and the render timer plays them out at the current frame rate once enough are
     * queued.
     */
    @Override
    public void newNALUnit(final VideoFrameBuffer nalu, final boolean sync, final long ts) {

        if (nalu == null)
        {
            return;
        }

        if ( this.usingBuffer)
        {
            // Frames are queued even while buffering, so the queue grows toward bufferCount.
            this.videoBuffer.add(nalu);

            if ( this.videoBuffer.size() >=  this.bufferCount)
            {
                /// No longer buffering
                this.buffering = false;
            }

            // Rebuffering starts when the queue drops under half a second of frames: at 30 fps,
            // fewer than 15. The target grows with each rebuffer: with bufferAttempts 2 it becomes
            // 60 frames, and attempts then goes to 3.
            if (! this.buffering && this.videoBuffer.size() < this.currentFrameRate / 2) {
                /// Rebuffer
                this.buffering = true;

                // Buffer longer required
                if ( this.currentFrameRate > 1)
                {
                    this.bufferCount = (int) (this.bufferAttempts * this.currentFrameRate);
                }
                else {
                    // At 1 fps or less the target is just the attempt count.
                    this.bufferCount = this.bufferAttempts * 1;
                }

                // Increment attempts for next go around
                ++ this.bufferAttempts;
            }

            if(null != delegate) {
                delegate.clientBuffering( this.buffering, this.clientTag);
            }

            if (! this.buffering)
            {
                // The period is one frame interval in milliseconds: 30 fps gives 1/30 × 1000 ≈
                // 33.3, cast down to 33.
                this.renderHandler.schedule(renderRunnable, 0, (long)(1.0D / this.currentFrameRate * 1000.0D));
            }
        }
        else {
            if(null != delegate) {
                delegate.clientFrame(nalu, nalu.isKeyFrame());
                delegate.clientTick(nalu.getTick());
                this.rtspTime.setuFrom(nalu.getTick());
            }
        }

    }

    /**
     * Sends PAUSE on a new POST connection and reports clientPaused. When no read loop runs it
     * reads the reply header itself; while one runs, the loop takes the reply off the GET stream.
     * state stays PAUSING here.
     */
    @Override
    public void pause() {
        ++ this.cSeq;
        this.state = RTSPState.PAUSING;
        RTSPPause rtspPause = new RTSPPause();
        rtspPause.setcSeq( this.cSeq);
        rtspPause.setSession( this.session);
        rtspPause.setUseHTTP(true);
        rtspPause.setAuth( this.auth);
        rtspPause.setRtspTime( this.rtspTime);
        rtspPause.startWithURL( this.url);

        this.startTransactionTimer();

        try
        {
            this.setupPostSocket();

            this.writeTag = rtspPause.getTag();
            this.readTag = rtspPause.getTag();

            final byte[] requestBytes = rtspPause.getTransaction().getRequest().getData();
            this.tcpPOSTSink.write(buildPOST(requestBytes.length));
            this.tcpPOSTSink.write(requestBytes);
            this.tcpPOSTSink.flush();

            // While the read loop runs, the reply is its to read from the GET stream.
            if (this.readThread == null) {
                this.tcpGETSource.read( this.bufferData, 512);
                long endOfHeaderIndex;
                this.remainingBytesInBuffer = 0;
                boolean insideHeader = true;

                do
                {
                    endOfHeaderIndex =  this.bufferData.indexOf(this.endOfHeader);
                    if (endOfHeaderIndex == -1)
                    {
                        // Full header wasn't found so read another chunk
                        if (this.tcpGETSource.read( this.bufferData, 512) == -1) {
                            throw new EOFException();
                        }
                    }
                    else {
                        // Found it
                        insideHeader = false;
                        this.remainingBytesInBuffer =  this.bufferData.size() - (endOfHeaderIndex + 4);
                    }

                } while (insideHeader);

                final ByteString headerBytes =  this.bufferData.readByteString(endOfHeaderIndex + 4);
                rtspPause.receivedResponse(headerBytes.toByteArray(),null);
            }

            this.clearTransactionTimer();

            this.delegate.clientPaused( this.clientTag);

            this.transactions.add(rtspPause);

            this.closePostSocket();

        }
        catch (Exception ignored) {
            if(this.closeAll() && null != delegate){
                delegate.clientFailed(500,  this.clientTag);
            }
        }
    }

    /**
     * Sends PLAY and, when called from setup with state STARTED, reads the reply, sets up the RTP
     * clock, reports clientPlaying, schedules keep-alives and then runs the read loop on this
     * thread, returning only when streaming ends. In any other state it only sends the request and
     * reads once.
     */
    @Override
    public void play() {
        System.out.println("Client play");
        if ( this.stopping) {
            if(this.closeAll() && null != delegate){
                delegate.clientStopped( this.clientTag);
            }
            return;

        }
        ++ this.cSeq;
        final RTSPPlay rtspPlay = new RTSPPlay();
        rtspPlay.setcSeq( this.cSeq);
        rtspPlay.setSession( this.session);
        rtspPlay.setUseHTTP(true);
        rtspPlay.setAuth( this.auth);
        rtspPlay.setRtspTime( this.rtspTime);
        rtspPlay.startWithURL( this.url);

        this.startTransactionTimer();
        try
        {
            this.setupPostSocket();

            this.writeTag = rtspPlay.getTag();
            this.readTag = rtspPlay.getTag();

            final byte[] requestBytes = rtspPlay.getTransaction().getRequest().getData();
            this.tcpPOSTSink.write(buildPOST(requestBytes.length));
            this.tcpPOSTSink.write(requestBytes);
            this.tcpPOSTSink.flush();

            this.tcpGETSource.read( this.bufferData, 512);
            this.closePostSocket();

            if ( this.state == RTSPState.STARTED)
            {
                // Update State
                this.state = RTSPState.RESTARTING;


                this.tcpGETSource.read( this.bufferData, 512);
                long endOfHeaderIndex;
                boolean insideHeader = true;

                do
                {
                    endOfHeaderIndex =  this.bufferData.indexOf(this.endOfHeader);
                    if (endOfHeaderIndex == -1)
                    {
                        // Full header wasn't found so read another chunk
                        if (this.tcpGETSource.read( this.bufferData, 512) == -1) {
                            throw new EOFException();
                        }
                    }
                    else {
                        // Found it
                        insideHeader = false;
                        this.remainingBytesInBuffer =  this.bufferData.size() - (endOfHeaderIndex + 4);
                    }

                } while (insideHeader);

                final ByteString headerBytes =  this.bufferData.readByteString(endOfHeaderIndex + 4);
                rtspPlay.receivedResponse(headerBytes.toByteArray(),null);

                // Packet parsing starts from a clean state so the first interleaved frame is read
                // from its header.
                this.rtpLength = -1;
                this.headerLength = -1;
                this.packetCount = 0L;
                this.processCount = 0L;

                this.clearTransactionTimer();

                this.rtspTime = rtspPlay.getRtspTime();
                final MediaSubsessionAttributes attrs =  this.rtpFramer.getSession().getSubsessions().get("video").getAttributes();

                // The video rtpmap's CLOCK entry sets the RTP clock rate used to turn timestamps
                // into time; 0 falls back to 90000, the usual video rate.
                this.rtspTime.setRtpClock(Integer.parseInt(attrs.getRtpMap().get("CLOCK")));
                if (this.rtspTime.getRtpClock() == 0L) {
                    this.rtspTime.setRtpClock(90000L);
                }

                this.state = RTSPState.PLAYING;

                this.delegate.clientPlaying( this.clientTag);

                if ( this.stopping) {
                    if(this.closeAll() && null != delegate){
                        delegate.clientStopped( this.clientTag);
                    }
                    return;
                }
                // With starting cleared, a later stop calls teardown instead of relying on the
                // start chain's checks.
                this.starting = false;
                this.setupKeepalive();
                // Blocks until the read loop ends; the lines below run only afterwards.
                this.rtpPacket();
            }
            // Reached after the read loop ends, or at once for a PLAY sent in any other state.
            this.state = RTSPState.RESTARTING;
            this.transactions.add(rtspPlay);
        }

        catch (Exception ignored)
        {
            if(this.closeAll() && null != delegate){
                delegate.clientFailed(500,  this.clientTag);
            }
        }
    }

    /**
     * Stored here and passed on to the framer.
     */
    @Override
    public void setHeight(int height) {
        this.height = height;
        this.rtpFramer.setHeight(height);
    }

    /**
     * Stored here and passed on to the framer.
     */
    @Override
    public void setWidth(int width) {
        this.width = width;
        this.rtpFramer.setWidth(width);
    }

    /**
     * Resets the per-run flags and sequence number, replaces the keep-alive timer, opens the GET
     * connection and runs the whole start chain on the calling thread. If the connection fails the
     * delegate gets 1002 and no buffers are made.
     */
    @Override
    public void start() {
        this.cancelTimer = false;
        this.describing = false;
        this.starting = true;
        this.stopping = false;
        this.cSeq = 0;
        // A client started again after a stop or a failure reads, closes and keeps alive anew.
        this.closingStreams = false;
        this.reading = true;
        if (this.keepAliveHandler != null) {
            this.keepAliveHandler.cancel();
        }
        // A cancelled Timer accepts no new tasks, so each start needs a new one.
        this.keepAliveHandler = new Timer();
        System.out.println("TunneledClient start");

        if (setupSocket()) {
            // Fresh buffers per run, so bytes from an earlier connection never mix into the new
            // stream.
            this.bufferData = new Buffer();
            this.describeData = new Buffer();
            this.videoBuffer = new ArrayList<>();
            this.startGet();
        } else {
            if(null != delegate) {
                delegate.clientFailed(1002,  this.clientTag);
            }
        }
    }

    /**
     * Marks the client as stopping and cancels keep-alives. While the start chain still runs it
     * sees stopping at its next check and closes and reports by itself; otherwise teardown stops
     * the read loop. A second call returns at once.
     */
    @Override
    public void stop() {
        if ( this.stopping) {
            return;
        }
        System.out.println("stop()");
        this.stopping = true;
        this.describing = false;
        this.isRedirect = false;
        this.retry = false;
        if (this.keepAliveHandler != null) {
            this.keepAliveHandler.cancel();
            this.keepAliveHandler = null;
        }

        if (!this.starting)
        {
            Log.d("TunneledClientSSL", "Call teardown");
            this.teardown();
        }
    }

    /**
     * Removes the 15-second limit once a reply has arrived, so later waits on the GET stream, such
     * as the read loop's, have no deadline.
     */
    private void clearTransactionTimer() {
        if (this.tcpGETSource != null) {
            this.tcpGETSource.timeout().clearTimeout();
        }
    }

    private void setupKeepalive() {
        if (this.keepAliveHandler == null) {
            return;
        }
        // The first OPTIONS goes after 1 second, then every 30 seconds. A TimerTask is scheduled
        // once only, so each start schedules a new one.
        this.keepAliveHandler.schedule(new TimerTask() {
            @Override
            public void run() {
                keepAliveRunnable.run();
            }
        }, 1000, 30000 );
    }

    /**
     * Sets a 15-second limit on each blocking operation of the GET stream; a read that exceeds it
     * throws, and the callers report that as failure 500. tcpGETSource is opened by start and is
     * expected here.
     */
    private void startTransactionTimer() {
        this.tcpGETSource.timeout().timeout(15, TimeUnit.SECONDS);
    }

    /**
     * Forwards the audio format to the delegate when both exist.
     */
    @Override
    public void audioMediaFormatReady(MediaFormat mediaFormat) {
        if(null != delegate) {
            if (null != mediaFormat) {
                delegate.clientAudioMediaFormatReady(mediaFormat, this.clientTag);
            }
        }
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    /**
     * play replaces this clock with the one from the PLAY reply.
     */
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

    /**
     * Forwards the video format and stream info, with this client's tag, when both delegate and
     * format exist.
     */
    @Override
    public void mediaFormatReady(MediaFormat mediaFormat, StreamInfo streamInfo) {
        if(null != delegate) {

            if (null != mediaFormat) {
                delegate.clientMediaFormatReady(mediaFormat,streamInfo, this.clientTag);
            }
        }
    }

    @Override
    public void setDelegate(ClientListener clientListener) {
        this.delegate = clientListener;
    }

    /**
     * play replaces this clock again from the PLAY reply.
     */
    @Override
    public void setTime(RTSPTime rtspTime) {
        this.rtspTime = rtspTime;
    }

    /**
     * Expected before start: every connection, request line and host check uses it.
     */
    @Override
    public void setURL(RTSPUrl rtspUrl) {
        this.url = rtspUrl;
    }

    /**
     * cSeq numbers RTSP requests; authAttempts, retryCount and bufferAttempts count retries;
     * clientTag is passed with most delegate callbacks.
     */
    private int width, height, retryCount, headerLength, zeroByteCount, cSeq, authAttempts, bufferAttempts, bufferCount, clientTag, lengthChar, clCount;
    private float currentFrameRate;
    /**
     * rtpLength is the length of the message being parsed, or -1 between messages; packetRemaining
     * counts unparsed bytes in bufferData.
     */
    private long remainingBytesInBuffer, rtpLength, packetPosition, packetRemaining, packetCount, processCount;
    private boolean cancelTimer,describing,isSetParam,isAnnounceData,isRedirect,isAnnounce,starting,payloadPreselected,nativePause,isRTSPCommand,retry,UDP,buffering,usingBuffer,closingStreams,startedTimer;
    /**
     * Volatile because the read loop, stop and the keep-alive timer read and write them from
     * different threads.
     */
    private volatile boolean reading, tearingDown, stopping;
    /**
     * The thread running the read loop, or null when none runs.
     */
    private volatile Thread readThread;
    private byte[] eohBytes, announceHeaders;
    private String session, firstLine;
    private ByteString endOfHeader;
    /**
     * One long-lived GET connection, and a POST connection that is replaced for every request.
     */
    private SSLSocket rtspGETSocket, rtspPOSTSocket;
    private SSLSocketFactory sslSocketFactory;
    private BufferedSink tcpGETSink, tcpPOSTSink;
    private BufferedSource tcpGETSource;
    private RTSPUrl url;
    private RTSPTime rtspTime;
    private int writeTag, readTag, rtpChannel, preferredPayload, contentLength;
    /**
     * bufferData collects bytes from the GET stream, rtpData holds one message and describeData
     * the DESCRIBE body.
     */
    private Buffer bufferData, rtpData, describeData;
    private RTPFrame rtpFramer;
    private RTSPState state;
    private VideoFrameBuffer frameBuffer;
    private ArrayList<VideoFrameBuffer> videoBuffer;
    /**
     * Each completed request is appended here; forceStop clears the list.
     */
    private ArrayList<RTSPCommand> transactions = new ArrayList<>();
    private Auth auth;
    private String sessionCookie;
    private Timer keepAliveHandler = new Timer(), renderHandler = new Timer();
    /**
     * Runs keepalive from the timer thread only while reading is set, so no OPTIONS is sent after
     * teardown or a closed stream.
     */
    private TimerTask keepAliveRunnable = new TimerTask() {
        @Override
        public void run() {
            if (TunneledClientSSL.this.reading){
                keepalive();
            }
        }
    },renderRunnable = new TimerTask() {
        @Override
        public void run() {
            sendVideoBuffer();
        }
    };

    /**
     * Receives the client events; it can be set through setDelegate or directly.
     */
    public ClientListener delegate;
}
