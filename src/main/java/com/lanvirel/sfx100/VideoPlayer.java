/*
 * Plays a file from the app's files directory by decoding its first video track onto a Surface and
 * its audio into an AudioTrack, each on its own thread. The constructor resolves the file and sets
 * the running flag; init() opens two extractors on the same file so each thread reads its own
 * track independently, configures and starts the codecs, then launches the threads. Both loops run
 * until stop() clears the flag or end of stream comes out of the codec, then release their codec
 * and extractor. The video loop reports each frame's time in milliseconds to the delegate and
 * calls clientStopped when it ends, so the delegate is needed before the first frame decodes.
 */
package com.lanvirel.sfx100;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoPlayer {
	private MediaCodec audioCodec;
	private MediaCodec videoCodec;

	private MediaExtractor audioExtractor;
	private MediaExtractor videoExtractor;

	private AudioTrack audioTrack;

	private Thread audioThread;
	private Thread videoThread;

	private Surface surface;

	private File videoFile;

	/**
	 * Set true in the constructor, read by both decoder threads as their loop condition and
	 * cleared by stop().
	 */
	private boolean running;

	/**
	 * Passed in microseconds to every dequeue call, so each wait for a codec buffer blocks at most
	 * about 1 ms.
	 */
	private static final int TIMEOUT = 1000;

	public ClientListener delegate;

	private static Context ctx;

	/**
	 * Sample rate and channel count are taken from the audio track format in init() and used by
	 * the audio thread to build its AudioTrack.
	 */
	private int sampleRate;

	private int channelCount;

	/**
	 * @param streamName name of the file in the app's files directory
	 */
	public VideoPlayer(Context ctx, Surface surface, String streamName) {
		// The context is kept in a static field shared by every instance, so the last constructed
		// player overwrites it.
		VideoPlayer.ctx = ctx;

		this.surface = surface;
		videoFile = new File(ctx.getFilesDir(), streamName);

		running = true;
	}

	public void init() {
		try {
			videoExtractor = new MediaExtractor();
			videoExtractor.setDataSource(videoFile.getAbsolutePath());

			audioExtractor = new MediaExtractor();
			audioExtractor.setDataSource(videoFile.getAbsolutePath());

			// Every track is first unselected so each extractor returns samples only from the one
			// track selected below.
			for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
				videoExtractor.unselectTrack(i);
			}

			for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
				audioExtractor.unselectTrack(i);
			}

			// The first video track plays to the surface.
			for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
				MediaFormat format = videoExtractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video")) {
					videoExtractor.selectTrack(i);
					// The decoder is configured with the surface so frames are rendered there by
					// releaseOutputBuffer(..., true); the thread starts only after the codec has
					// started.
					videoCodec = MediaCodec.createDecoderByType(mime);
					videoCodec.configure(format, surface, null, 0);
					videoCodec.start();
					videoThread = new Thread(videoDecoder);
					videoThread.start();
					break;
				}
			}

			for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
				MediaFormat format = audioExtractor.getTrackFormat(i);

				String mime = format.getString(MediaFormat.KEY_MIME);

				if (mime.startsWith("audio")) {
					audioExtractor.selectTrack(i);
					audioCodec = MediaCodec.createDecoderByType(mime);

					sampleRate = format
							.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

					Log.d("", "sampleRate : " + sampleRate);

					try {
						Log.d("", "format : " + format);

						// A codec that rejects the format ends init() here without starting the
						// audio thread, while the video thread started above keeps running.
						audioCodec.configure(format, null, null, 0);
					} catch (IllegalStateException e) {
						Log.e("", "codec '" + mime + "' "
								+ e.getLocalizedMessage());
						return;
					}

					// csd-0 is the codec-specific data carried in the track format; its first two
					// bytes are only logged.
					ByteBuffer csd = format.getByteBuffer("csd-0");

					if (csd != null) {
						Log.d("", "csd[0] : " + csd.get(0));
						Log.d("", "csd[1] : " + csd.get(1));
					}

					audioCodec.start();

					audioThread = new Thread(audioDecoder);
					audioThread.start();
				}
			}
		} catch (IOException exp) {
			// A file that cannot be read fails the start, as the caller's other errors do
			throw new RuntimeException(exp);
		}
	}

	public File getVideoFile() {
		return videoFile;
	}

	public boolean isRunning() {
		return running;
	}

	public void setDelegate(ClientListener delegate) {
		this.delegate = delegate;
	}

	public void setVolume(float volume) {
		// Before the audio thread has created the track, or after it has released it, the call
		// does nothing and the volume is not remembered.
		if (audioTrack != null) {
			audioTrack.setStereoVolume(volume, volume);
		}
	}

	public void stop() {
		// Only clears the flag; each decoder thread notices at its next loop check, after its
		// current pass, and then releases its own codec and extractor.
		running = false;
	}

	Runnable audioDecoder = new Runnable() {

		@Override
		public void run() {
			// Both arrays are fetched once; output is refetched on INFO_OUTPUT_BUFFERS_CHANGED,
			// input never.
			ByteBuffer[] codecInputBuffers = audioCodec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = audioCodec.getOutputBuffers();

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			// The track has the channels of the file's audio
			int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			// The minimum buffer size for this rate, channel layout and 16-bit PCM is used as the
			// track's buffer size; the track is built on this thread, so audioTrack stays null
			// until it runs.
			final int MAX_BUFFER_SIZE = AudioTrack.getMinBufferSize(sampleRate,
					channelConfig,
					AudioFormat.ENCODING_PCM_16BIT);

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, MAX_BUFFER_SIZE,
					AudioTrack.MODE_STREAM);

			// Playback starts muted until setVolume() is called
			audioTrack.setStereoVolume(0, 0);
			audioTrack.play();

			while (running) {
				int inputIndex = audioCodec.dequeueInputBuffer(TIMEOUT);
				// Without a free input buffer the output is still drained below
				if (inputIndex >= 0) {
					ByteBuffer buffer = codecInputBuffers[inputIndex];

					int sampleSize = audioExtractor.readSampleData(buffer, 0);

					// A negative size means the extractor has no more samples, so an empty buffer
					// flagged end-of-stream is queued; the codec later passes the flag to output,
					// which ends the loop.
					if (sampleSize < 0) {
						Log.d("", "InputBuffer BUFFER_FLAG_END_OF_STREAM");

						audioCodec.queueInputBuffer(inputIndex, 0, 0, 0,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					} else {
						Log.d("", "buffer[0] : " + (int) buffer.get(0));
						Log.d("", "buffer[1] : " + (int) buffer.get(1));
						Log.d("", "buffer[2] : " + (int) buffer.get(2));
						Log.d("", "buffer[3] : " + (int) buffer.get(3));

						audioCodec.queueInputBuffer(inputIndex, 0, sampleSize,
								videoExtractor.getSampleTime(), 0);
						audioExtractor.advance();
					}
				}

				// Output is polled on every pass whether or not input was queued; the switch
				// separates the negative status codes from a real buffer index.
				int outIndex = audioCodec.dequeueOutputBuffer(info, TIMEOUT);

				switch (outIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
					codecOutputBuffers = audioCodec.getOutputBuffers();
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					MediaFormat format = audioCodec.getOutputFormat();
					Log.d("DecodeActivity", "New format " + format);
					// Playback rate follows the sample rate the decoder reports, which may differ
					// from the container rate used to build the track.
					audioTrack.setPlaybackRate(format
							.getInteger(MediaFormat.KEY_SAMPLE_RATE));

					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
					break;
				default:
					ByteBuffer outBuffer = codecOutputBuffers[outIndex];

					// The decoded PCM is copied into a fresh array of info.size bytes, read from
					// the buffer's current position, before the buffer goes back to the codec.
					byte[] pcm = new byte[info.size];

					outBuffer.get(pcm);
					outBuffer.clear();

					audioTrack.write(pcm, info.offset, info.offset + info.size);
					// Releasing without render returns the buffer to the codec, which needs it
					// back to produce more output.
					audioCodec.releaseOutputBuffer(outIndex, false);
					break;

				}

				// Leaving on end-of-stream bypasses the running check, so the cleanup below runs
				// after either exit.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.d("DecodeActivity",
							"OutputBuffer BUFFER_FLAG_END_OF_STREAM");
					break;
				}
			}

			// The fields are nulled after release so setVolume() no longer reaches the released
			// track.
			audioCodec.stop();
			audioCodec.release();
			audioCodec = null;

			audioExtractor.release();
			audioExtractor = null;

			audioTrack.stop();
			audioTrack.release();

			audioTrack = null;
		}
	};

	Runnable videoDecoder = new Runnable() {

		@Override
		public void run() {

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			// Only input buffers are kept, since frames render straight to the surface and output
			// buffers are never read.
			ByteBuffer[] codecInputBuffers = videoCodec.getInputBuffers();
			videoCodec.getOutputBuffers();

			// started and startWhen anchor the wall clock at the first decoded frame, so
			// presentation times are measured from that moment.
			boolean started = false;

			// Turns false once end-of-stream has been queued, so no further input is fed.
			boolean isInput = true;
			long startWhen = 0;

			while (running) {
				if (isInput) {
					int inputIndex = videoCodec.dequeueInputBuffer(TIMEOUT);

					if (inputIndex >= 0) {
						ByteBuffer buffer = codecInputBuffers[inputIndex];

						int sampleSize = videoExtractor.readSampleData(buffer,
								0);

						// Each sample goes with its own time, read before advancing. Once the
						// extractor has no more, an EOS buffer is queued and input stops, while the
						// output side keeps draining until EOS comes out.
						if (sampleSize > 0) {
							videoCodec.queueInputBuffer(inputIndex, 0,
									sampleSize,
									videoExtractor.getSampleTime(), 0);
							videoExtractor.advance();

						} else {
							Log.d("", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
							videoCodec.queueInputBuffer(inputIndex, 0, 0, 0,
									MediaCodec.BUFFER_FLAG_END_OF_STREAM);

							isInput = false;
						}
					}

				}

				int outIndex = videoCodec.dequeueOutputBuffer(info, TIMEOUT);

				switch (outIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d("", "INFO_OUTPUT_BUFFERS_CHANGED");
					videoCodec.getOutputBuffers();
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					MediaFormat format = videoCodec.getOutputFormat();

					Log.d("", "INFO_OUTPUT_FORMAT_CHANGED format : " + format);
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:
					if (!started) {
						startWhen = System.currentTimeMillis();
						started = true;
					}

					// Each frame's presentation time in milliseconds goes to the delegate before
					// the frame is held and shown.
					delegate.clientTick(info.presentationTimeUs / 1000);

					// Hold the frame until its presentation time is reached
					try {
						// Example: a frame at presentationTimeUs 2000000 is due at 2000 ms; if
						// 1500 ms have passed since the first frame the thread sleeps 500 ms,
						// while a late frame gives a negative value and is released at once.
						long sleepTime = (info.presentationTimeUs / 1000)
								- (System.currentTimeMillis() - startWhen);

						if (sleepTime > 0) {
							Thread.sleep(sleepTime);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Releasing with render true sends the frame to the surface and returns the
					// buffer to the codec.
					videoCodec.releaseOutputBuffer(outIndex, true);
					break;
				}

				// All decoded frames have been rendered, we can stop playing

				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.d("", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
					break;
				}
			}

			// Reached after stop() or end of stream; the delegate is told with code 0 in both
			// cases.
			videoCodec.stop();
			videoCodec.release();

			videoExtractor.release();

			delegate.clientStopped(0);
		}
	};

}
