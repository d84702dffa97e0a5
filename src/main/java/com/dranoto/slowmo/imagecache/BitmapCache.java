/*
 * Caches bitmaps at two levels, keyed by a caller key plus a target width and height. Memory holds
 * weak references, so an entry vanishes once its bitmap is otherwise unreachable. Disk holds one
 * ImageCacheFile with 1000 slots per width/height pair in dir. The constructor hands a scan of dir
 * for files from earlier runs to a LooperThread. put fills both levels, and get tries memory
 * first, then falls back to the file, whose read refills memory.
 */
package com.dranoto.slowmo.imagecache;

import android.graphics.Bitmap;

import com.dranoto.slowmo.worker.LooperThread;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
	private static final String						TAG	= BitmapCache.class.getName();
	private Map<String, ImageCacheFile>				files	= new HashMap<String, ImageCacheFile>();
	private Map<String, WeakReference<Bitmap>>		memory	= new HashMap<String, WeakReference<Bitmap>>();

	private String									dir;

	public BitmapCache(String dir) {
		this.dir = dir;
		loadExisting();
	}

	/**
	 * Receives the bitmap from get: on a memory hit it is called before get returns, and on a file
	 * hit it is called from the task that ImageCacheFile.read posts.
	 */
	public static interface BitmapCallback {
		void onBitmap(Bitmap bitmap);
	}

	// Cache file names carry the bitmap size as "...file.<width>.<height>.tmp"
	private ImageCacheFile.CacheSpec parseSpec(String fname) {
		// "com.dranoto.dsg.image.cache.file.320.240.tmp" splits into nine segments. Width and height
		// are at indexes 6 and 7.
		String[] segs = fname.split("\\.");
		ImageCacheFile.CacheSpec spec = new ImageCacheFile.CacheSpec();
		// Names built by fileName always split into nine segments, so they pass this check.
		if (segs.length > 6) {
			spec.width = Integer.valueOf(segs[6]);
			spec.height = Integer.valueOf(segs[7]);
		} else {
			spec = null;
		}
		return spec;
	}

	/**
	 * All keys of one size share this name, and so they share one ImageCacheFile.
	 */
	private String fileName(int width, int height) {
		return "com.dranoto.dsg.image.cache.file." + width + "." + height + ".tmp";
	}

	private String keyFor(String key, int width, int height) {
		// Width and height come first, each followed by a separator, and the key is kept whole,
		// so different keys or sizes never share one entry.
		return width + "." + height + "." + key;
	}

	private void loadExisting() {
		final String loadThread = "com.dranoto.dsg.image.cache.thread" + hashCode();
		// The scan is posted rather than run inline, and files found on disk join the map under
		// its lock as the task runs.
		LooperThread.post(loadThread, new Runnable() {
			@Override
			public void run() {
				if (dir != null) {
					File dirFile = new File(dir);
					if (dirFile.exists()) {
						File[] refs = dirFile.listFiles(new FilenameFilter() {

							@Override
							public boolean accept(File file, String fname) {
								return fname.startsWith("com.dranoto.dsg.image.cache.file");
							}
						});
						if (refs != null && refs.length > 0) {
							for (File ref : refs) {
								final ImageCacheFile.CacheSpec spec = parseSpec(ref.getName());
								if (spec != null) {
									final ImageCacheFile cacheFile = new ImageCacheFile(
											ref.getAbsolutePath(), 1000, spec,
											new ImageCacheFile.CacheOptions());
									// Locked because put and get use the same map from their
									// callers' threads.
									synchronized (files) {
										files.put(cacheFile.fileName(), cacheFile);
									}
								}
							}
						}
					}
				}
			}
		});
		LooperThread.quitThread(loadThread);
	}

	public void put(String key, int width, int height, Bitmap bitmap) {
		synchronized (memory) {
			String memKey = keyFor(key, width, height);
			memory.put(memKey, new WeakReference<Bitmap>(bitmap));
		}
		// The ImageCacheFile for this size is created on first use, and ImageCacheFile.write hands
		// the actual disk write off to another thread.
		synchronized (files) {
			String fName = fileName(width, height);
			ImageCacheFile cacheFile = files.get(fName);
			if (cacheFile == null) {
				ImageCacheFile.CacheSpec spec = new ImageCacheFile.CacheSpec();
				spec.width = width;
				spec.height = height;
				if (spec != null) {
					File file = new File(dir, fName);
					cacheFile = new ImageCacheFile(file.getAbsolutePath(), 1000, spec,
							new ImageCacheFile.CacheOptions());
					files.put(cacheFile.fileName(), cacheFile);
				}
			}
			cacheFile.write(key, bitmap);
		}
	}

	public boolean get(final String key, final int width, final int height, final BitmapCallback callback) {
		final String memKey = keyFor(key, width, height);
		synchronized (memory) {
			WeakReference<Bitmap> ref = memory.get(memKey);
			Bitmap cached = ref != null ? ref.get() : null;
			// A cleared weak reference or a recycled bitmap counts as a miss and falls through to
			// the file.
			if (cached != null && !cached.isRecycled()) {
				if (callback != null) {
					callback.onBitmap(cached);
				}
				return true;
			}
		}
		synchronized (files) {
			String fName = fileName(width, height);
			ImageCacheFile cacheFile = files.get(fName);
			// Here true only means the key is in the file index and a read was posted; the
			// callback comes later on another thread, or never if the read fails.
			if (cacheFile != null) {
				return cacheFile.read(key, new BitmapCallback() {
					@Override
					public void onBitmap(Bitmap bitmap) {
						if(callback != null)
							callback.onBitmap(bitmap);
						// Stores the decoded bitmap so the next get for this key and size is a
						// memory hit.
						synchronized (memory) {
							memory.put(memKey, new WeakReference<Bitmap>(bitmap));
						}
					}
				});
			}
		}
		// false means neither level knows the key, and callback is not called.
		return false;
	}
}
