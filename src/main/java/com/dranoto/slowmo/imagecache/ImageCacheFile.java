/*
 * Stores fixed-size bitmaps in one file as a ring of slotCount slots. Each slot is a slotSize-byte
 * header holding the prefixed key, zero-padded, followed by the raw pixel bytes. slotIndex maps
 * prefixed keys to slots, and writeIndex names the next slot to overwrite, so once the ring is
 * full the oldest slot is reused. The constructor posts loadIndex to rebuild the index from an
 * existing file, and write and read post their work to LooperThreads; read hands the bitmap to its
 * callback from a further thread. All file access in this class happens while holding slotIndex,
 * which also guards the shared reader and writer fields.
 */
package com.dranoto.slowmo.imagecache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.dranoto.slowmo.worker.LooperThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel.MapMode;
import java.util.HashMap;
import java.util.Map;

public class ImageCacheFile {
	private static final String	TAG	= ImageCacheFile.class.getName();
	public static class CacheOptions {
		public int		slotSize	= 256;
		public String	keyPrefix	= "cache.id:";
	}

	public static class CacheSpec {
		private Bitmap.Config	config		= Bitmap.Config.ARGB_8888;
		private int				bytesPerPixel	= 4;
		public int				width;
		public int				height;

		public long byteCount() {
			// Widened to long before multiplying. At 320 x 240 with 4 bytes per pixel (matching
			// ARGB_8888) this is 307200 bytes, so with the default 256-byte header one slot is
			// 307456 bytes and 1000 slots take about 307 MB.
			return (long) width * (long) height * (long) bytesPerPixel;
		}
	}

	private Map<String, Integer>	slotIndex = new HashMap<String, Integer>();
	private int						writeIndex;
	private int						slotCount;
	private String					path;
	private RandomAccessFile		writer;
	private RandomAccessFile		reader;
	private CacheSpec				spec;
	private CacheOptions			options;

	public ImageCacheFile(String path, int slotCount, CacheSpec spec, CacheOptions options) {
		this.path = path;
		this.slotCount = slotCount;
		this.spec = spec;
		this.options = options;
		startLoad();
	}

	private String prefixedKey(String key) {
		// With the defaults, 256 / 2 - 9 = 119 characters of key are kept, taken from the end, so
		// longer keys that share their last 119 characters map to the same entry.
		int maxSize = options.slotSize / 2 - options.keyPrefix.length();
		String keyStr = key;
		if (keyStr.length() > maxSize) {
			keyStr = keyStr.substring(keyStr.length() - maxSize);
		}
		keyStr = options.keyPrefix + keyStr;
		return keyStr;
	}

	private void startLoad() {
		final String loadThread = "com.dranoto.dsg.image.cache.file.thread" + hashCode();
		LooperThread.cancelQuit(loadThread);
		LooperThread.post(loadThread, new Runnable() {

			@Override
			public void run() {
				loadIndex();
				LooperThread.quitThread(loadThread);
			}
		});
	}

