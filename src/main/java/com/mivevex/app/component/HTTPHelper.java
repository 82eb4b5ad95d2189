package com.mivevex.app.component;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;

public class HTTPHelper {
	/**
	 * 
	 * This method decompresses the GZipped content of a response and returns
	 * it as String.
	 * 
	 * @param response
	 *            - response with GZipped content
	 * @return String with stream content, or null on failure
	 */
	public static String decompressGZip(HttpResponse response) {
		// Returns null if the content is not valid gzip, reading fails, or memory runs out.
		String result = null;
		InputStream inputStream = null;
		try {
			inputStream = response.getEntity().getContent();
			BufferedInputStream gzipInputStream = new BufferedInputStream(
					new GZIPInputStream(inputStream));
			// Decodes with the platform default charset; line breaks are normalised to "\n".
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(gzipInputStream));
			StringBuilder resultBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				resultBuilder.append(line + "\n");

			gzipInputStream.close();
			result = resultBuilder.toString();
		} catch (Exception e) {
		} catch (OutOfMemoryError oome) {
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
}
