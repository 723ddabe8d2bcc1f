/*
 * Plays an RTSP stream over one TCP connection that carries RTP and RTCP interleaved with the RTSP
 * messages. start() opens the socket and runs describe(), setup() and play() in turn on the
 * calling thread, and play() then enters the read loop in rtpPacket(), so on success start()
 * returns only after the stream has ended, failed or been stopped. The read loop appends socket
 * bytes to bufferData, and interleavedPacket() splits them into '$'-framed packets or RTSP text
 * messages. It hands RTP to the RTPFrame and reacts to RTCP BYE, ANNOUNCE and REDIRECT. A Timer
 * sends OPTIONS keepalives while playing, stop() and pause() may run on other threads, and the
 * volatile stopping, reading, readThread and tearingDown fields coordinate them, with results
 * reaching the ClientListener delegate as callbacks that carry clientTag.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;
import android.util.Log;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * Not synchronized: fields are shared by the thread that called start(), the keepalive Timer
 * thread and any thread calling stop() or pause(), and only four of them are volatile.
 */
public class Client implements RTPFrame.OnRTSPFrameListener, Constants, ClientInterface {

    // Handlers
    private Timer keepAliveHandler = new Timer();
    /**
     * Runs renderRunnable at the frame interval once newNALUnit has buffered enough frames;
     * forceStop() cancels it.
     */
    private Timer renderHandler = new Timer();

    /**
     * Latch for closeAll(): set by the first close and cleared only by start(), so closeAll()
     * returns true at most once per run.
     */
    private boolean closingStreams;
    private boolean cancelTimer;
    /**
     * Frames held for paced rendering when usingBuffer is set; created by start(), emptied and
     * dropped by teardown() and forceStop().
     */
    private ArrayList<VideoFrameBuffer> videoBuffer;
    /**
     * Frame count newNALUnit waits for before it stops buffering; recomputed from bufferAttempts
     * on each rebuffer.
     */
    private int bufferCount;
    private int bufferAttempts;
    private boolean buffering;
    /**
     * Frames per second, used both for the rebuffer threshold and for the render period.
     */
    private float currentFrameRate;

    /**
     * Bytes that followed the header block in bufferData when the last response header was found,
     * that is the start of a body or of interleaved data.
     */
    private long remainingBytesInBuffer;

    // Runnables
    private TimerTask keepAliveRunnable = new TimerTask() {
        // Only runs inside the fresh TimerTask that setupKeepalive() schedules; sends nothing once
        // reading has been cleared.
        @Override
        public void run() {
            if (reading) {
                keepalive();
            }
        }
    };

    private TimerTask renderRunnable = new TimerTask() {
        // Each tick hands the head of videoBuffer to the delegate through sendVideoBuffer().
        @Override
        public void run() {
            sendVideoBuffer();
        }
    };

    /**
     * Should be set before start(), since some failure paths in describe(), setup(), play() and
     * pause() call it without a null check.
     */
    public ClientListener delegate;
    private int clientTag;
    private RTSPUrl url;
    private RTSPTime rtspTime;
    /**
     * Read by forceStop(): with retry set it restarts once through start() before reporting 1002.
     */
    private boolean retry;
    private int retryCount;
    private boolean UDP;
    private boolean payloadPreselected;

    /**
     * Body of the message handled in the current pass of interleavedPacket(); a new Buffer per
     * message, cleared and nulled at the end of the pass.
     */
    private Buffer rtpData;
    /**
     * Every command sent is appended here; forceStop() clears it.
     */
    private ArrayList<RTSPCommand> transactions = new ArrayList<>();

    private boolean socketSetupComplete;

    private int clCount;

    private Constants.RTSPState state;
    /**
     * Channel byte from the last '$' header: 0 and 2 are treated as media, 1 and 3 as RTCP; RTSP
     * messages carry no channel, so it keeps its previous value for them.
     */
    private int rtpChannel;
    /**
     * Counts authentication challenges in describe(); start() does not reset it.
     */
    private int authAttempts;
    private int preferredPayload;

    private boolean describing;
    /**
     * True from start() until play() enters the read loop; stop() uses it to choose teardown() or
     * a quiet close.
     */
    private boolean starting;
    /**
     * Volatile because stop() may set it on another thread while the start chain checks it between
     * steps.
     */
    private volatile boolean stopping;

    /**
     * Stays 0: every message is read from the head of bufferData, which removes the consumed
     * bytes.
     */
    private long packetPosition;
    /**
     * Bytes of bufferData not yet consumed during one pass of interleavedPacket().
     */
    private long packetRemaining;
    private long processCount;
    /**
     * Incremented before each command; start() resets it to 0, so the first DESCRIBE carries 1.
     */
    private int cSeq;
    /**
     * Session id from the last SETUP reply, sent with later SETUP, PLAY, PAUSE and OPTIONS;
     * teardown() only waits for the read loop when it is set.
     */
    private String session;
    /**
     * -1 means no message header has been read yet; otherwise the length of the message still
     * awaited, kept across passes so a message split over reads resumes.
     */
    private long rtpLength;
    private int headerLength;
    private boolean isRTSPCommand;

