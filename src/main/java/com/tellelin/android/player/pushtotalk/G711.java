package com.tellelin.android.player.pushtotalk;

/**
 * G.711 µ-law encoding of 16-bit linear PCM samples.
 */
class G711 {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * Returns the µ-law byte (0..255) of one signed 16-bit sample.
     */
    static int linear2ulaw(int pcm) {
        int mask = 0xFF;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7F;
        }
        pcm = Math.min(pcm, CLIP) + BIAS;
        int segment = 0;
        while (pcm >= (0x100 << segment)) {
            segment++;
        }
        return ((segment << 4) | ((pcm >> (segment + 3)) & 0x0F)) ^ mask;
    }
}
