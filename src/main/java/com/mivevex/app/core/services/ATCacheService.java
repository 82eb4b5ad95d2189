/*
 * Downloads a zip archive into a temp file in the controller's cache directory, resuming from
 * already stored bytes with an HTTP Range header, and then extracts it into that directory.
 * Clients bind and call download first, which records the URL, timestamp and size that the
 * pause/resume, status and progress calls reuse. A DownloadHandler thread, kept in
 * downloadHandlers under the key "cache", does the work and polls its shared downloadStatus flag
 * so binder calls can stop it. The temp file named "cache_" + timestamp + ".tmp" links the thread,
 * status and progress. Progress and state changes reach the activity through the Handler given to
 * setActivityCallbackHandler.
 */
package com.mivevex.app.core.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.mivevex.app.controller.Controller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class ATCacheService extends Service {

	public class ATCacheServiceBinder extends Binder implements
			IATCacheService {

		private String _url;
		private String _timestamp;
		private double _size;

		/**
		 * Stores the arguments for later restarts and progress math, then starts a new thread; any
		 * earlier handler under "cache" is replaced in the map.
		 */
		public void download(String url, String timestamp, double size) {
			_url = url;
			_timestamp = timestamp;
			_size = size;
			DownloadHandler dh = new DownloadHandler(url, timestamp, size);
			downloadHandlers.put("cache", dh);
			dh.start();
		}

		/**
		 * Acts as a toggle: a live thread that is still LOADING is flagged PAUSED and stops after
		 * its next written chunk. Otherwise any finished entry is dropped and a new thread resumes
		 * from the temp file with the last download arguments.
		 */
		public void pauseResume(String type) {
			if (downloadHandlers.containsKey(type)) {
				DownloadHandler dh = downloadHandlers.get(type);
				if (dh.isAlive()
						&& dh.downloadStatus == LOADING) {
					dh.downloadStatus = PAUSED;
					setStateChange(PAUSED);
					return;
				} else
					downloadHandlers.remove(type);
			}
			DownloadHandler dh = new DownloadHandler(_url, _timestamp, _size);
			downloadHandlers.put("cache", dh);
			dh.start();
		}

		@Override
		public void cancelDownload() {
		}

		@Override
		public void setActivityCallbackHandler(Handler callback) {
			mCallbackHandler = callback;
		}

		/**
		 * Returns only LOADING, PAUSED or INITSTATE; a leftover temp file without a running thread
		 * counts as a paused partial download.
		 */
		@Override
		public byte getDownloadStatus(String type) {
			if (downloadHandlers.containsKey(type)) {
				DownloadHandler dh = downloadHandlers.get(type);
				if (dh.isAlive()
						&& dh.downloadStatus == LOADING)
					return LOADING;
			}

			File directory = Controller.getInstance().getATCacheDirectory();
			File tempFile = new File(directory, "cache_" + _timestamp
					+ ".tmp");

			if (tempFile.exists())
				return PAUSED;
			else
				return INITSTATE;
		}

		/**
		 * Percentage of stored bytes against the expected size, e.g. 512000 of 2048000 bytes gives
		 * 25; 0 once the temp file is gone.
		 */
		@Override
		public int getDownloadProgress(String type) {
			File directory = Controller.getInstance().getATCacheDirectory();
			File tempFile = new File(directory, "cache_" + _timestamp
					+ ".tmp");
			if (tempFile.exists())
				return (int) ((tempFile.length() * 100) / _size);
			else
				return 0;
		}

		/**
		 * Only raises the PAUSED flag on live loading threads, without notifying the listener; the
		 * temp files stay for a later resume.
		 */
		@Override
		public void cancelAllDownloads() {
			Set<String> keySet = downloadHandlers.keySet();
			for (String key : keySet) {
				DownloadHandler value = downloadHandlers.get(key);
				if (value.isAlive())
					if (value.downloadStatus == LOADING)
						value.downloadStatus = PAUSED;
			}
		}
	}

	private final IBinder cacheServiceBinder = new ATCacheServiceBinder();
	private Handler mCallbackHandler;
	private String TAG = "UpgradeService";
	/**
	 * Shared between binder calls and the worker threads; the binder only ever stores entries
	 * under "cache".
	 */
	HashMap<String, DownloadHandler> downloadHandlers = new HashMap<String, DownloadHandler>();
	
	   /**
	    * Status codes sent to listeners in the "cacheState" bundle entry.
	    */
	   public static final byte INITSTATE = 0x00;
	   public static final byte PAUSED = 0x01;
	   public static final byte LOADING = 0x02;
	   public static final byte COMPLETE = 0x03;
	   public static final byte UPDATE_AVAILABLE = 0x04;
	   
	   @Override
	public void onCreate() {
		   Log.d(TAG, "onCreate");
	   }

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind");
		return cacheServiceBinder;
	}

	/**
	 * Called from the download thread for every chunk; does nothing while no callback handler is
	 * set.
	 */
	private void setProgressBar(final int progress) {
		if (mCallbackHandler != null) {
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("callbacktype", "typeProgress");
			b.putInt("setProgress", progress);
			msg.setData(b);
			try {
				mCallbackHandler.sendMessage(msg);
			} catch (Exception e) {
				Log.v(TAG, e.toString());
			}
		}
	}

	/**
	 * Same delivery as setProgressBar, but carries a status byte under "cacheState".
	 */
	private void setStateChange(final byte statuscode) {
		if (mCallbackHandler != null) {
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("callbacktype", "typeStatechange");
			b.putByte("cacheState", statuscode);
			msg.setData(b);
			try {
				mCallbackHandler.sendMessage(msg);
			} catch (Exception e) {
				Log.v(TAG, e.toString());
			}
		}
	}

	/**
	 * Deletes children first, because a directory must be empty before delete succeeds.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}
	
	private void cleanup(String timestamp) {
		File directory = Controller.getInstance().getATCacheDirectory();
		// Deletes every file whose path contains ".tmp" but the current partial download's.
		for (File f : directory.listFiles()) {
			if (f.isFile()) {
				String fileName = f.getAbsolutePath();
				if (fileName.contains(".tmp") && !f.getName().equals("cache_" + timestamp + ".tmp"))
					f.delete();
			}
		}
	}

	/**
	 * downloadStatus is written by binder calls on other threads and read in the copy loop to
	 * request a stop.
	 */
	private class DownloadHandler extends Thread {
		private String _url;
		private String _timestamp;
		private double _size;
		public byte downloadStatus = INITSTATE;

		DownloadHandler(String url, String timestamp, double size) {
			super("downloadChapter");
			_url = url;
			_timestamp = timestamp;
			_size = size;
			setPriority(MIN_PRIORITY + 1);
		}

		@Override
		public void run() {
			Log.d(TAG, "thread starts");

			// cleanup runs before the existing file length is read; it keeps this download's temp
			// file, so a resume goes on from the bytes already stored.
			cleanup(_timestamp);

			downloadStatus = LOADING;

			File directory = Controller.getInstance().getATCacheDirectory();

			File tempFile = new File(directory, "cache_" + _timestamp
					+ ".tmp");

			HttpURLConnection urlConnection = null;
			OutputStream output = null;
			BufferedInputStream in = null;

			boolean downloadFailed = false;

			try {
				long total = 0;
				long length = 0;
				// Stored bytes count toward the total so progress continues, e.g. 300 stored plus
				// 100 read of 1000 gives 40.
				if (tempFile.exists()) {
					length = tempFile.length();
					total += length;
					Log.v(TAG, "file.length "
							+ tempFile.length());
				}

				// When the temp file already holds the full size, no connection is made and the
				// code goes straight to extraction.
				if (length < _size) {
					urlConnection = (HttpURLConnection) new URL(_url)
							.openConnection();
					// resume after the bytes already stored in the temp file
					urlConnection.setRequestProperty("Range",
							"bytes=" + tempFile.length() + "-");

					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(false);
			
					// Append mode makes the new bytes follow those already stored.
					output = new FileOutputStream(tempFile, true);
					in = new BufferedInputStream(urlConnection.getInputStream());

					byte data[] = new byte[1024];
					int count;

					try {
						while ((count = in.read(data)) != -1) {
							total += count;
							setProgressBar((int) ((total * 100) / _size));
							output.write(data, 0, count);
							// The pause check comes after the write, so no byte that was read is
							// lost.
							if (downloadStatus == PAUSED) break;
						} 
						output.flush();
						output.close();
						in.close();
					} catch (Exception e) {
						downloadFailed = true;
						Log.v(TAG, "Error: " + e);
					}
				}

			} catch (Exception e) {
				downloadFailed = true;
				Log.v(TAG, "Error: " + e);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// A failure is reported as a pause, which keeps the temp file for a later resume.
			if (downloadFailed) {
				downloadStatus = PAUSED;
				setStateChange(PAUSED);
			} else{
				// A paused download keeps its temp file; only a stream read to its end reaches
				// extraction.
				if (downloadStatus != PAUSED) {

					if (tempFile.exists()) {
						try {
							String destinationPath = Controller.getInstance().getATCacheDirectory().getAbsolutePath();

							ZipFile zipfile = new ZipFile(tempFile);
							@SuppressWarnings("unchecked")
							Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zipfile
									.entries();

							while (e.hasMoreElements()) {
								ZipEntry entry = e.nextElement();
								unzipEntry(zipfile, entry, destinationPath);
							}
							// The temp file is deleted only after every entry is extracted, so
							// getDownloadStatus afterwards reports INITSTATE.
							tempFile.delete();

						} catch (Exception e) {
							Log.v(TAG, "Error: " + e);
							// An extraction error leaves the temp file in place and sends no state
							// change.
							return;
						}
					}
					downloadStatus = COMPLETE;
					setStateChange(COMPLETE);
				}
			}
		}
		
		/**
		 * Returns null for directory entries, which only get their directory created.
		 */
		private File unzipEntry(ZipFile zipfile, ZipEntry entry,
				String outputDir) throws IOException {

			// Runs before anything is created, so a rejected entry writes nothing.
			checkEntryDestination(outputDir, entry.getName());

			if (entry.isDirectory()) {
				createDir(new File(outputDir, entry.getName()));
				return null;
			}

			File outputFile = new File(outputDir, entry.getName());
			if (!outputFile.getParentFile().exists()) {
				createDir(outputFile.getParentFile());
			}

			Log.v(TAG, "Extracting: " + entry);
			BufferedInputStream inputStream = new BufferedInputStream(
					zipfile.getInputStream(entry));
			BufferedOutputStream outputStream = new BufferedOutputStream(
					new FileOutputStream(outputFile));

			try {
				IOUtils.copy(inputStream, outputStream);
			} finally {
				outputStream.close();
				inputStream.close();
			}

			return outputFile;
		}

		/**
		 * Canonical paths resolve ".." and links, so an entry like "../x" lands outside the base
		 * and is rejected; the separator suffix keeps a sibling such as "/cache2" from passing for
		 * base "/cache".
		 */
		private void checkEntryDestination(String outputDir, String entryName)
				throws IOException {
			File base = new File(outputDir).getCanonicalFile();
			File target = new File(base, entryName).getCanonicalFile();
			if (!target.equals(base)
					&& !target.getPath().startsWith(
							base.getPath() + File.separator)) {
				throw new IOException("Zip entry outside of target dir: "
						+ entryName);
			}
		}

		/**
		 * The RuntimeException thrown on failure is caught by the Exception handler around
		 * extraction in run.
		 */
		private void createDir(File dir) {
			if (!dir.exists()) {
				Log.v("ImageManager", "Creating dir " + dir.getName());
				if (!dir.mkdirs()) {
					throw new RuntimeException("Can not create dir " + dir);
				}
			}
		}
	}

	
}