    private RTPFrame rtpFramer;
    private boolean isAnnounce;
    private boolean isRedirect;
    private boolean isSetParam;
    /**
     * Set after an ANNOUNCE header so the next rtpLength bytes are taken as its body.
     */
    private boolean isAnnounceData;

    private byte announceHeaders[];
    /**
     * Read loop flag: the constructor and start() set it, teardown() clears it, and the loop
     * checks it only between reads.
     */
    private volatile boolean reading;
    // The thread running the read loop, or null when none runs
    private volatile Thread readThread;

    private int width;
    private int height;

    private Auth auth;
    private long packetCount;

    /**
     * The CR LF CR LF sequence that ends an RTSP header block; endOfHeader is the ByteString
     * searched for in bufferData.
     */
    private byte[] eohBytes;
    private ByteString endOfHeader;

    private int readTag;
    private int writeTag;
    private int contentLength;

    /**
     * Set by teardown() while it waits; cleared by rtpPacket()'s finally, which ends that wait.
     */
    private volatile boolean tearingDown;

    private boolean startedTimer;
    private BufferedSink tcpSink;
    private BufferedSource tcpSource;
    /**
     * Chooses in newNALUnit between paced rendering through videoBuffer and immediate delivery.
     */
    private boolean usingBuffer = false;
    private String firstLine;
    /**
     * Receive buffer: each read from tcpSource appends here and the parsers consume from its head;
     * null after closeAll().
     */
    private Buffer bufferData;
    /**
     * Holds a copy of a DESCRIBE body; drained by readByteArray(), so it is empty again for the
     * next DESCRIBE.
     */
    private Buffer describeData;
    private Socket rtspTCPSocket;

    /*********************************** Constructor/Process Commands Methods ***************************************/

    public Client() {

        rtpFramer = new RTPFrame();
        // Registers this object as the framer's listener, so the framer's callbacks arrive on this
        // client.
        rtpFramer.delegate = this;
        cSeq = 0;
        reading = true;
        eohBytes = new byte[]{'\r', '\n', '\r', '\n'};
        // Built once so every header search compares against the same four bytes.
        endOfHeader = ByteString.of(eohBytes, 0, 4);

        retryCount = 0;
        // -1 so the first parse starts by reading a message header.
        rtpLength = -1;

        System.out.println("Client init");
    }

