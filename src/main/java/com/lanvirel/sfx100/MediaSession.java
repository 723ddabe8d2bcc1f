/*
 * Parses an SDP description in the constructor into subsessions keyed by media name, such as
 * "video" or "audio", and attaches every a= line to the subsession of the most recent m= line. It
 * then builds Android MediaFormat objects for decoders on demand. H.264 video gets its SPS and PPS
 * from sprop-parameter-sets, and AAC audio gets a two-byte AudioSpecificConfig generated here.
 * getVFD and getAfd each hand out their format once, guarded by the vfdCreated and afdCreated
 * flags that callers check before asking. Parsed values are kept in MediaSubsession and
 * MediaSubsessionAttributes objects, reached through getSubsessions.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class MediaSession {
    private static final String MIME_TYPE = "video/avc";
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";

    /**
     * Flips to true on the first getAfd call whatever that call returns, so every later call
     * returns null.
     */
    private boolean afdCreated;
    private MediaFormat audioMediaFormat;
    private String currentMediaKey;
    /**
     * Built together with the video format and read by the caller of getVFD; null until getVFD has
     * produced a format.
     */
    private StreamInfo currentSI;
    private boolean hasMultiplePayloads;
    private MediaSubsessionAttributes lastPayloadAttributes;
    /**
     * Target of parseAttribute; while it is null, before the first m= line, a= lines are dropped.
     */
    private MediaSubsession lastSubsession;
    private MediaFormat mediaFormat;
    private String origin;
    /**
     * Raw parameter sets without a start code, taken from sprop-parameter-sets or given through
     * the setters.
     */
    private byte[] ppsData;
    private String sdp;
    private String selectedPayload;
    private String sessionName;
    private byte[] spsData;
    /**
     * When true, getVFD does not read sprop-parameter-sets and relies on spsData and ppsData set
     * through the setters.
     */
    private boolean streamBasedPropertySets;
    /**
     * Keyed by media name, so a second m= line with the same media replaces the first one here,
     * though lastSubsession still points to the newer one.
     */
    private HashMap<String, MediaSubsession> subsessions;
    private String time;
    private String version;
    private boolean vfdCreated;

    /**
     * All parsing happens here, so a malformed number in the SDP throws NumberFormatException out
     * of the constructor.
     */
    public MediaSession(String sdp) {
        this.sdp = sdp;
        subsessions = new HashMap<>();
        parse();
    }

    /**
     * Example: "video 0 RTP/AVP 96" gives media "video", port "0", type "RTP/AVP", and tag and
     * payload 96. Lines with fewer than four fields are ignored, and only the first format number
     * is used.
     */
    private void createSubsession(String mediaString) {
        String[] mediaArgs = mediaString.split(" ");
        if (mediaArgs.length < 4) {
            return;
        }
        MediaSubsession subsession = new MediaSubsession();
        subsession.setMedia(mediaArgs[0]);
        subsession.setClientPort(mediaArgs[1]);
        subsession.setType(mediaArgs[2]);
        MediaSubsessionAttributes attr = new MediaSubsessionAttributes();
        attr.setTag(Integer.parseInt(mediaArgs[3]));
        attr.setPayload(Integer.parseInt(mediaArgs[3]));
        subsession.setAttributes(attr);
        subsessions.put(mediaArgs[0], subsession);
        setLastSubsession(subsession);
        setLastPayloadAttributes(attr);
    }

    /**
     * The dimensions matter only on the first call; once mediaFormat exists they are ignored.
     */
    private void createVFD(int view_width, int view_height) {
        if (mediaFormat == null) {
            mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, view_width, view_height);
        }
    }
    /**
     * Returns null when sampleRate is not in the table below, since no sampling frequency index
     * exists for it.
     */
    private MediaFormat makeAACCodecSpecificData(int aacProfile, int sampleRate, int channelCount) {

        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);

        int i;
        // A rate's position in this table is its AAC sampling frequency index, e.g. 16000 gives 8
        // and 8000 gives 11.
        int kSamplingFreq[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, };
        int samplingFreqIndex = -1;
        for (i = 0; i < kSamplingFreq.length; i++) {
            if (kSamplingFreq[i] == sampleRate) {
                Log.d("TAG", "kSamplingFreq " + kSamplingFreq[i] + " = " + i);
                samplingFreqIndex = i;
            }
        }

        if (samplingFreqIndex == -1) {
            return null;
        }

        Log.e("TAG", "config : " + Integer.toHexString(((aacProfile & 0x1F) << 11) | ((samplingFreqIndex & 0x0F) << 7) | ((channelCount & 0x0F) << 3)));

        // Two-byte AudioSpecificConfig: profile, sampling frequency index, channel configuration
        final int size = 2;

        final ByteBuffer buffer = ByteBuffer.allocate(size);
        // The first byte holds the five profile bits and the top three bits of the four-bit index:
        // profile 2 with index 8 gives (2<<3)|(8>>1) = 0x14.
        buffer.put((byte) ((aacProfile << 3) | (samplingFreqIndex >> 1)));

        buffer.position(1);
        // The second byte puts the lowest index bit in bit 7 and the channel configuration in bits
        // 6 to 3: index 8 with one channel gives 0x08, so csd-0 is 14 08, and 8000 Hz (index 11)
        // gives 15 88.
        buffer.put((byte) (((samplingFreqIndex << 7) & 0x80) | (channelCount << 3)));

        // Flip sets the limit to 2 and the position to 0, so the codec reads both bytes.
        buffer.flip();
        format.setByteBuffer("csd-0", buffer); // add csd-0
        for (i = 0; i < buffer.capacity(); i++) {
            Log.e("TAG", "csd : " + buffer.get(i));
        }
        return format;
    }

    /**
     * Splitting on runs of CR/LF drops blank lines and CRLF pairs. The first character picks the
     * line kind, and parts[1] is the text between the first and second '=', so o, s, t and v
     * values are cut at any further '='. a= lines get the whole line instead, and unlisted kinds
     * are ignored.
     */
    private void parse() {
        for (String line : this.sdp.split("[\\r\\n]+")) {
            char lineType = line.charAt(0);
            String[] parts = line.split("=");
            // A line with nothing after '=', such as "s=", splits into one part and is skipped.
            if (parts.length > 1) {
                switch (lineType) {
                    case 'a':
                        parseAttribute(line);
                        break;
                    case 'm':
                        createSubsession(parts[1]);
                        break;
                    case 'o':
                        setOrigin(parts[1]);
                        break;
                    case 's':
                        setSessionName(parts[1]);
                        break;
                    case 't':
                        setTime(parts[1]);
                        break;
                    case 'v':
                        setVersion(parts[1]);
                        break;
                }
            }
        }
    }

    /**
     * rtpmap example: "a=rtpmap:96 H264/90000" stores PAYLOAD_TYPE 96, CODEC H264 and CLOCK 90000.
     * For "mpeg4-generic/16000/1", CLOCK is 16000 and the channel field is not kept.
     */
    private void parseAttribute(String attributeValue) {
        if (getLastSubsession() != null) {
            String[] splitValue;
            if (attributeValue.startsWith("a=rtpmap:")) {
                String[] mapParts = attributeValue.split(":");
                if (mapParts.length < 2) {
                    return;
                }
                splitValue = mapParts[1].split(" ");
                if (splitValue.length < 2) {
                    return;
                }
                String payloadType = splitValue[0];
                splitValue = splitValue[1].split("/");
                if (splitValue.length < 2) {
                    return;
                }
                String clockRate = splitValue[1];
                // The result is discarded; the parse only rejects a non-numeric clock by throwing
                // NumberFormatException.
                Long.parseLong(clockRate);
                Map<String, String> infoMap = new HashMap<>();
                infoMap.put("PAYLOAD_TYPE", payloadType);
                infoMap.put("CODEC", splitValue[0]);
                infoMap.put("CLOCK", clockRate);
                getLastPayloadAttributes().setRtpMap(infoMap);
            } else {
                if (attributeValue.startsWith("a=fmtp:")) {
                    // Splitting on colon, space and semicolon turns "a=fmtp:96
                    // packetization-mode=1; profile-level-id=42" into "a=fmtp", "96", then the
                    // parameters. The empty token after "; " is skipped by the length check.
                    splitValue = attributeValue.split("[: ;]");
                    if (splitValue.length < 2) {
                        return;
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("PAYLOAD_TYPE", splitValue[1]);
                    int i = 2;
                    while (i < splitValue.length) {
                        if (splitValue[i].length() > 0) {
                            // Kept whole by substring because base64 values end in '=' padding,
                            // which would make split("=") give more than two parts and lose the
                            // value.
                            if (splitValue[i].startsWith("sprop-parameter-sets")) {
                                params.put("sprop-parameter-sets".toUpperCase(), splitValue[i].substring("sprop-parameter-sets".length() + 1));
                            } else {
                                String[] replyParam = splitValue[i].split("=");
                                // Other parameters need exactly one '='. Keys are stored upper
                                // case, so callers look up names such as "SIZELENGTH".
                                if (replyParam.length == 2) {
                                    params.put(replyParam[0].toUpperCase(), replyParam[1]);
                                }
                            }
                        }
                        i++;
                    }
                    getLastPayloadAttributes().setFmtp(params);
                }
                if (attributeValue.startsWith("a=control:")) {
                    getLastPayloadAttributes().setControl(attributeValue.substring("a=control:".length()));
                }
                if (attributeValue.startsWith("a=framerate:")) {
                    // A fractional rate is truncated: 29.97 becomes 29.
                    getLastPayloadAttributes().setFrameRate((int) Float.parseFloat(attributeValue.substring("a=framerate:".length())));
                }
            }
        }
    }

    /**
     * True only when an "audio" subsession exists and its m= line format number equals the given
     * RTP payload type.
     */
    public boolean checkAudio(int payload) {
        boolean ok = false;
        MediaSubsession audio = getSubsessions().get("audio");
        if(audio != null) {
            MediaSubsessionAttributes props = audio.getAttributes();
            if(props.getPayload() == payload) {
                ok = true;
            }
        }
        return ok;
    }
    public MediaFormat getAfd() {
        if(afdCreated) {
            return null;
        } else {
            afdCreated = true;
        }

        MediaSubsession audio = getSubsessions().get("audio");
        if(audio != null) {
            MediaSubsessionAttributes props = audio.getAttributes();
            // The format is cached, so only the first request for it builds it.
            if (audioMediaFormat == null) {
                int sampleRate = 0;
                // An fmtp CONFIG of "1588" selects 8000 Hz, and any other value or a missing
                // CONFIG selects 16000 Hz. Profile 2 and one channel are fixed.
                if (props.getFmtp().containsKey("CONFIG") && props.getFmtp().get("CONFIG").equalsIgnoreCase("1588")) {
                    sampleRate = 8000;
                } else {
                    sampleRate = 16000;
                }
                Log.d("MediaSession", "SampleRate = " + sampleRate);
                audioMediaFormat = makeAACCodecSpecificData(2, sampleRate, 1);
            }
            System.out.println("getAfd");
            return audioMediaFormat;
        }
        return null;
    }

    /**
     * Returns the video format only on the call where both parameter sets are first available.
     * Until then it returns null and leaves vfdCreated false, so a later call can retry, and after
     * it has succeeded it returns null.
     */
    public MediaFormat getVFD(int view_width, int view_height) {
        System.out.println("getVFD: " + view_width + "x" + view_height);

        MediaSubsession video = subsessions.get("video");
        if(video != null) {
            MediaSubsessionAttributes props= video.getAttributes();

            // The first two comma-separated entries are decoded with default Base64 flags as SPS,
            // then PPS. With fewer than two entries the fields keep their previous values.
            if(!streamBasedPropertySets && !vfdCreated && props.getFmtp() != null) {
                String sprop = props.getFmtp().get("sprop-parameter-sets".toUpperCase());
                if (sprop != null) {
                    String [] sdata = sprop.split(",");
                    if (sdata.length >= 2) {
                        spsData = Base64.decode(sdata[0], 0);
                        ppsData = Base64.decode(sdata[1], 0);
                    }
                }
            }
            if(ppsData != null && spsData != null && !vfdCreated) {
                currentSI = new StreamInfo();
                currentSI.setFps(props.getFrameRate());

                createVFD(view_width, view_height);
                // Each parameter set gets the 00 00 00 01 start code in front; the SPS goes into
                // csd-0 and the PPS into csd-1.
                ByteBuffer spsBuffer = ByteBuffer.allocate(spsData.length + 4);
                spsBuffer.put(new byte[]{0, 0, 0, 1});
                spsBuffer.put(spsData);
                spsBuffer.flip();

                ByteBuffer ppsBuffer = ByteBuffer.allocate(ppsData.length + 4);
                ppsBuffer.put(new byte[]{0, 0, 0, 1});
                ppsBuffer.put(ppsData);
                ppsBuffer.flip();

                mediaFormat.setByteBuffer("csd-0", spsBuffer);
                mediaFormat.setByteBuffer("csd-1", ppsBuffer);
                System.out.println("getvfd");
                vfdCreated = true;
                return mediaFormat;
            }
        }
        return null;
    }

    public StreamInfo getCurrentSI() {
        return currentSI;
    }

    public MediaSubsessionAttributes getLastPayloadAttributes() {
        return lastPayloadAttributes;
    }

    public MediaSubsession getLastSubsession() {
        return lastSubsession;
    }

    public String getOrigin() {
        return origin;
    }

    public byte[] getPpsData() {
        return ppsData;
    }

    public String getSelectedPayload() {
        return selectedPayload;
    }

    public String getSessionName() {
        return sessionName;
    }

    public byte[] getSpsData() {
        return spsData;
    }

    public HashMap<String, MediaSubsession> getSubsessions() {
        return subsessions;
    }

    public String getTime() {
        return time;
    }

    public String getVersion() {
        return version;
    }

    public boolean isAfdCreated() {
        return afdCreated;
    }

    public boolean isHasMultiplePayloads() {
        return hasMultiplePayloads;
    }

    public boolean isStreamBasedPropertySets() {
        return streamBasedPropertySets;
    }

    public boolean isVfdCreated() {
        return vfdCreated;
    }

    public void setAfdCreated(boolean afdCreated) {
        this.afdCreated = afdCreated;
    }

    public void setHasMultiplePayloads(boolean hasMultiplePayloads) {
        this.hasMultiplePayloads = hasMultiplePayloads;
    }

    public void setLastPayloadAttributes(MediaSubsessionAttributes lastPayloadAttributes) {
        this.lastPayloadAttributes = lastPayloadAttributes;
    }

    public void setLastSubsession(MediaSubsession lastSubsession) {
        this.lastSubsession = lastSubsession;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setPpsData(byte[] ppsData) {
        this.ppsData = ppsData;
    }

    public void setSelectedPayload(String selectedPayload) {
        this.selectedPayload = selectedPayload;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSpsData(byte[] spsData) {
        this.spsData = spsData;
    }

    public void setStreamBasedPropertySets(boolean streamBasedPropertySets) {
        this.streamBasedPropertySets = streamBasedPropertySets;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVfdCreated(boolean vfdCreated) {
        this.vfdCreated = vfdCreated;
    }

}
