/*
 * Holds build-time settings as static constants: the content server's addresses, interface and
 * request keys, paging and cache values, preference keys, parse outcome strings and log tags. Only
 * MIVEVEX_RELEASE_VERSION is not final, so other code can reassign it at run time, while every
 * other value is fixed when the app is built.
 */
package com.mivevex.app.core.statics;

/**
 * Build settings of the app: the content server's addresses, the dealer, preference keys and
 * log tags. Every address points at the content server on this machine.
 */
public class ATAppSettings {

	/**
	 * Every address constant below is this string plus a path ending in a slash, so the interface,
	 * request and PDF addresses all move together when this one changes.
	 */
	public static final String	SERVER							=	"http://localhost:8765";

	public static String		MIVEVEX_RELEASE_VERSION			=	"1.0";
	public static final String	MIVEVEX_SETTING_DEALER_ID		=	"1";
	public static final String	MIVEVEX_SETTING_INTERFACE_URL	=	SERVER + "/api/";
	public static final String	MIVEVEX_SETTING_INTERFACE_KEY_REAL	=	"catalog-key";
	public static final String	MIVEVEX_SETTING_INTERFACE_FORMAT	=	"application/json";
	public static final String	MIVEVEX_SETTING_REQUEST_URL		=	SERVER + "/request/";
	public static final String	MIVEVEX_SETTING_REQUEST_KEY		=	"catalog-request-key";
	public static final String	MIVEVEX_SETTING_DEFAULT_FONT	=	"fonts/DejaVuSans.ttf";
	public static final int		MIVEVEX_SETTING_ARTICLES_PER_PAGE	=	20;
	public static final String	MIVEVEX_OS_ID					=	"android";
	public static final String	AT_PDFGENERATOR_URL				=	SERVER + "/pdf/";
	public static final String	BUG_SENSE_ID					=	"";
	public static final boolean	DEBUG_MODE						=	false;
	/**
	 * Seconds in one day: 24 × 60 × 60 = 86400.
	 */
	public static final int		CACHE_POLICY_ONE_DAY			=	86400;
	public static final int		MAX_CHARS_IN_INFOVIEW_PER_LINE	=	30;

	/**
	 * Preference keys; Model reads FIRST_RUN and SKIN_UNZIPPED as booleans and
	 * CACHE_LAST_TIMESTAMP as an int, so those entries must be stored with the same types.
	 */
	public static final String	APP_USER_DEFAULTS				=	"userdefaults";
	public static final String	DEVICE_ID						=	"deviceid";
	public static final String	FIRST_RUN						=	"firstrun";
	public static final String	SKIN_UNZIPPED					=	"skinunzipped";
	public static final String	PROMO_SHOWN						=	"promoshown";
	public static final String	CACHE_LAST_TIMESTAMP			=	"cachelasttimestamp";

	/**
	 * Outcome strings for a parse that worked, a parse that failed, and a request made without a
	 * network.
	 */
	public static final String	PARSE_SUCCESS					=	"parse_success";
	public static final String	PARSE_ERROR						=	"parse_error";
	public static final String	NO_CONNECTION					=	"no_connection";

	public static final String	TAG_APPLICATION					=	"Mivevex";
	public static final String	TAG_CACHE						=	"_cache";
	public static final String	TAG_CREATE						=	"_create";
	public static final String	TAG_ERROR						=	"Mivevex_error";
	public static final String	TAG_ETAG						=	"_etag";
	public static final String	TAG_LOG							=	"_log";
	public static final String	TAG_PARSE						=	"_parse";
	public static final String	TAG_REQUEST						=	"_request";
	public static final String	TAG_REQUEST_DETAIL				=	"_request_detail";
	public static final String	TAG_REQUEST_HEADER				=	"_request_header";
	public static final String	TAG_SKIN						=	"Mivevex_skin";
}
