/*
 * Loads bitmaps from URLs, files and app resources, and keeps them in a memory cache that is an
 * LruCache sized to half the large memory class. URL requests that miss memory go onto a shared
 * queue served by one background thread. That thread reads the file cache or downloads into it,
 * decodes, stores the bitmap under the URL's MD5 and then notifies the message handler, the
 * observers and the request's completion handler. File requests are decoded at once on the
 * caller's thread. Decoding can sample down and center-crop to a requested size, and most decode
 * steps clear the memory cache and retry once on OutOfMemoryError.
 */
package com.mivevex.app.core.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Stack;

public class SmartImageLoader extends Observable {

	/**
	 * Bundle key of the message sent per background load; its value is the request's cache key (an
	 * MD5 or a path), not the URL itself.
	 */
	public static final String IMAGE_URL = "imgHash";
	/**
	 * Created lazily by getSharedInstance under double-checked locking.
	 */
	private static SmartImageLoader sharedInstance = null;

	/**
	 * Optional; when set, it receives one Message for each bitmap the loader thread finishes.
	 */
	private Handler handler;
	private FileCache fileCache;
	/**
	 * Fixed at LRU, so the soft-reference branches below are not taken while this stays as it is.
	 */
	private final CACHE_TYPE cacheType = CACHE_TYPE.LRU;
	private final LruCache<String, Bitmap> lruCache;
	private final HashMap<String, SoftReference<Bitmap>> cache;
	private Context context;

	/**
	 * Created and started by the first queued URL request.
	 */
	private PhotosLoader photoLoaderThread;
	private PhotosQueue photosQueue = new PhotosQueue();
	
	private static final int MAX_BUFFER = 1024;


	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public static SmartImageLoader getSharedInstance(Context context) {
		if (sharedInstance == null) {
			synchronized(SmartImageLoader.class) {
				if (sharedInstance == null) {
					sharedInstance = new SmartImageLoader(context);
				}
			}
		}
		return sharedInstance;
	}

	public SmartImageLoader(Context context) {
		fileCache = FileCache.getInstance(context);

		this.context = context;

		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		// getLargeMemoryClass is in megabytes, e.g. 256 gives 268435456 bytes, so the cache below
		// holds up to 128 MB as measured by sizeOf.
		int memLimit = 1024 * 1024 * am.getLargeMemoryClass();

		lruCache = new LruCache<String, Bitmap>(memLimit / 2) {
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts bytes, e.g. a 100×50 bitmap with 400 row bytes counts 20000 against the
				// limit.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}

			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				Log.v("BitmapHeap", "removed --> " + key);
			}
		};

