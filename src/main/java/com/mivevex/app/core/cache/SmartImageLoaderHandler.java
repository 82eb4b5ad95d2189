/*
 * Runnable the loader runs on the UI thread after setting bitmap.
 */
package com.mivevex.app.core.cache;

import android.graphics.Bitmap;

public abstract class SmartImageLoaderHandler implements Runnable {

	public Bitmap bitmap;

}
