/*
 * Carries one video sample: its bytes in a ByteBuffer, whether it is a key frame, and two long
 * times, a timestamp and a tick, all given at construction and replaceable through setters.
 */
package com.lanvirel.sfx100;

import java.nio.ByteBuffer;

public class VideoFrameBuffer {
	
	private ByteBuffer sampleBuffer;
	private boolean isKeyFrame;
	private long timestamp;
	private long tick;
	
	public VideoFrameBuffer(ByteBuffer sampleBuffer,
			boolean isKeyFrame, long timestamp, long tick)
	{
		// The buffer is stored as passed, so the caller and this object share its contents and
		// position.
		this.sampleBuffer = sampleBuffer;
		this.isKeyFrame = isKeyFrame;
		this.timestamp = timestamp;
		this.tick = tick;
	}

	public ByteBuffer getSampleBuffer() {
		return sampleBuffer;
	}

	public long getTick() {
		return tick;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isKeyFrame() {
		return isKeyFrame;
	}

	public void setKeyFrame(boolean isKeyFrame) {
		this.isKeyFrame = isKeyFrame;
	}

	public void setSampleBuffer(ByteBuffer sampleBuffer) {
		this.sampleBuffer = sampleBuffer;
	}

	public void setTick(long tick) {
		this.tick = tick;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
