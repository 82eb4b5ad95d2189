package com.mivevex.app.core.statics;

import java.util.HashMap;

/**
 * The wording list the server sends with every reply. A key that is not known is its own text.
 * The same key gives the same String object while its wording does not change.
 */
public class Translate {

	private static final HashMap<String, String> words = new HashMap<String, String>();

	public static synchronized String __(String key) {
		String word = words.get(key);
		return word != null ? word : key;
	}

	public static synchronized void registerKey(String keyword, String name) {
		// A null key or wording is dropped. An unchanged wording is not put again, so the String
		// object already stored stays the one returned.
		if (keyword != null && name != null && !name.equals(words.get(keyword))) {
			words.put(keyword, name);
		}
	}
}
