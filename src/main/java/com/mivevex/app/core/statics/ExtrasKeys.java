package com.mivevex.app.core.statics;

import android.os.Bundle;

/**
 * Keys of the intent extras that carry a screen's link and template between screens.
 */
public class ExtrasKeys {
	/**
	 * The same keys serve as intent extras and as saved-state keys, so a screen reads both the
	 * same way.
	 */
	public static final String	LINK		=	"link";
	public static final String	TEMPLATE	=	"template";
	public static final String	IS_TAB		=	"isTab";
	public static final String	TAB_INDEX	=	"tabIndex";
	public static final String	IMAGE		=	"image";
	public static final String	TIMESTAMP	=	"timestamp";
	public static final String	SIZE		=	"size";

	/**
	 * Keeps a screen's link, template and tab flag in its saved state, where its onCreate reads
	 * them back. IS_TAB is put only when true, since a present key reads as true.
	 */
	public static void save(Bundle outState, String link, String template, boolean isTab) {
		outState.putString(LINK, link);
		outState.putString(TEMPLATE, template);
		if (isTab) {
			outState.putBoolean(IS_TAB, true);
		}
	}
}
