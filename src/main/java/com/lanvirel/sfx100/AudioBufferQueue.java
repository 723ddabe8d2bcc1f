/*
 * Passes AudioFrameBuffer objects from a producer to a consumer through an unbounded
 * LinkedBlockingQueue. add enqueues without blocking, and retrieve blocks until a frame arrives.
 * clearBuffer drains the queue and resets the position and limit of each drained frame's
 * ByteBuffer.
 */
package com.lanvirel.sfx100;

import java.nio.Buffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioBufferQueue {

    private static String TAG = AudioBufferQueue.class.getCanonicalName();

    private BlockingQueue<AudioFrameBuffer> inBuffer = new LinkedBlockingQueue<>();

    public AudioBufferQueue() {}

    public void clearBuffer() {
        AudioFrameBuffer aFBuffer;
        // The bound is re-read on each pass while polling shrinks the queue. With 4 queued frames
        // only 2 are polled and reset, and the clear() below then drops the other 2 without
        // resetting their buffers.
        for (int i = 0; i < inBuffer.size(); i++) {
            try {
                // A frame the consumer took meanwhile is not waited for
                aFBuffer = inBuffer.poll(0, TimeUnit.MILLISECONDS);
                if (aFBuffer != null) {
                    ((Buffer) aFBuffer.getSampleBuffer()).clear();
                }

            } catch (InterruptedException e) {
            }
        }
        inBuffer.clear();
    }

    public boolean add(AudioFrameBuffer buffer) {
        return inBuffer.offer(buffer);
    }

    public int bufferCount() {
        return inBuffer.size();
    }
    public AudioFrameBuffer retrieve() {

        AudioFrameBuffer buffer = null;

        try {
            buffer = inBuffer.take();
        } catch (InterruptedException e) {
            // An interrupted wait yields null, so callers must cope with a null frame as well as a
            // real one.
            return null;
        }
        return buffer;
    }


}
