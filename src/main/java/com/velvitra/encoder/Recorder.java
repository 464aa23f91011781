/*
 * Base class for one encoded track. It wraps a MediaCodec encoder, stamps each input buffer with
 * microseconds since start, and drains encoded output into the shared VideoRecorder, which adds
 * the track when the codec reports its output format. Construction registers the track with the
 * recorder, which then calls prepare, start and stop in that order. queue and the final drain
 * synchronize on this object, so the input thread and stop never use the codec at the same time.
 */
package com.velvitra.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class Recorder {
	private final VideoRecorder recorder;
	private final RecorderStateListener listener;
	private final MediaFormat format;
	private MediaCodec codec;
	/**
	 * Stays -1 until the output format arrives; the recorder ignores samples until every track has
	 * been added.
	 */
	private int track = -1;
	private boolean ended;
	private long startNanos;

	Recorder(VideoRecorder recorder, RecorderStateListener listener, MediaFormat format) {
		this.recorder = recorder;
		this.listener = listener;
		this.format = format;
		recorder.add(this);
	}

	void prepare() throws IOException {
		codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	void start() {
		codec.start();
		startNanos = System.nanoTime();
		listener.onRecorderStarted(this);
	}

	void stop() {
		end();
		synchronized (this) {
			// Waits through up to 100 empty polls of 10 ms each, about one second, for the
			// end-of-stream buffer.
			drain(true);
			codec.stop();
			codec.release();
		}
		listener.onRecorderStopped(this);
	}

	void end() {
		queue(new byte[0], 0, true);
	}

	synchronized void queue(byte[] data, int size, boolean end) {
		// Once an end-of-stream buffer has been queued, all further input is ignored.
		if (ended) {
			return;
		}
		int index = codec.dequeueInputBuffer(10000);
		if (index >= 0) {
			ByteBuffer buffer = codec.getInputBuffer(index);
			// Input larger than the codec's buffer is truncated to fit, not split.
			size = Math.min(size, buffer.remaining());
			buffer.put(data, 0, size);
			// Timestamps are in microseconds: input 5 ms after start is stamped 5000.
			codec.queueInputBuffer(index, 0, size, (System.nanoTime() - startNanos) / 1000,
					end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
			// Set only when a buffer was actually queued, so an end call that got no input buffer
			// within 10 ms leaves ended false.
			ended = end;
		}
		// Output is drained without waiting after every input, so encoded data keeps flowing to
		// the muxer during recording.
		drain(false);
	}

	private void drain(boolean end) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		for (int tries = 0; tries < 100;) {
			int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				track = recorder.addTrack(codec.getOutputFormat());
			} else if (index >= 0) {
				// Codec config data is not written as a sample; the muxer takes it from the output
				// format instead.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					recorder.write(track, codec.getOutputBuffer(index), info);
				}
				codec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return;
				}
			} else if (end) {
				tries++;
			} else {
				return;
			}
		}
	}

	public interface RecorderStateListener {
		void onRecorderStarted(Recorder encoder);

		void onRecorderStopped(Recorder encoder);
	}
}
