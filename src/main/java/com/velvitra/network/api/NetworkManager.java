/*
 * Downloads sticker zip archives one at a time on a single-thread executor. Each archive location
 * is resolved against the sticker_base_url string, and its files are flattened into a name.part
 * folder in the sticker directory. The folder is renamed to the bare name only when every entry
 * was written without interruption, and only then does the done callback run on the main thread.
 * Names in flight are tracked for isDownloading, and cancelAll interrupts the running job and
 * drops queued ones.
 */
package com.velvitra.network.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.camera.black.cat.sticker.R;
import com.velvitra.app.VelviTraApp;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.sticker.engine.StickerEngine;
import com.velvitra.utils.AssetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NetworkManager {
	private static final NetworkManager INSTANCE = new NetworkManager();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A name is added when the download is requested and removed in the job's finally block,
	 * whether or not it succeeded.
	 */
	private final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public static NetworkManager getInstance() {
		return INSTANCE;
	}

	public boolean isDownloading(String name) {
		return downloading.contains(name);
	}

	/**
	 * Synchronized with cancelAll, so a request is never handed to an executor that is being
	 * replaced.
	 */
	public synchronized void download(final StickerDetailEntity sticker, final Runnable done) {
		final String name = sticker.getN();
		downloading.add(name);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Context context = VelviTraApp.getContext();
				File dir = new File(StickerEngine.getStickerDir(context), name + ".part");
				// A relative getU value resolves against the base URL's directory; an absolute one
				// replaces the base entirely.
				try (ZipInputStream zip = new ZipInputStream(new URL(new URL(
						context.getString(R.string.sticker_base_url)), sticker.getU()).openStream())) {
					dir.mkdirs();
					// An interrupt from cancelAll's shutdownNow ends the loop early, leaving the
					// partial .part folder unrenamed.
					for (ZipEntry entry; (entry = zip.getNextEntry()) != null
							&& !Thread.currentThread().isInterrupted();) {
						if (!entry.isDirectory()) {
							try (FileOutputStream out = new FileOutputStream(
									new File(dir, new File(entry.getName()).getName()))) {
								out.write(AssetUtil.readAll(zip));
							}
						}
					}
					if (!Thread.currentThread().isInterrupted()
							&& dir.renameTo(new File(dir.getParent(), name))) {
						mainHandler.post(done);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					downloading.remove(name);
				}
			}
		});
	}

	public synchronized void cancelAll() {
		executor.shutdownNow();
		// Replaced with a fresh executor so that downloads requested after cancelAll still run.
		executor = Executors.newSingleThreadExecutor();
	}
}