	// Each slot holds a key header of slotSize bytes followed by the bitmap pixels
	private void loadIndex() {
		synchronized (slotIndex) {
			try {
				File file = new File(path);
				if (file.exists()) {
					RandomAccessFile reader = openReader();
					long interval = spec.byteCount() + options.slotSize;
					for (int index = 0; index < slotCount; index++) {
						MappedByteBuffer keyBuf = reader.getChannel().map(MapMode.READ_ONLY, index * interval, options.slotSize);
						byte[] segs = new byte[options.slotSize];
						keyBuf.get(segs);
						String key = new String(segs).trim();
						// The first slot without the prefix, such as one never written, ends the
						// scan.
						if (!key.startsWith(options.keyPrefix)) {
							break;
						}
						slotIndex.put(key, index);
						// writeIndex ends one past the last valid slot and wraps: five written
						// slots give 5, and a full ring of 1000 gives 0.
						writeIndex = (index + 1) % slotCount;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeReader();
			}
		}
	}

	public RandomAccessFile openWriter() throws FileNotFoundException {
		writer = new RandomAccessFile(path, "rw");
		return writer;
	}

	public void write(final String key, final Bitmap bitmap) {
		final String writeThread = "com.dranoto.dsg.image.cache.file.thread" + hashCode();
		LooperThread.cancelQuit(writeThread);
		LooperThread.post(writeThread, new Runnable() {
			@Override
			public void run() {
				if (bitmap == null) {
					LooperThread.quitThread(writeThread);
					return;
				}
				if (bitmap.isRecycled()) {
					LooperThread.quitThread(writeThread);
					return;
				}
				Bitmap b = bitmap;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// A bitmap of another size or config is redrawn into a new spec-sized bitmap,
				// scaled to cover it and centered, so every slot holds the same byte count.
				if (width != spec.width || height != spec.height || bitmap.getConfig() != spec.config) {
					// A spec with no area cannot be drawn into, so nothing is written.
					if (spec.width <= 0 || spec.height <= 0) {
						LooperThread.quitThread(writeThread);
						return;
					}
					b = Bitmap.createBitmap(spec.width, spec.height, spec.config);
					Canvas canvas = new Canvas(b);
					Matrix matrix = BitmapMatrix.create(true, 0, spec.width, spec.height, width, height);
					canvas.drawBitmap(bitmap, matrix, null);
				}
				synchronized (slotIndex) {
					try {
						long interval = spec.byteCount() + options.slotSize;
						RandomAccessFile ow = openWriter();
						// Mapping READ_WRITE past the end of the file extends the file, so the
						// ring grows slot by slot until slotCount slots exist.
						MappedByteBuffer wb = ow.getChannel().map(MapMode.READ_WRITE, writeIndex * interval, interval);
						((Buffer) wb).position(0);
						String prefixedKey = prefixedKey(key);
						byte[] segs = new byte[options.slotSize];
						byte[] bkey = prefixedKey.getBytes();
						// The key is copied into a zeroed slotSize array so the rest of the header
						// stays zero, which loadIndex trims off.
						System.arraycopy(bkey, 0, segs, 0, bkey.length);
						wb.put(segs);
						((Buffer) wb).position(options.slotSize);
						b.copyPixelsToBuffer(wb);
						while (true) {
							try {
								// drop the key that pointed at the slot being overwritten
								slotIndex.values().remove(writeIndex);
							} catch (Exception e) {
								Log.w(TAG, Log.getStackTraceString(e));
								continue;
							}
							break;
						}
						// Putting a key that is already in the index moves it to the new slot; its
						// old slot stays on disk until it is overwritten.
						slotIndex.put(prefixedKey, writeIndex);
						writeIndex = writeIndex + 1;
						if (writeIndex >= slotCount) {
							writeIndex = 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						closeWriter();
					}
				}
				// Every exit of the task, including the early returns, calls quitThread for this
				// thread name.
				LooperThread.quitThread(writeThread);
			}
		});
	}

	public boolean read(final String key, final BitmapCache.BitmapCallback callback) {
		synchronized (slotIndex) {
			final String prefixedKey = prefixedKey(key);
			final Integer slot = slotIndex.get(prefixedKey);
			if (slot != null) {
				final String readThread = "com.dranoto.dsg.image.cache.file.read.thread" + hashCode();
				final String onResultThread = "com.dranoto.dsg.image.cache.on.result" + hashCode();
				LooperThread.cancelQuit(readThread);
				LooperThread.post(readThread, new Runnable() {
					@Override
					public void run() {
						synchronized (slotIndex) {
							// A write since the lookup may have moved the key to another slot or
							// overwritten its slot; the key's current slot is read, and a key no
							// longer in the file is not read at all.
							final Integer current = slotIndex.get(prefixedKey);
							if (current == null) {
								LooperThread.quitThread(readThread);
								return;
							}
							try {
								final Bitmap bitmap = Bitmap.createBitmap(spec.width, spec.height, spec.config);
								long interval = spec.byteCount() + options.slotSize;
								RandomAccessFile ow = openReader();
								// Maps only the pixel bytes of the slot and skips its header.
								MappedByteBuffer rb = ow.getChannel().map(MapMode.READ_ONLY, interval * current + options.slotSize, spec.byteCount());
								((Buffer) rb).position(0);
								bitmap.copyPixelsFromBuffer(rb);
								// Without a callback the bitmap is decoded but not delivered, and
								// on an exception the callback is never called.
								if(callback != null) {
									LooperThread.cancelQuit(onResultThread);
									LooperThread.post(onResultThread, new Runnable() {
										@Override
										public void run() {
											if(callback != null)
												callback.onBitmap(bitmap);
											LooperThread.quitThread(onResultThread);
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								closeReader();
							}
						}
						LooperThread.quitThread(readThread);
					}
				});
				// true means a read was posted, not that a bitmap will arrive.
				return true;
			}
		}
		return false;
	}

	public void closeWriter() {
		if (writer != null) {
			try {
				writer.close();
				writer = null;
			} catch (IOException e) {
				writer = null;
			}
		}
	}

	public RandomAccessFile openReader() throws FileNotFoundException {
		// Reuses the open handle if there is one; loadIndex and read both close it afterwards.
		if (reader == null) {
			reader = new RandomAccessFile(path, "r");
		}
		return reader;
	}

	public void closeReader() {
		if (reader != null) {
			try {
				reader.close();
				reader = null;
			} catch (IOException e) {
				// The field is cleared even when close fails, so the next openReader opens a fresh
				// handle.
				reader = null;
			}
		}
	}

	public String fileName() {
		return new File(path).getName();
	}
}
