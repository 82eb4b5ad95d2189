/*
 * Controls the cache download: start, pause or resume, cancel, status and progress queries, and a
 * Handler for callbacks.
 */
package com.mivevex.app.core.services;

import android.os.Handler;

public interface IATCacheService {
	public void download(String url, String timestamp, double bytes);
	public void pauseResume(String type);
	public void cancelDownload();
	public void cancelAllDownloads();
	public void setActivityCallbackHandler(Handler cHandler);
	public byte getDownloadStatus(String timestamp);
	public int getDownloadProgress(String timestamp);
}
