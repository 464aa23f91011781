/*
 * Owns the MP4 muxer shared by the registered encoder tracks. prepare names a new file in the
 * app's files directory and prepares every encoder. startRecording and stopRecording then start
 * and stop them in registration order, and stopRecording finally releases the muxer. Encoders call
 * addTrack and write from their own threads, so both are synchronized.
 */
package com.velvitra.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.velvitra.app.VelviTraApp;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoRecorder {
	private final List<Recorder> recorders = new ArrayList<>();
	private MediaMuxer muxer;
	private String outputPath;
	private int tracks;
	private boolean muxing;

	void add(Recorder recorder) {
		recorders.add(recorder);
	}

	public void prepare() throws IOException {
		outputPath = new File(VelviTraApp.getContext().getFilesDir(),
				"VID_" + System.currentTimeMillis() + ".mp4").getPath();
		muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		for (Recorder recorder : recorders) {
			recorder.prepare();
		}
	}

	public void startRecording() {
		for (Recorder recorder : recorders) {
			recorder.start();
		}
	}

	public void stopRecording() {
		for (Recorder recorder : recorders) {
			recorder.stop();
		}
		release();
	}

	synchronized int addTrack(MediaFormat format) {
		int track = muxer.addTrack(format);
		// The muxer starts only once every registered encoder has added its track; with video and
		// audio, the second call starts it. Samples written before then are dropped.
		if (++tracks == recorders.size()) {
			muxer.start();
			muxing = true;
		}
		return track;
	}

	synchronized void write(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
		// Zero-size buffers, such as a bare end-of-stream marker, are skipped.
		if (muxing && info.size > 0) {
			muxer.writeSampleData(track, data, info);
		}
	}

	public String getOutputPath() {
		return outputPath;
	}

	public synchronized void release() {
		if (muxer != null) {
			// MediaMuxer.stop throws on a muxer that never started, so it is called only while
			// muxing.
			if (muxing) {
				muxer.stop();
			}
			muxer.release();
			muxer = null;
			muxing = false;
		}
	}
}
