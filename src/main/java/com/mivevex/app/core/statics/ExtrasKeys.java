package com.mivevex.app.core.statics;

/**
 * Keys of the intent extras that carry a screen's link and template between screens.
 */
public class ExtrasKeys {
	public static final String	LINK		=	"link";
	public static final String	TEMPLATE	=	"template";
	public static final String	IS_TAB		=	"isTab";
	public static final String	TAB_INDEX	=	"tabIndex";
	public static final String	IMAGE		=	"image";
	public static final String	TIMESTAMP	=	"timestamp";
	public static final String	SIZE		=	"size";
}