		cache = new HashMap<String, SoftReference<Bitmap>>();
	}
	
	/**
	 * Checks only the Controller's disk cache, keyed by the URL's MD5, not the memory cache.
	 */
	public Boolean hasCachedBitmap(String url) {
		return Controller.getInstance().imageExistsInCache(Controller.getInstance().MD5(url));
	}

	/**
	 * Puts the bitmap only when no bitmap is found for the key, so an existing entry is never
	 * replaced. It always returns true, so the loader thread's check on its result depends only on
	 * the bitmap being non-null.
	 */
	public boolean addBitmapToMemoryCache(String key, Bitmap bitmap) {

		// A file for the key in the Controller's cache directory also counts as found, because the
		// lookup decodes it, and then nothing is stored.
		if (getBitmapFromMemCache(key) == null) {
			if (cacheType == CACHE_TYPE.LRU) {
				synchronized (lruCache) {
					lruCache.put(key, bitmap);
				}
			} else {
				synchronized (cache) {
					cache.put(key, new SoftReference<Bitmap>(bitmap));
				}
			}
		}

		return true;
	}

	/**
	 * Looks in memory first; on a miss it decodes the key's file from the Controller's cache
	 * directory and returns it without putting it into memory.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		Bitmap bitmap = null;

		if (cacheType == CACHE_TYPE.LRU) {
			synchronized (lruCache) {
				bitmap = lruCache.get(key);
			}
		} else {
			if (cache.containsKey(key)) {

				SoftReference<Bitmap> ref = cache.get(key);

				bitmap = ref.get();

			}
		}

		if (bitmap == null) {

			Boolean imageExists = Controller.getInstance().imageExistsInCache(key);

			if (imageExists) {

				File f = new File(Controller.getInstance().getATCacheDirectory(), key);

				if (f.exists()) {
					PhotoToLoad photoToLoad = new PhotoToLoad();
					photoToLoad.file = f;
					// photoToLoad.size stays 0,0, so decodeFile decodes the whole image unscaled.
					bitmap = decodeFile(photoToLoad);
				}

			}

		}

		return bitmap;
	}

	public void clearMemoryCache() {

		System.gc();

		// Soft-reference mode drops only entries whose bitmaps were collected; LRU mode empties
		// the whole cache.
		if (cacheType != CACHE_TYPE.LRU) {
			synchronized (cache) {
				Iterator<Map.Entry<String, SoftReference<Bitmap>>> iterator = cache.entrySet().iterator();
				while (iterator.hasNext()) {

					Map.Entry<String, SoftReference<Bitmap>> entry = iterator.next();
					SoftReference<Bitmap> value = entry.getValue();

					if (value.get() == null) {
						iterator.remove();
					}
				}
			}
		} else {
			synchronized (lruCache) {
				lruCache.evictAll();
			}
		}

		Log.v("BitmapHeap", "-----------------> clearMemoryCache: " + lruCache.size());
	}

	public Bitmap getResourcesBitmap(Resources resources, int resourceId) {

		Bitmap bmp = null;
		// Resource bitmaps share the memory cache under this prefixed key.
		String key = "resource_id_" + resourceId;

		bmp = getBitmapFromMemCache(key);

		if (bmp == null) {

			try {

				bmp = BitmapFactory.decodeResource(resources, resourceId);

			} catch (OutOfMemoryError e) {

				// One retry after clearing; a second OutOfMemoryError returns null and nothing is
				// cached.
				clearMemoryCache();
				bmp = null;

				try {

					bmp = BitmapFactory.decodeResource(resources, resourceId);

				} catch (OutOfMemoryError e1) {
					return bmp;
				}
			}

			if (bmp != null) {
				addBitmapToMemoryCache(key, bmp);
			}

		}

		return bmp;
	}

	/**
	 * On a hit the handler runs once with the bitmap, and for a null URL once with null. On a miss
	 * it runs now with null and again from the loader thread with the bitmap.
	 */
	public void getImageBitmap(URL url, Point desiredBitmapSize, SmartImageLoaderHandler completionHandler) {

		if (url == null) {
			runRunnable(completionHandler, null);
		} else {
			// The memory lookup uses the MD5 of the URL, the key downloaded bitmaps are stored
			// under (see getKey).
			Bitmap bitmap = getBitmapFromMemCache(Controller.getInstance().MD5(url.toString()));
			if (bitmap != null) {

				Log.v("BitmapHeap", "reused   --> " + url.toString());
				runRunnable(completionHandler, bitmap);

			} else {

				Log.v("BitmapHeap", "created  --> " + url.toString());

				PhotoToLoad p = new PhotoToLoad();
				p.url = url;
				p.completionHandler = completionHandler;
				// Without a size, p.size stays 0,0 and the download is decoded full size.
				if (desiredBitmapSize != null)
					p.size = desiredBitmapSize;

				queuePhoto(p);

				runRunnable(completionHandler, null);

			}
		}

	}

	/**
	 * Removes every queued request with this URL's key, whatever its handler; notifyAll wakes the
	 * loader, which rechecks the size under the lock.
	 */
	public void removeImageBitmapFromQueue(URL url) {
		if (url != null) {

			PhotoToLoad p = new PhotoToLoad();
			p.url = url;

			synchronized (photosQueue.photosToLoad) {

				photosQueue.removeElementFromQueue(p);

				photosQueue.photosToLoad.notifyAll();

			}
		}
	}

	public void getImageBitmap(File file, SmartImageLoaderHandler completionHandler) {
		getImageBitmap(file, null, false, completionHandler);
	}

	/**
	 * Decodes synchronously and caches under the path string. The handler gets the bitmap or null,
	 * but is not run at all after a second OutOfMemoryError.
	 */
	public void getImageBitmap(File file, Point desiredBitmapSize, boolean maintainAspectRatio,
			SmartImageLoaderHandler completionHandler) {

		Bitmap bitmap = getBitmapFromMemCache(file.toString());

		if (bitmap == null) {
			Log.v("BitmapHeap", "created --> " + file.toString());

			PhotoToLoad p = new PhotoToLoad();
			p.file = file;
			if (desiredBitmapSize != null)
				p.size = desiredBitmapSize;
			// With aspect ratio kept, decodeFile overwrites desiredBitmapSize.y, since p.size is
			// the caller's own Point.
			p.maintainAspectRatio = maintainAspectRatio;

			try {

				// Decodes on the caller's thread, scaled to desiredBitmapSize when one is given.
				bitmap = decodeFile(p);

			} catch (OutOfMemoryError e) {

				clearMemoryCache();

				try {

					bitmap = decodeFile(p);

				} catch (OutOfMemoryError e1) {
					e1.printStackTrace();
					return;
				}
			}

			if (bitmap != null) {

				// Puts directly instead of through addBitmapToMemoryCache, so an entry under this
				// path is replaced.
				if (cacheType == CACHE_TYPE.LRU) {
					synchronized (lruCache) {
						lruCache.put(file.toString(), bitmap);
					}
				} else {
					synchronized (cache) {
						cache.put(file.toString(), new SoftReference<Bitmap>(bitmap));
					}
				}

			}

		} else {
			Log.v("BitmapHeap", "reused   --> " + file.toString());
		}

		runRunnable(completionHandler, bitmap);

	}

	public void removeImageBitmapFromQueue(File file) {

		if (file != null && file.exists()) {
			PhotoToLoad p = new PhotoToLoad();
			p.file = file;

			synchronized (photosQueue.photosToLoad) {

				photosQueue.removeElementFromQueue(p);

				photosQueue.photosToLoad.notifyAll();
			}
		}
	}

	/**
	 * Returns the memory entry, or one decoded from the Controller's cache directory, or null.
	 */
	public Bitmap getImageBitmap(String key) {
		Bitmap bitmap = getBitmapFromMemCache(key);

		if (bitmap == null) {
			bitmap = null;
		}

		return bitmap;
	}

	private void queuePhoto(PhotoToLoad photoToLoad) {
		queuePhoto(photoToLoad, false);
	}

	private void queuePhoto(PhotoToLoad photoToLoad, boolean highPriority) {

		// The queue's Stack is the monitor shared with the loader thread and the removal methods.
		synchronized (photosQueue.photosToLoad) {

			// A request for the same URL or file and the same completion handler is dropped; one
			// with another handler is queued too, so that each handler gets the bitmap.
			if (photosQueue.existsInQueue(photoToLoad)) {
				return;
			}

			if (highPriority) {
				photosQueue.photosToLoad.push(photoToLoad);
			} else {
				photosQueue.photosToLoad.add(photoToLoad);
			}

			// Wakes the loader if it is waiting on the empty queue.
			photosQueue.photosToLoad.notifyAll();
		}

		if (photoLoaderThread == null)
			photoLoaderThread = new PhotosLoader();

		// The single loader thread is started only while it is still NEW.
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	/**
	 * File requests are just decoded. URL requests use the fileCache file named by the MD5 key,
	 * decode it if present, and otherwise download into it and decode.
	 */
	private Bitmap getBitmap(PhotoToLoad photoToLoad) {
		
		Bitmap bmp = null;
		
		if (photoToLoad.file != null) {
			bmp = decodeFile(photoToLoad);
		}
		else {
			
			photoToLoad.file = fileCache.getFile(photoToLoad.getKey());
			bmp = decodeFile(photoToLoad);
			
			if (bmp == null) {
				
				HttpURLConnection conn = null;
				InputStream is = null;
				OutputStream os = null;
				
				try {

					conn = (HttpURLConnection) photoToLoad.url.openConnection();
					// Connect and read timeouts are each 10 seconds. On any failure the partial file
					// is deleted, and the decode below then returns null.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					is = conn.getInputStream();
					os = new FileOutputStream(photoToLoad.file, false);

					Utils.CopyStream(is, os);

				} catch (Exception e) {
					// Deleting the partial file keeps a truncated download from being decoded
					// later.
					photoToLoad.file.delete();
				} finally {

					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (conn != null) {
						conn.disconnect();
					}
				}

				bmp = decodeFile(photoToLoad);
			}
		}
	
		return bmp;
	}

	/**
	 * 
	 * Returns a bitmap from filePath
	 * 
	 * @param p
	 *            The photoToLoad object containing filePath
	 * @return Bitmap
	 */
	private Bitmap decodeFile(PhotoToLoad p) {

		Bitmap tmpBmp = null;

		// A missing path or a directory yields null.
		if (p.file == null || !p.file.exists() || !p.file.isFile()) {
			return null;
		}

		if (p.file != null) {
			if (p.size != null && p.size.x > 0 && p.size.y > 0) {

				BitmapFactory.Options o = new BitmapFactory.Options();
				// The bounds pass fills only outWidth and outHeight, without allocating pixels.
				o.inJustDecodeBounds = true;

				decodeStream(p.file, o);

				int width_tmp = o.outWidth;
				int height_tmp = o.outHeight;

				if (p.maintainAspectRatio) {
					// E.g. width 300 and a 600×400 image give y = 300 / 600 × 400 = 200.
					p.size.y = (int) (p.size.x / (float) width_tmp * height_tmp);
				}

				// E.g. a 1000×800 image for 200×200 gives 4, so the decode is about 250×200.
				o.inSampleSize = calculateInSampleSize(o, p.size.x, p.size.y);
				o.inJustDecodeBounds = false;

				Bitmap bmp = decodeStream(p.file, o);

				if (bmp != null) {

					tmpBmp = null;

					// Center-crop offsets: a 250×200 bitmap for 200×200 gives x 25 and y 0; the
					// min calls keep the crop inside a bitmap smaller than requested.
					int x = Math.max(0, (bmp.getWidth() - p.size.x) / 2);
					int y = Math.max(0, (bmp.getHeight() - p.size.y) / 2);

					try {

						tmpBmp = Bitmap.createBitmap(bmp, x, y, Math.min(p.size.x, bmp.getWidth()), Math.min(
								p.size.y, bmp.getHeight()), new Matrix(), true);

					} catch (OutOfMemoryError e) {
						clearMemoryCache();

						try {

							tmpBmp = Bitmap.createBitmap(bmp, x, y, Math.min(p.size.x, bmp.getWidth()),
									Math.min(p.size.y, bmp.getHeight()), new Matrix(), true);

						} catch (OutOfMemoryError e1) {

						}

					} catch (Exception e) {

					}

					// The sampled bitmap is recycled only when the crop produced one of another
					// size; at equal size the result may be the source bitmap itself.
					if (tmpBmp != null) {
						if (bmp.getWidth() != tmpBmp.getWidth() || bmp.getHeight() != tmpBmp.getHeight()) {
							bmp.recycle();
						}
					}
				}
			} else {
				tmpBmp = decodeStream(p.file, null);
			}

		}

		return tmpBmp;
	}

	/**
	 * Halves both dimensions while each half still meets the request, so the result is a power of
	 * two, e.g. 1000×800 for 200×200: 500×400, then 250×200, then stop at 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		int inSampleSize = 1;

		while (true) {
			if (width_tmp / 2 >= reqWidth && height_tmp / 2 >= reqHeight) {
				width_tmp /= 2;
				height_tmp /= 2;
				inSampleSize *= 2;
			} else {
				break;
			}

		}

		return inSampleSize;
	}

	private enum CACHE_TYPE {
		LRU, SOFT_REF
	}

	/**
	 * One load request; size 0,0 means no scaling.
	 */
	private class PhotoToLoad {
		public URL url;
		public File file;
		public Bitmap bmp;

		public Point size = new Point(0, 0);
		public SmartImageLoaderHandler completionHandler;

		public boolean maintainAspectRatio = false;

		/**
		 * The URL wins over the file; with neither the key is empty.
		 */
		public String getKey() {
			if (url != null) {
				return Controller.getInstance().MD5(url.toString());
			} else if (file != null) {
				return file.toString();
			}

			return "";
		}

	}

	class PhotosLoader extends Thread {
		public PhotosLoader() {
			super("PhotosLoader");
			setPriority(Thread.NORM_PRIORITY);
		}

		/**
		 * The size is checked under the same lock as the wait and the take, so no notify is missed
		 * and no request is taken from an emptied queue.
		 */
		public void run() {
			try {
				while (true) {

					// Waits for notifyAll from queuePhoto or a removal.
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0) {
							photosQueue.photosToLoad.wait();
						}
					}

					if (photosQueue.photosToLoad.size() != 0) {

						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							if (photosQueue.photosToLoad.size() == 0) {
								continue;
							}
							// Takes index 0, so requests are served oldest first.
							photoToLoad = photosQueue.photosToLoad.remove(0);
						}

						photoToLoad.bmp = getBitmap(photoToLoad);

						// The bitmap goes into memory under the request key before anyone is
						// notified.
						if (photoToLoad.bmp != null
								&& addBitmapToMemoryCache(photoToLoad.getKey(), photoToLoad.bmp)) {
							sendNotification(photoToLoad);
						}
					}

					// An interrupt during wait ends the loop through the catch; one set while
					// loading ends it here after the current request.
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}

	}

	/**
	 * The field is set just before the run, so a handler object used for several requests holds
	 * the latest bitmap.
	 */
	private void runRunnable(SmartImageLoaderHandler completionHandler, Bitmap bitmap) {

		if (completionHandler != null) {

			completionHandler.bitmap = bitmap;
			runOnUiThread(completionHandler);

		}

	}

	/**
	 * Notifies three ways: a Message to the handler, observers with the key on the UI thread, and
	 * the completion handler with the bitmap.
	 */
	private void sendNotification(final PhotoToLoad photoToLoad) {
		if (photoToLoad != null) {

			if (handler != null) {
				Bundle bundle = new Bundle();
				bundle.putString(IMAGE_URL, photoToLoad.getKey());
				Message msg = new Message();
				msg.setData(bundle);
				handler.sendMessage(msg);
			}

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					setChanged();
					notifyObservers(photoToLoad.getKey());
				}
			};
			runOnUiThread(runnable);

			runRunnable(photoToLoad.completionHandler, photoToLoad.bmp);
		}
	}

	private void runOnUiThread(Runnable runnable) {
		// Runs inline on the main thread; elsewhere it posts to the main looper.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			Handler handler = new Handler(context.getMainLooper());
			handler.post(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; any exception ends the copy silently.
	 */
	private static void copyStream(InputStream is, OutputStream os) {

		try {
			byte[] bytes = new byte[MAX_BUFFER];
			for (;;) {
				int count = is.read(bytes, 0, MAX_BUFFER);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Stack is used as a list; callers lock it around every access.
	 */
	class PhotosQueue {
		private final Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		public void removeElementFromQueue(PhotoToLoad newPhoto) {

			Iterator<PhotoToLoad> iterator = photosToLoad.iterator();
			while (iterator.hasNext()) {

				PhotoToLoad value = iterator.next();
				String key = newPhoto.getKey();
				if (value.getKey().equals(key)) {
					iterator.remove();
				}

			}

		}

		/**
		 * A duplicate needs the same key and the very same handler object.
		 */
		public boolean existsInQueue(PhotoToLoad newPhoto) {

			Iterator<PhotoToLoad> iterator = photosToLoad.iterator();

			while (iterator.hasNext()) {

				PhotoToLoad value = iterator.next();
				String key = newPhoto.getKey();
				if (value.getKey().equals(key) && value.completionHandler == newPhoto.completionHandler) {
					return true;
				}

			}

			return false;

		}

	}

	/**
	 * Strings are rejected when empty. Other arguments are rejected only when null.
	 */
	public static boolean isValidArgument(Object... objects) {

		for (Object o : objects) {

			if (o instanceof String) {

				if (((String) o).length() == 0) {
					return false;
				}

			}

			else if (o == null) {
				return false;
			}

		}
		return true;
	}

	private Bitmap decodeStream(File file, BitmapFactory.Options o) {

		Bitmap bitmap = null;

		// A null file yields null.
		if (SmartImageLoader.isValidArgument(file)) {

			FileInputStream fi;

			try {
				// A missing file yields null.
				fi = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				return bitmap;
			}

			try {

				bitmap = BitmapFactory.decodeStream(fi, null, o);

			} catch (OutOfMemoryError e) {

				clearMemoryCache();

				try {

					bitmap = BitmapFactory.decodeStream(fi, null, o);
				} catch (OutOfMemoryError e1) {

				}

			} finally {

				// The stream is closed whether decoding worked or not.
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}

		return bitmap;

	}

}
