/*
 * Holds the description of one stream: codec and resolution as text, a frame rate split into fps
 * and fraction, plus an index and a payload number, all set through setters and read back
 * unchanged except by getFrameRate(), which turns the rate into display text.
 */
package com.lanvirel.sfx100;

public class StreamInfo {

	private String codec;
	private String resolution;
	private int fps;
	private int fraction;

	private int index;
	private int payload;

	public StreamInfo() {

	}

	/**
	 * @return the frame rate as "fps FPS", or "fps/fraction FPS" when the fraction is above 1
	 */
	public String getFrameRate() {
		// With fps 30000 and fraction 1001 this gives "30000/1001 FPS"; a fraction of 0 or 1,
		// including the default 0 when never set, gives "30 FPS" for fps 30.
		if (fraction > 1) {
			return String.format("%d/%d FPS", fps, fraction);
		} else {
			return String.format("%d FPS", fps);
		}
	}

	public String getCodec() {
		return codec;
	}

	public int getFps() {
		return fps;
	}

	public int getFraction() {
		return fraction;
	}

	public int getIndex() {
		return index;
	}

	public int getPayload() {
		return payload;
	}

	public String getResolution() {
		return resolution;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public void setFps(int fps) {
		this.fps = fps;
	}

	public void setFraction(int fraction) {
		this.fraction = fraction;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setPayload(int payload) {
		this.payload = payload;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

}
