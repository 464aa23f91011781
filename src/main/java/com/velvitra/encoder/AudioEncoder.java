/*
 * Records mono 16-bit microphone audio at 44.1 kHz and feeds it to an AAC encoder at 64 kbit/s
 * through the shared Recorder queue. A dedicated thread reads 2048-byte chunks while running is
 * set. end stops that thread before the end-of-stream marker is queued, so no audio chunk can
 * follow the marker.
 */
package com.velvitra.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;

public class AudioEncoder extends Recorder implements Runnable {
	private AudioRecord audioRecord;
	private Thread thread;
	private volatile boolean running;

	public AudioEncoder(VideoRecorder recorder, RecorderStateListener listener) {
		super(recorder, listener, format());
	}

	private static MediaFormat format() {
		MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
		return format;
	}

	@Override
	void start() {
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192);
		audioRecord.startRecording();
		// The codec is started after the microphone and before the reader thread, so startNanos is
		// set before any chunk is timestamped.
		super.start();
		running = true;
		thread = new Thread(this, "audio");
		thread.start();
	}

	@Override
	public void run() {
		byte[] samples = new byte[2048];
		while (running) {
			// 2048 bytes of 16-bit mono audio is 1024 samples, about 23 ms at 44100 Hz.
			int size = audioRecord.read(samples, 0, samples.length);
			if (size > 0) {
				queue(samples, size, false);
			}
		}
	}

	@Override
	void end() {
		running = false;
		try {
			// Joining guarantees the reader has left queue before the end-of-stream buffer goes
			// in.
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.stop();
		audioRecord.release();
		super.end();
	}
}