    /**
     * Closes buffer, sink, source and socket in that order and nulls each, so later code tests for
     * null instead of using a closed stream.
     */
    private boolean closeAll() {
        Log.d("Client", "Attempting to closeAll");
        // A second call before the next start() does nothing and returns false, so callbacks
        // guarded by it fire once.
        if (!closingStreams) {
            closingStreams = true;
            // close all open Streams
            try {
                // A failing close is logged and the remaining closes in this block are skipped.
                try {
                    if (bufferData != null) {
                        bufferData.clear();
                        bufferData.close();
                        bufferData = null;
                    }
                    if (tcpSink != null) {
                        tcpSink.close();
                        tcpSink = null;
                    }
                    if (tcpSource != null) {
                        tcpSource.close();
                        tcpSource = null;
                    }
                    if (rtspTCPSocket != null) {
                        Log.d("Client", "Attempting to close rtspTCPSocket");
                        rtspTCPSocket.close();
                        rtspTCPSocket = null;
                    }

                } catch (Exception e) {
                    Log.e("Client", e.getLocalizedMessage(), e);
                }

            } finally {
                // Returning from finally reports true even when a close threw, and discards any
                // exception.
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends DESCRIBE and reads its reply synchronously; with a body it stores the media session
     * and continues into setup(), otherwise it retries once with authentication or reports a
     * failure code.
     */
    private void describe() {

        Log.d("Client", "Client describe");

        // stop() during the start phase only raises stopping, so each step checks it and closes
        // here instead of sending.
        if (this.stopping) {
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientStopped(clientTag);
                }
            }
            return;
        }
        cSeq++;
        describing = true;
        // Drops anything left from an earlier exchange, so the reply is parsed from the head of
        // the buffer.
        bufferData.clear();

        RTSPDescribe request = new RTSPDescribe();
        request.setcSeq(cSeq);
        request.setAuth(auth);
        request.startWithURL(url);

        try {
            Log.d("Client", "Write Describe");
        writeTag = request.getTag();
        readTag = request.getTag();
        tcpSink.write(request.getTransaction().getRequest().getData());
        tcpSink.flush();
            Log.d("Client", "Read Describe");


            // Okio's read appends up to 512 bytes and returns the count, or -1 when the peer has
            // closed.
            tcpSource.read(bufferData, 512L);

            boolean eohFound = false;
            remainingBytesInBuffer = 0;
            // Keeps reading 512-byte chunks until the header separator appears; end of stream
            // throws EOFException, which the catch below reports as 500.
            while (eohFound == false) {
                long eohLocation = bufferData.indexOf(endOfHeader);
                if (eohLocation == -1) {
                    // didn't find the endOfHeader
                    System.out.println("Read Describe");
                    if (tcpSource.read(bufferData, 512L) == -1) {
                        throw new EOFException();
                    }
                } else {
                    // found end of header bytes
                    eohFound = true;
                    // For example 700 bytes buffered with the separator at index 296: the header
                    // block is 300 bytes and 400 remain.
                    remainingBytesInBuffer = bufferData.size() - (eohLocation+4);
                    // Consumes the header block, so bufferData now starts at the body.
                    ByteString headers = bufferData.readByteString(eohLocation+4);

                    // now we have the headers
                    String headerString = headers.string(Charset.defaultCharset());
                    System.out.println("Client Headers = "+headerString);
                    // Splitting on runs of CR and LF drops the blank lines between headers.
                    String[] parts = headerString.split("[\\r\\n]+");

                    // see if we have a content-length and if so make sure we have all the data
                    long contentLength = 0;
                    for (String part : parts) {
                        if (part.startsWith("Content-Length")) {
                            // substring(16) skips the sixteen characters of "Content-Length: ", so
                            // "Content-Length: 512" yields 512; the name match is case-sensitive.
                            contentLength = Long.parseLong(part.substring(16));
                        }
                    }

                    if (contentLength > 0) {
                        // Make sure we have everything in the buffer and if not keep reading until we do
                        System.out.println("remainingBytesInBuffer = "+remainingBytesInBuffer);
                        // The headers are consumed, so the buffer size counts body bytes only;
                        // with a length of 500 and 400 buffered it asks for the missing 100.
                        if (bufferData.size() < contentLength) {
                            // we have to keep reading
                            do {
                                if (tcpSource.read(bufferData, contentLength-bufferData.size()) == -1) {
                                    throw new EOFException();
                                }
                            } while (bufferData.size() < contentLength);
                        }

                        // now we have everything we need
                        bufferData.copyTo(describeData,0, contentLength);

                        // The whole chain from setup() onwards runs inside this branch.
                        request.receivedResponse(headers.toByteArray(), describeData.readByteArray());
                        // A body that yields no media session ends with code 1000.
                        if (request.getMediaSession() != null) {
                            rtpFramer.setSession(request.getMediaSession());
                            if (this.stopping) {
                                if (closeAll()) {
                                    if (delegate != null) {
                                        delegate.clientStopped(clientTag);
                                    }
                                }
                                return;
                            }
                            setup();
                        } else {
                            // error
                            delegate.clientFailed(1000, clientTag);
                            bufferData.clear();
                            bufferData.close();
                        }

                    } else {
                        // no content length so this is all the data we could need
                        request.receivedResponse(headers.toByteArray(), null);
                        clearTransactionTimer();
                        // authAttempts starts at 0, so the first challenge makes it 1 and DESCRIBE
                        // is retried with the new Auth; a second challenge makes it 2 and ends
                        // with 401.
                        if (request.isNeedAuth()) {
                            authAttempts++;
                            auth = new Auth(request.getAuthHeader());
                            auth.setUrl(url);
                            if (authAttempts < 2) {
                                // The retried DESCRIBE runs to completion, including setup and
                                // play, inside this call.
                                describe();
                            } else {
                                delegate.clientFailed(401, clientTag);
                                bufferData.clear();
                                bufferData.close();
                            }
                        } else {
                            delegate.clientFailed(500, clientTag);
                            bufferData.clear();
                            bufferData.close();
                        }
                    }
                }

            }
            // Reached only after the whole chain has returned, so DESCRIBE is recorded after the
            // commands that followed it.
            transactions.add(request);

        } catch (Exception e) {
            // Any I/O, parse or timeout error here is reported as 500, unless the streams were
            // already closed.
            Log.e("Client", e.getLocalizedMessage(), e);
            if (closeAll()) {
                    if (delegate != null) {
                        delegate.clientFailed(500, clientTag);
                    }
            }
        }

    }

    /**
     * Stops rendering and keepalives, closes the connection, then either restarts through start()
     * when retry is set or reports 1002.
     */
    private void forceStop() {

        describing = false;
        if (videoBuffer != null) {
            videoBuffer.clear();
            videoBuffer = null;
        }
        keepAliveHandler.cancel();
        renderHandler.cancel();

        state = RTSPState.STOPPED;
        transactions.clear();
        closeAll();
        if (this.retry) {
            retryCount++;
            // The first forced stop with retry set makes retryCount 1 and restarts; a second makes
            // it 2, resets both fields and reports 1002.
            if (retryCount < 2) {
                start();
            } else { // give up
                this.retry = false;
                this.retryCount = 0;
                if (delegate != null) {
                    delegate.clientFailed(1002, clientTag);
                }
            }
        } else {
            this.retry = false;
            this.retryCount = 0;
            if (delegate != null) {
                delegate.clientFailed(1002, clientTag);
            }
        }
    }

    /**
     * Parses as many complete messages as bufferData holds and leaves a partial one in place for
     * the next read; any exception ends the pass silently and the read loop goes on.
     */
    private void interleavedPacket() {
        // Validate packet length
        try {

        packetPosition = 0;
        packetRemaining = bufferData.size();

        while (packetRemaining > 0) {
            // read first 4 bytes to determine if RTSP or RTP
            if (rtpLength == -1) {
                // Fewer than four bytes cannot hold an interleave header; they stay buffered and
                // the next read appends to them.
                if (packetRemaining < 4) {
                    // not enough bytes so remember what we have
                    return;
                } else {
                    // see if we have a byte we know about - $ or R, S, A
                    byte startByte = bufferData.getByte(packetPosition);
                    // An RTSP text message is recognised by its first letter and must be complete
                    // up to its header separator before it is taken.
                    if ((startByte == 'R') || (startByte == 'S') || (startByte == 'A')) {
                        // found RTSP packet so find the end to determine if we have the whole packet
                        System.out.println("startByte = "+startByte);
                        // indexOf searches from the head of the buffer, which is where this
                        // message starts.
                        long eohLocation = bufferData.indexOf(endOfHeader);
                        if (eohLocation == -1) {
                            // didn't find the endOfHeader so don't do anything
                            rtpLength = -1;
                            packetRemaining = 0;
                            return;
                        } else {
                            // now have the packet length including header
                            rtpLength = eohLocation+4;
                            isRTSPCommand = true;
                            System.out.println("RTSP Packet Length - " + rtpLength);
                        }
                    } else {
                        if (startByte == '$') {
                            // RTP so get the length and assign packetLength;
                            byte[] rtpPacket = bufferData.readByteArray(4);
                            // Masking with 0xff stops the signed bytes from going negative before
                            // they are combined.
                            int b1 = rtpPacket[2] & 0xff;
                            int b2 = rtpPacket[3] & 0xff;
                            isRTSPCommand = false;
                            rtpChannel = rtpPacket[1];
                            // Big-endian length: bytes 24 00 05 DC give channel 0 and length
                            // 0x05DC, that is 1500.
                            rtpLength = b1 << 8 | b2;
                            packetRemaining -= 4;
                        } else {
                            // odd packet
                            bufferData.clear();
                            return;
                        }
                    }
                }
            }

            // rtpLength is kept, so the next pass skips header detection and comes straight back
            // to this check.
            if (packetRemaining < rtpLength) {
                // wait for more bytes first
                return;
            }

            if (rtpData != null) {
                rtpData.clear();
                rtpData = null;
            }
            rtpData = new Buffer();
            // Consumes exactly this message from bufferData.
            rtpData.write(bufferData.readByteArray(rtpLength));
            if (isRTSPCommand) {
                System.out.println("this.bufferData.size() = "+this.bufferData.size());
                System.out.println("this.rtpData.size() = "+this.rtpData.size());
            }
            packetRemaining -= rtpLength;
            // we have a good packet

            /**********************  Now Process the packet ****************************/

            if ((rtpChannel == 0) || (rtpChannel == 2)) {
                // good rtpChannel
                if ((rtpData.size() > 0) && (isRTSPCommand == false)) {

                    // On media channels the bytes are either an awaited ANNOUNCE body or an RTP
                    // packet; isRTSPCommand keeps RTSP text out of this branch.
                    if (isAnnounceData == true) {
                        // we have the data for an announce so process
                        ByteString data = this.rtpData.readByteString();
                        System.out.println(data.toString());
                        isAnnounceData = false;

                        cSeq++;
                        RTSPAnnounce request = new RTSPAnnounce();
                        request.setcSeq(cSeq);
                        request.setAuth(auth);
                        request.receivedResponse(announceHeaders, data.toByteArray());
                        rtpFramer.setSession(request.getMediaSession());
                        // The new session from the ANNOUNCE body replaces the framer's session,
                        // with payload "0" selected.
                        rtpFramer.getSession().setSelectedPayload("0");
                        transactions.add(request);

                    } else {
                        // Passes a clone because rtpData is cleared at the end of the pass.
                        RTP rtpPacket = new RTP(rtpData.clone());
                        rtpPacket.setRtspTime(rtspTime);
                        rtpFramer.processRTP(rtpPacket);
                    }

                }
            }
            if ((rtpChannel == 1) || (rtpChannel == 3)) {
                // good rtcpChannel
                if (rtpData.size() > 0) {
                    RTCP rtcpPacket = new RTCP(rtpData.clone());
                    // BYE calls stop(), which on this thread tears down without waiting, since
                    // readThread is the current thread.
                    if (rtcpPacket.isBye()) {
                        stop();
                    }
                }
            }
            // Reset before the RTSP handling below so that an ANNOUNCE can set it again.
            rtpLength = -1;

            if (isRTSPCommand == true) {
                isRTSPCommand = false;

                // Drains rtpData; other messages, such as replies to keepalives or PAUSE, are only
                // printed.
                ByteString resp = this.rtpData.readByteString();
                String iTheResponse = resp.string(Charset.defaultCharset());
                System.out.println(iTheResponse);
                isAnnounce = false;
                isRedirect = false;
                isSetParam = false;
                if (iTheResponse.startsWith("ANNOUNCE")) {
                    isAnnounce = true;
                }
                if (iTheResponse.startsWith("SETPARAMETER")) {
                    isSetParam = true;
                }
                if (iTheResponse.startsWith("REDIRECT")) {
                    isRedirect = true;
                }
                if (isAnnounce == true) {
                    // save headers so we can use them later
                    announceHeaders = resp.toByteArray();
                    String[] parts = iTheResponse.split("[\\r\\n]+");
                    long contentLength = -1;
                    for (String part : parts) {
                        if (part.startsWith("Content-Length")) {
                            contentLength = Long.parseLong(part.substring(16));
                        }
                    }
                    // The body is then awaited like an interleaved message: a Content-Length of
                    // 300 makes the next 300 bytes the body.
                    rtpLength = (short) contentLength;
                    isAnnounceData = true;
                    isAnnounce = false;
                }


                if (isRedirect == true) {
                    isRedirect = false;
                    cSeq++;
                    RTSPRedirect request = new RTSPRedirect();
                    request.setcSeq(cSeq);
                    request.setAuth(auth);
                    request.receivedResponse(resp.toByteArray(), null);
                    transactions.add(request);
                    // A REDIRECT is recorded and the client stops; no new connection is made here.
                    stop();
                }
            }

            this.rtpData.clear();
            this.rtpData = null;
        }
    } catch (Exception e) {}
    }

    /**
     * Sends OPTIONS with the current session; it reads the reply itself only in PAUSED state and
     * otherwise leaves it on the socket for the read loop.
     */
    private void keepalive() {
        cSeq++;
        RTSPOptions request = new RTSPOptions();
        request.setcSeq(cSeq);
        request.setSession(session);
        request.setUseHTTP(false);
        request.setAuth(auth);
        request.startWithURL(url);

        try {
            writeTag = request.getTag();
            readTag = request.getTag();
            // A null sink means closeAll() has run, so the keepalive stops and reports 500.
            if (tcpSink != null) {
                tcpSink.write(request.getTransaction().getRequest().getData());
                tcpSink.flush();

                if (state == RTSPState.PAUSED) {
                    if (tcpSource != null) {
                        // if you need to wait for the response on this command then you need a full read to be correct here
                        tcpSource.read(bufferData, 512L);

                        boolean eohFound = false;
                        remainingBytesInBuffer = 0;
                        while (eohFound == false) {
                            long eohLocation = bufferData.indexOf(endOfHeader);
                            if (eohLocation == -1) {
                                // didn't find the endOfHeader
                                if (tcpSource.read(bufferData, 512L) == -1) {
                                    throw new EOFException();
                                }
                            } else {
                                // found end of header bytes
                                eohFound = true;
                                // Only the header block is consumed; any bytes after it stay in
                                // bufferData for the read loop.
                                remainingBytesInBuffer = bufferData.size() - (eohLocation + 4);
                                ByteString headers = bufferData.readByteString(eohLocation+4);

                                request.receivedResponse(headers.toByteArray(), null);
                            }
                        }
                    }
                }
                transactions.add(request);
            } else {
                // we have closed the socket so error
                if (keepAliveHandler != null) {
                    // Cancelling and nulling the timer ends further keepalives; start() builds a
                    // new one.
                    keepAliveHandler.cancel();
                    keepAliveHandler = null;
                }
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        } catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
            // Any write or read failure stops the keepalives and reports 500 once through
            // closeAll().
            if (keepAliveHandler != null) {
                keepAliveHandler.cancel();
                keepAliveHandler = null;
            }
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }

    }

    /**
     * Resets the describe and announce flags and tears down, which ends in clientStopped rather
     * than a new start.
     */
    private void retry() {
        describing = false;
        isAnnounce = false;
        teardown();
    }

    private void rtpPacket() {
        // Recorded so teardown() can tell whether it runs on this thread and whether the loop is
        // still alive.
        readThread = Thread.currentThread();
        try {
        while (reading) {
                if ((tcpSource != null) && (bufferData != null)) {
                    // Blocks until up to 4096 bytes arrive; -1 means the peer closed the
                    // connection.
                    if (tcpSource.read(bufferData, 4096L) == -1) {
                        // The camera ended the stream
                        stopping = true;
                        if (keepAliveHandler != null) {
                            keepAliveHandler.cancel();
                        }
                        if (closeAll() && delegate != null) {
                            delegate.clientStopped(clientTag);
                        }
                        break;
                    }
                    // Parses after every read, so a message split across reads is completed on a
                    // later pass.
                    interleavedPacket();
                }
        }
        } catch (Exception e) {
            // The connection dropped while playing
            if (closeAll() && delegate != null) {
                // Reports 500 only if the streams were still open, so a failure after a close that
                // already reported stays silent.
                delegate.clientFailed(500, clientTag);
            }
        } finally {
            // Clearing both fields releases the wait loop in teardown().
            readThread = null;
            tearingDown = false;
        }
    }

    /**
     * Runs on renderHandler's thread: passes the head frame and its timestamp to the delegate and
     * moves rtspTime to that timestamp.
     */
    private void sendVideoBuffer() {
        VideoFrameBuffer vfb = videoBuffer.get(0);
        if (delegate != null) {
            delegate.clientFrame(vfb, vfb.isKeyFrame());
            delegate.clientTick(vfb.getTimestamp());
            rtspTime.setuFrom(vfb.getTimestamp());
        }
    }

    /**
     * Sends one SETUP per subsession of the described session, waiting for each reply, then
     * reports clientStarted and continues into play().
     */
    private void setup() {
        Log.d("Client", "Client setup");

        if (this.stopping) {
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientStopped(clientTag);
                }
            }
            return;
        }
        try {
            describing = false;
            // A null buffer means the streams were closed in the meantime.
            if (bufferData == null) {
                if (closeAll()) {
                    if (delegate != null) {
                        delegate.clientFailed(500, clientTag);
                    }
                }
                return;
            }

            // Drops the DESCRIBE body still buffered, so the first SETUP reply is parsed from the
            // head.
            bufferData.clear();

            // Passed to setIdx, so the first subsession gets 0, the next 1, and so on.
            int selectedSessionIndex = 0;
            for (String key : rtpFramer.getSession().getSubsessions().keySet()) {
                if (this.stopping) {
                    if (closeAll()) {
                        if (delegate != null) {
                            delegate.clientStopped(clientTag);
                        }
                    }
                    return;
                }

                cSeq++;

                String control = null;
                MediaSubsessionAttributes msa = rtpFramer.getSession().getSubsessions().get(key).getAttributes();
                if (msa != null) {
                    // An absolute control is used as it is; a relative one is joined to the base
                    // URL with a slash, so control track1 on a base ending in /live gives a URL
                    // ending in /live/track1.
                    if (msa.getControl().startsWith("rtsp")) {
                        control = msa.getControl();
                    } else {
                        control = String.format("%s/%s", url.getUrl(), msa.getControl());
                    }

                }
                // get url into right order
                String temp = control.substring(7);  // can't use split because of need to ignore "//"
                int firstPos = temp.indexOf('/');
                // Host, port and credentials come from the base URL; only the uri and full URL
                // differ per subsession.
                RTSPUrl setupUrl = new RTSPUrl();
                setupUrl.setPort(url.getPort());
                setupUrl.setHost(url.getHost());
                setupUrl.setPass(url.getPass());
                setupUrl.setUser(url.getUser());
                setupUrl.setUri(temp.substring(firstPos));
                setupUrl.setUrl(control);

                RTSPSetup request = new RTSPSetup();
                request.setcSeq(cSeq);
                request.setUseHTTP(false);
                request.setAuth(auth);
                // null on the first SETUP, then the id from the previous reply, so later SETUPs
                // join the same session.
                request.setSession(session);
                request.setIdx(selectedSessionIndex);
                request.startWithURL(setupUrl);
                // Limits reads on tcpSource to 15 seconds while this reply is awaited; cleared
                // once it has been parsed.
                startTransactionTimer();

                writeTag = request.getTag();
                readTag = request.getTag();
                byte[] tempData = request.getTransaction().getRequest().getData();
                tcpSink.write(tempData);
                tcpSink.flush();

                tcpSource.read(bufferData, 512L);
                System.out.println("bufferData = "+bufferData.toString());

                boolean eohFound = false;
                remainingBytesInBuffer = 0;
                while (eohFound == false) {
                    long eohLocation = bufferData.indexOf(endOfHeader);
                    if (eohLocation == -1) {
                        // didn't find the endOfHeader
                        if (tcpSource.read(bufferData, 512L) == -1) {
                            throw new EOFException();
                        }
                        System.out.println("bufferData = "+bufferData.toString());
                    } else {
                        // found end of header bytes
                        eohFound = true;
                        // Bytes after this header block are kept, so an early reply to the next
                        // request is not lost.
                        remainingBytesInBuffer = bufferData.size() - (eohLocation+4);
                        System.out.println("bufferData = "+bufferData.toString());
                        ByteString headers = bufferData.readByteString(eohLocation+4);

                            request.receivedResponse(headers.toByteArray(), null);
                }


                }


                // Each reply's session id replaces the previous one.
                session = request.getSession();
                clearTransactionTimer();
                transactions.add(request);
                selectedSessionIndex++;
            }

            state = RTSPState.STARTED;
            delegate.clientStarted(clientTag);
            if (this.stopping) {
                if (closeAll()) {
                    if (delegate != null) {
                        delegate.clientStopped(clientTag);
                    }
                }
                return;
            }

            // play() blocks in the read loop, so setup() only returns once the stream has ended.
            play();

        } catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }
    }

    /**
     * Opens a blocking TCP connection to the URL's host and port and wraps it in an okio sink and
     * source; any failure is printed and returns false.
     */
    private boolean setupSocket() {
        System.out.println("Client setupSocket: "+url.getHost()+":"+String.valueOf(url.getPort()));
        try {
            rtspTCPSocket = new Socket(InetAddress.getByName(url.getHost()), url.getPort());
            System.out.println("Setup OKIO Source and Sink");
            tcpSink = Okio.buffer(Okio.sink(rtspTCPSocket));
            tcpSource = Okio.buffer(Okio.source(rtspTCPSocket));

            return true;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return false;
        }
    }


    /**
     * Stops the read loop and, unless called from it, waits for it to exit before closing the
     * connection and reporting clientStopped.
     */
    private void teardown() {
        Log.d("Client", "Client stop");

        try {
            // A teardown already in progress skips the wait but still reaches the close in
            // finally.
            if (tearingDown == false) {
                if (session != null) {
                    tearingDown = true;
                    if (videoBuffer != null) {
                        videoBuffer.clear();
                        videoBuffer = null;
                    }
                    // stop the read loop and wait for it to finish, unless it has ended already or
                    // this is the read loop itself (an RTCP BYE or a REDIRECT from the camera)
                    reading = false;
                    while (tearingDown && readThread != null && readThread != Thread.currentThread()) {
                        try {
                            // Polls every 100 ms; the loop sees reading cleared only after its
                            // current read returns, so the wait lasts at least until more bytes
                            // arrive.
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
        } finally {
            // The close always runs; clientStopped fires only if this call performed it.
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientStopped(clientTag);
                }
            }
        }
    }

    /************************************* ClientInterface Methods ***************************************/


    @Override
    public void newAudioNALUnit(AudioFrameBuffer data, long timestamp) {
        // Audio frames bypass the video buffer and go straight to the delegate; null frames are
        // dropped.
        if (data == null) {
            return;
        }
        if (delegate != null) {
            delegate.clientAudioFrame(data);
        }
    }

    @Override
    public void newNALUnit(VideoFrameBuffer data, boolean isKeyVideoFrame, long timestamp) {
        if (data == null) {
            return;
        }
        // Buffered mode: frames are queued and rendered by renderHandler at the frame rate;
        // otherwise each frame goes out at once.
        if (usingBuffer) {
            videoBuffer.add(data);
            // see if we should start playing video or not
            if (videoBuffer.size() >= bufferCount) {
                this.buffering = false;
            }
            if (!this.buffering) {
                // Buffering starts again when less than half a second of frames is queued, for
                // example fewer than 15 frames at 30 fps.
                if (videoBuffer.size() < (currentFrameRate/2)) {
                    // buffer more frames - increase buffer by 1 for < 1fps and by framerate factor for > 1fps

                    buffering = true;
                    // At 30 fps with bufferAttempts 2 the target becomes 60 frames; below 1 fps it
                    // is just bufferAttempts, for example 2 frames.
                    if (currentFrameRate > 1) {
                        bufferCount = (int) (bufferAttempts * currentFrameRate);
                    } else {
                        bufferCount = bufferAttempts * 1;
                    }
                    bufferAttempts++;
                }
            }
            if (delegate != null) {
                delegate.clientBuffering(buffering, clientTag);
            }
            if (!buffering) {
                // The period is 1000 / fps milliseconds, truncated: 25 fps gives 40 ms and 30 fps
                // gives 33 ms.
                renderHandler.schedule(renderRunnable, 0, (long) (1.0/currentFrameRate*1000.0));
            }
        } else {
            // Direct mode: the frame and its tick are delivered at once and rtspTime follows the
            // tick.
            if (delegate != null) {
                delegate.clientFrame(data, data.isKeyFrame());
                delegate.clientTick(data.getTick());
                rtspTime.setuFrom(data.getTick());
            }
        }
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }


    @Override
    public void audioMediaFormatReady(MediaFormat mf) {
        if (delegate != null) {
            // Null formats are not passed on.
            if (mf != null) {
                delegate.clientAudioMediaFormatReady(mf, clientTag);
            }
        }
    }

    @Override
    public void mediaFormatReady(MediaFormat mf, StreamInfo streamInfo) {
        if (delegate != null) {
            if (mf != null) {
                delegate.clientMediaFormatReady(mf, streamInfo, clientTag);
            }
        }
    }

    /************************************* Command Send Methods ***************************************/

    @Override
    public void pause() {
        // Sends PAUSE without waiting for a reply and reports clientPaused as soon as the write is
        // flushed; the reply is left on the socket for whatever reads it next.
        cSeq++;
        // keepalive() reads its own reply only in PAUSED, not in PAUSING.
        state = RTSPState.PAUSING;

        RTSPPause command = new RTSPPause();
        command.setcSeq(cSeq);
        command.setSession(session);
        command.setUseHTTP(false);
        command.setAuth(auth);
        command.setRtspTime(rtspTime);
        command.startWithURL(url);
        startTransactionTimer();

        try {
            writeTag = command.getTag();
            readTag = command.getTag();
            tcpSink.write(command.getTransaction().getRequest().getData());
            tcpSink.flush();
            clearTransactionTimer();
            delegate.clientPaused(clientTag);
            transactions.add(command);
        } catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }

    }

    @Override
    public void play() {
        Log.d("Client", "Client play");

        if (this.stopping) {
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientStopped(clientTag);
                }
            }
            return;
        }
        cSeq++;
        RTSPPlay command = new RTSPPlay();
        command.setcSeq(cSeq);
        command.setSession(session);
        command.setUseHTTP(false);
        command.setAuth(auth);
        command.setRtspTime(rtspTime);
        command.startWithURL(url);

        try {
            writeTag = command.getTag();
            readTag = command.getTag();
            tcpSink.write(command.getTransaction().getRequest().getData());
            tcpSink.flush();

            if (state == RTSPState.STARTED) {
                state = RTSPState.RESTARTING;
                tcpSource.read(bufferData, 512L);

                boolean eohFound = false;
                while (eohFound == false) {
                    long eohLocation = bufferData.indexOf(endOfHeader);
                    if (eohLocation == -1) {
                        // didn't find the endOfHeader
                        if (tcpSource.read(bufferData, 512L) == -1) {
                            throw new EOFException();
                        }
                    } else {
                        // found end of header bytes
                        eohFound = true;
                        remainingBytesInBuffer = bufferData.size() - (eohLocation+4);
                        ByteString headers = bufferData.readByteString(eohLocation+4);
                        command.receivedResponse(headers.toByteArray(), null);
                        // Resets the parse state, so interleaved data after the reply is read from
                        // a fresh header.
                        rtpLength = -1;
                        headerLength = -1;
                        packetCount = 0;
                        processCount = 0;
                        // rtspTime is taken from the PLAY reply and replaces any earlier one.
                        rtspTime = command.getRtspTime();
                        // need to set rtpClock based on the video type
                        MediaSubsession session = rtpFramer.getSession().getSubsessions().get("video");
                        MediaSubsessionAttributes msa = session.getAttributes();
                        // A session without a video subsession or without a numeric CLOCK entry
                        // throws here and ends in the catch below with 500.
                        rtspTime.setRtpClock(Integer.parseInt(msa.getRtpMap().get("CLOCK")));
                        if (rtspTime.getRtpClock() == 0) {
                            // A clock of 0 falls back to 90000, the usual 90 kHz video clock.
                            rtspTime.setRtpClock(90000);
                        }
                        state = RTSPState.PLAYING;
                        delegate.clientPlaying(clientTag);
                        if (this.stopping) {
                            if (closeAll()) {
                                if (delegate != null) {
                                    delegate.clientStopped(clientTag);
                                }
                            }
                            return;
                        }

                        // Cleared before the read loop so that stop() now takes the teardown path.
                        starting = false;
                        // The first OPTIONS goes out one second after playing begins.
                        setupKeepalive();
                        // Blocks here until the read loop ends.
                        rtpPacket();
                    }
                }
            }
            // Reached after the read loop returns, or straight after the write when the state was
            // not STARTED.
            state = RTSPState.RESTARTING;
            transactions.add(command);
        } catch (Exception e) {
            Log.e("Client", e.getLocalizedMessage(), e);
            if (closeAll()) {
                if (delegate != null) {
                    delegate.clientFailed(500, clientTag);
                }
            }
        }
    }

    /************************************* Utility Methods ***************************************/

    public RTSPTime getRtspTime() {
        return rtspTime;
    }

    public RTSPUrl getURL() {
        return url;
    }

    @Override
    public void setTime(RTSPTime time) {
        this.rtspTime = time;
    }

    @Override
    public void setDelegate(ClientListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
        rtpFramer.setHeight(height);
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
        rtpFramer.setWidth(width);
    }

    @Override
    public void setURL(RTSPUrl url) {
        this.url = url;
    }

    /*********************************** Public Command Methods ***************************************/

    @Override
    public void start() {
        // Resets the per-run flags, so an instance can be started again after a stop.
        socketSetupComplete = false;
        cancelTimer = false;
        describing = false;
        starting = true;
        stopping = false;
        cSeq = 0;
        // A client started again after a stop reads, closes and keeps alive anew
        closingStreams = false;
        reading = true;
        // null after stop(), or cancelled by an earlier run; a cancelled Timer cannot schedule, so
        // a new one is made.
        if (keepAliveHandler != null) {
            keepAliveHandler.cancel();
        }
        keepAliveHandler = new Timer();
        Log.d("Client", "Client start");

        boolean result = setupSocket();
        if (result) {
            socketSetupComplete = true;
            // Fresh buffers for each run, since closeAll() nulled the previous receive buffer.
            bufferData = new Buffer();
            describeData = new Buffer();
            videoBuffer = new ArrayList<>();

            // Runs the whole DESCRIBE, SETUP and PLAY chain and the read loop on this thread.
            describe();
        } else {
            // connection failed
            if (delegate != null) {
                // stopping was cleared above, so it is only set here if stop() ran on another
                // thread meanwhile.
                if (stopping) {
                    // do nothing
                } else {
                    delegate.clientFailed(1002, clientTag);
                }
            }
        }
    }

    @Override
    public void stop() {
        // Runs once per start; later calls do nothing until start() clears stopping.
        if (stopping == false) {
            Log.d("Client", "Client stop");
            stopping = true;
            describing = false;
            isRedirect = false;
            retry = false;
            if (keepAliveHandler != null) {
                keepAliveHandler.cancel();
                keepAliveHandler = null;
            }
            // starting is false only once play() has reached the read loop.
            if (starting == false) {
                // already have a session id so send teardown to stop streams
                Log.d("Client", "Stream started so call teardown");
                teardown();
            } else {
                // not started we need to make sure if in the setup/describe phase that we don't do anything
                // if a socket was created then we need to close it
                if (socketSetupComplete == false) {
                    Log.d("Client", "Socket setup not complete force close.");
                    if (closeAll()) {
                        if (delegate != null) {
                            delegate.clientStopped(clientTag);
                        }
                    }
                }
            }
        }
    }

    /********************************************* Timer control functions ****************************************/

    private void clearTransactionTimer() {
        // Removes the 15-second limit, so later blocking reads wait without a deadline.
        if (tcpSource != null) {
            tcpSource.timeout().clearTimeout();
        }
    }

    /**
     * keepAliveHandler must be a live Timer, as start() creates it; the first run is after 1 s,
     * then every 30 s.
     */
    private void setupKeepalive() {
        // A TimerTask is scheduled once only, so each start schedules a new one
        keepAliveHandler.schedule(new TimerTask() {
            @Override
            public void run() {
                keepAliveRunnable.run();
            }
        }, 1000, 30000L);
    }

    private void startTransactionTimer() {
        // A read that exceeds 15 seconds throws an IOException, which the calling method's catch
        // reports as a failure.
        tcpSource.timeout().timeout(15L, TimeUnit.SECONDS);
    }
}
