/*
 * Passes VideoFrameBuffer objects from a producer to a consumer through an unbounded
 * LinkedBlockingQueue. add enqueues without blocking, and retrieve blocks until a frame arrives.
 * clearBuffer drains the queue and resets the position and limit of each drained frame's sample
 * buffer.
 */
package com.lanvirel.sfx100;

import java.nio.Buffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BufferQueue {

    private static String TAG = BufferQueue.class.getCanonicalName();

    private BlockingQueue<VideoFrameBuffer> inBuffer = new LinkedBlockingQueue<>();

    public BufferQueue() {}

    public void clearBuffer() {
        VideoFrameBuffer vFBuffer;
        // size() shrinks as frames are polled while i grows, so with 6 frames only 3 are polled
        // and reset; inBuffer.clear() then discards the rest unreset.
        for (int i = 0; i < inBuffer.size(); i++) {
            try {
                // A frame the consumer took meanwhile is not waited for
                vFBuffer = inBuffer.poll(0, TimeUnit.MILLISECONDS);
                if (vFBuffer != null) {
                    ((Buffer) vFBuffer.getSampleBuffer()).clear();
                }

            } catch (InterruptedException e) {
            }
        }
        inBuffer.clear();
    }

    public boolean add(VideoFrameBuffer buffer) {
        return inBuffer.offer(buffer);
    }

    public int bufferCount() {
        return inBuffer.size();
    }
    public VideoFrameBuffer retrieve() {

        VideoFrameBuffer buffer = null;

        try {
            buffer = inBuffer.take();
        } catch (InterruptedException e) {
            // Interruption during the wait returns null instead of a frame.
            return null;
        }
        return buffer;
    }


}
