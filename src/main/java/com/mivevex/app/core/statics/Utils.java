/*
 * Small static helpers for pixel sizes, image URLs and stream copying; the screen density is
 * cached once init runs.
 */
package com.mivevex.app.core.statics;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Utils {

	private static float density = 0;

	public static void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static int dpToPxRounded(float dp) {
		// Before init the field is 0, so the system's density is used instead; at a density of
		// 1.5, 10 dp gives Math.round(15.0) = 15 px.
		float d = density > 0 ? density : Resources.getSystem().getDisplayMetrics().density;
		return Math.round(dp * d);
	}

	/** The URL of an image address, or null for one that is no URL. */
	public static URL getURLFromString(String url) {
		try {
			// Only spaces are encoded; a null or malformed string throws, and the catch turns that
			// into null.
			return new URL(url.replace(" ", "%20"));
		} catch (Exception e) {
			return null;
		}
	}

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] bytes = new byte[1024];
		int count;
		// Copies until the end of the stream, 1024 bytes at a time; neither stream is closed or
		// flushed here.
		while ((count = is.read(bytes, 0, bytes.length)) != -1) {
			os.write(bytes, 0, count);
		}
	}
}
