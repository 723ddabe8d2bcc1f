/*
 * Turns parsed RTP packets into decoder input for a listener. processRTP compares the payload type
 * with the session's audio subsession: matching packets are split into AAC access units by the AU
 * headers the audio fmtp describes. Other packets are read as H.264 payloads, either single NAL
 * units, STAP-A aggregates or FU-A/FU-B fragments. Fragments collect in nalFragment across calls
 * until the end bit arrives, and completed fragmented units are when the video MediaFormat is
 * requested from the session. session and delegate must be set before the first packet.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;

import java.io.EOFException;

import okio.Buffer;

class RTPFrame {
    /**
     * NAL unit types read from the low five bits of the first payload byte; FU_B packets carry two
     * more bytes after the FU header than FU_A.
     */
    public static final int FU_A = 28;
    public static final int FU_B = 29;
    public static final int STAP_A = 24;
    public OnRTSPFrameListener delegate;
    private int height;
    /**
     * The unit being reassembled; non-null only between a start fragment and its end fragment.
     */
    private NALU nalFragment;
    private MediaSession session;
    private int width;

    public void processRTP(RTP data) throws EOFException {
        if (data.getPayload() == null) {
            return;
        }
        Buffer payload = data.getPayload();

        boolean handled = false;

        if(session.checkAudio(data.getPayloadType())) {
            MediaSubsession msub = session.getSubsessions().get("audio");
            MediaSubsessionAttributes msa = msub.getAttributes();
            // The audio fmtp must carry SIZELENGTH, INDEXLENGTH and INDEXDELTALENGTH; a missing
            // one makes parseInt throw NumberFormatException.
            int sizeLength = Integer.parseInt(msa.getFmtp().get("SIZELENGTH"));
            int indexLength = Integer.parseInt(msa.getFmtp().get("INDEXLENGTH"));
            int indexDeltaLength = Integer.parseInt(msa.getFmtp().get("INDEXDELTALENGTH"));

            if(payload.size() < 3) {
                return;
            }
            byte[] auHeaders = null;
            int auHeadersBytes = 0;
            int auHeaderCount = 1; // number of AU headers
            int currentAUHeadersLength = 0;
            if(sizeLength > 0) {
                auHeaders = new byte[2];
                auHeaders[0] = payload.readByte();
                auHeaders[1] = payload.readByte();

                // The first 16 bits give the total AU header length in bits, rounded up to bytes:
                // 16 bits give 2 bytes.
                currentAUHeadersLength = (((auHeaders[0] & 0xFF) << 8) | (auHeaders[1] & 0xFF));
                auHeadersBytes = (currentAUHeadersLength + 7) / 8;
                if(payload.size() < auHeadersBytes) {
                    return;
                }
                // Example with SIZELENGTH 13 and both index lengths 3: 32 header bits leave 32 -
                // 16 = 16 after the first header, so the count is 1 + 16 / 16 = 2.
                currentAUHeadersLength -= (indexLength + sizeLength);
                if(currentAUHeadersLength >= 0) {
                    int auHeaderLength = sizeLength + indexDeltaLength;
                    if(auHeaderLength > 0) {
                        // the first header, and the ones that follow it
                        auHeaderCount = 1 + currentAUHeadersLength / auHeaderLength;
                    }
                }
            }
            // Each AU header starts with the size of its access unit; the units follow the headers
            // in the same order.
            byte[] headerBits = payload.readByteArray(auHeadersBytes);
            // A bit cursor runs across all headers, reading each size most significant bit first.
            // The first header is followed by an index field and later ones by an index delta.
            // With SIZELENGTH 0, a single unit takes the whole remaining payload.
            int bit = 0;
            for (int au = 0; au < auHeaderCount; au++) {
                long size = payload.size();
                if (sizeLength > 0) {
                    size = 0;
                    for (int i = 0; i < sizeLength; i++, bit++) {
                        size = (size << 1) | ((headerBits[bit / 8] >> (7 - bit % 8)) & 1);
                    }
                    bit += au == 0 ? indexLength : indexDeltaLength;
                }
                // A size larger than the bytes left is clipped to what remains.
                AudioNALU nal = new AudioNALU(payload.readByteArray(Math.min(size, payload.size())));
                nal.setTimestamp(data.getTimestamp());
                nal.setSession(session);

                // The audio format reaches the delegate before the first unit; getAfd sets the
                // flag, so this happens once.
                if(!session.isAfdCreated()) {
                    MediaFormat mf = session.getAfd();
                    delegate.audioMediaFormatReady(mf);
                }
                delegate.newAudioNALUnit(nal.getSampleBuffer(), nal.getTimestamp());
            }
            handled = true;
        }

        if(!handled) {
            int type, fuIndicator, nri, fuHeader, start, end, fuType;
            if (payload.size() < 1) {
                return;
            }
            // getByte peeks without consuming, so the header byte stays part of a single NAL unit.
            // nri keeps its bits in place so it can be added to a fragment type later.
            fuIndicator = payload.getByte(0) & 0xFF;
            nri = fuIndicator & 0xE0;
            type = fuIndicator & 0x1F;

            if (type <= 23 && type > 0) {
                // SPS and PPS reach the decoder through csd-0 and csd-1 of the video format
                // instead; handled is still set, so the payload is cleared.
                if(type != 7 && type != 8) { // Don't send SPS && PPS frames
                    NALU single = new NALU(payload.readByteArray(), 0, false);
                    single.setNri(nri);
                    single.setType(type);
                    single.setTimestamp(data.getTimestamp());
                    single.setTick(data.getTick());
                    single.setSession(session);
                    delegate.newNALUnit(single.getSampleBuffer(), single.isKeyFrame(), single.getTimestamp());
                }
                handled = true;
            }

            if (type == STAP_A) {
                // An aggregation packet: NAL units of their own, each after its 16-bit size
                payload.skip(1);
                // The loop needs the two size bytes plus at least one more. Sizes past the end are
                // clipped, and zero-size entries are skipped.
                while (payload.size() > 2) {
                    int size = payload.readShort() & 0xFFFF;
                    byte[] unit = payload.readByteArray(Math.min(size, payload.size()));
                    if (unit.length == 0) {
                        continue;
                    }
                    int unitType = unit[0] & 0x1F;
                    if (unitType != 7 && unitType != 8) { // Don't send SPS && PPS frames
                        NALU single = new NALU(unit, 0, false);
                        single.setNri(unit[0] & 0xE0);
                        single.setType(unitType);
                        single.setTimestamp(data.getTimestamp());
                        single.setTick(data.getTick());
                        single.setSession(session);
                        delegate.newNALUnit(single.getSampleBuffer(), single.isKeyFrame(), single.getTimestamp());
                    }
                }
                handled = true;
            } else if(type == FU_A || type == FU_B) {
                if (payload.size() < (type == FU_B ? 4 : 2)) {
                    return;
                }
                // The second byte is the FU header: start bit 7, end bit 6, original NAL type in
                // the low five bits.
                fuHeader = payload.getByte(1) & 0xFF;

                start = (fuHeader & 0x80) >> 7;
                end = (fuHeader & 0x40) >> 6;
                fuType = (fuHeader & 0x1F);

                payload.skip(type == FU_B? 4:2);

                if(start == 1) {
                    // The rebuilt header adds nri to the original type, so nri 0x60 with type 5
                    // gives 0x65.
                    nalFragment = new NALU(payload.readByteArray(), fuType + nri, true); // prepends 4 byte start marker
                    nalFragment.setNri(nri);
                    nalFragment.setType(fuType);
                    nalFragment.setTimestamp(data.getTimestamp());
                    nalFragment.setTick(data.getTick());
                    nalFragment.setSession(session);
                }
                else if (nalFragment != null) {
                    nalFragment.appendData(payload.readByteArray());
                }
                else {
                    payload.clear();
                    return;
                }
                if (end == 1) {
                    // getVFD is asked at each completed fragmented unit until it yields a format;
                    // mediaFormatReady fires once vfdCreated turns true, before that unit is
                    // passed on.
                    if(!session.isVfdCreated()) {

                        MediaFormat mf = session.getVFD(width, height);
                        if (session.isVfdCreated()) {
                            delegate.mediaFormatReady(mf, session.getCurrentSI());
                        }
                    }
                    // getSampleBuffer empties the fragment, and it is then dropped, so the next
                    // start fragment begins a new unit.
                    delegate.newNALUnit(nalFragment.getSampleBuffer(), nalFragment.isKeyFrame(), nalFragment.getTimestamp());
                    nalFragment = null;
                }
                handled = true;
            } else if (!handled) {
                // Unsupported packet type: leave the payload untouched
                return;
            }
        }
        // Drops any unread bytes, so nothing stays in the shared packet buffer.
        payload.clear();
    }

    public int getHeight() {
        return this.height;
    }

    public MediaSession getSession() {
        return this.session;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSession(MediaSession session) {
        this.session = session;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Receives the audio and video formats before their first units, then one callback per unit;
     * video buffers begin with a 00 00 00 01 start code.
     */
    public interface OnRTSPFrameListener {
        void audioMediaFormatReady(MediaFormat mediaFormat);

        void mediaFormatReady(MediaFormat mediaFormat, StreamInfo streamInfo);

        void newAudioNALUnit(AudioFrameBuffer audioFrameBuffer, long timestamp);

        void newNALUnit(VideoFrameBuffer videoFrameBuffer, boolean isKeyFrame, long timestamp);
    }
}
