/*
 * Lists the template names the app uses as string constants and sorts some of them into modes.
 * Names are compared with equals, so case matters and "getrequestprice" matches nothing.
 * isRequestTemplate checks a fixed array of six request forms, and launchSingleMode adds the
 * scanner to that set. Both return false for null, because each call is made on a known constant
 * rather than on the argument.
 */
package com.mivevex.app.core.statics;

/**
 * Template names. A request's parser is found by name: "Parser" + the template with its first
 * letter in upper case, so getCatalog is parsed by ParserGetCatalog.
 */
public class Template {
	public static final String	GET_CATALOG				=	"getCatalog";
	public static final String	GET_RELOAD				=	"getReload";
	public static final String	GENERATE_PDF			=	"generate_pdf";
	public static final String	GET_BRANCH				=	"getBranch";
	public static final String	GET_COUNTRY				=	"getCountry";
	public static final String	GET_STATE				=	"getState";
	public static final String	GET_SEARCH				=	"getSearch";
	public static final String	GET_MAGAZINE_LIST		=	"getMagazineList";
	public static final String	GET_VIDEO_LIST			=	"getVideoList";
	public static final String	GET_NEWSVIEWER_HTML		=	"getNewsViewerHtml";
	public static final String	GET_NEWS_FEED			=	"getNewsFeed";
	public static final String	GET_NEWS_FEED_DETAIL	=	"getNewsFeedDetail";
	public static final String	GET_MORE				=	"getMore";
	public static final String	GET_GROUP_LIST			=	"getGroupList";
	public static final String	GET_PRODUCT_LIST		=	"getProductList";
	public static final String	GET_FAMILY_LIST			=	"getFamilyList";
	public static final String	GET_COLLECTION_LIST		=	"getCollectionList";
	public static final String	GET_PROJECT_LIST		=	"getProjectList";
	public static final String	GET_MANUFACTURER_LIST	=	"getManufacturerList";
	public static final String	GET_TOPPARTNER_LIST		=	"getToppartnerList";
	public static final String	GET_DESIGNER_LIST		=	"getDesignerList";
	public static final String	GET_ABOUT				=	"getAbout";
	public static final String	GET_FAMILY				=	"getFamily";
	public static final String	GET_PRODUCT				=	"getProduct";
	public static final String	GET_PROJECT				=	"getProject";
	public static final String	GET_PROFILE				=	"getProfile";
	public static final String	GET_RETAILER_LIST		=	"getRetailerList";
	public static final String	GET_OFFLINE_LIST		=	"getOfflineList";
	public static final String	GET_OFFLINE_FILE		=	"getOfflineFile";
	public static final String	GET_REQUEST_CATALOGUE	=	"getRequestCatalogue";
	public static final String	GET_REQUEST_PRICE		=	"getRequestPrice";
	public static final String	GET_REQUEST_PRODUCT		=	"getRequestProduct";
	public static final String	GET_REQUEST_CONTACT		=	"getRequestContact";
	public static final String	GET_REQUEST_LINK		=	"getRequestLink";
	public static final String	GET_REQUEST_DEALER		=	"getRequestDealer";
	/**
	 * Named like a request form but left out of REQUEST_TEMPLATES, so isRequestTemplate and
	 * launchSingleMode both return false for it.
	 */
	public static final String	GET_REQUEST_LIST		=	"getRequestList";
	public static final String	GET_FAVORITE_TOOLLIST	=	"getFavoriteToolList";
	public static final String	GET_FAVORITES			=	"getFavorites";
	public static final String	GET_LINK_HOMEPAGE		=	"getLinkHomepage";
	public static final String	GET_LINK_PRICE			=	"getLinkPrice";
	public static final String	GET_HOME				=	"getHome";
	public static final String	GET_WEBVIEW				=	"getWebview";
	public static final String	GET_SCANNER				=	"getScanner";
	public static final String	GET_READER				=	"getReader";
	public static final String	GET_PDF					=	"getPdf";
	public static final String	GET_SHARE				=	"getShare";
	public static final String	CLEAR_OFFLINE_FILES		=	"clearOfflineFiles";
	public static final String	PROMO					=	"promo";
	public static final String	ABC_ID					=	"abcId";
	public static final String	ADD_TO_FAVORITES		=	"addToFavorites";
	public static final String	SHOW_FAVORITES			=	"showFavorites";
	public static final String	DOWNLOAD_FAVORITES		=	"downloadFavorites";
	public static final String	SHARE_FAVORITES			=	"shareFavorites";

	/**
	 * The fixed set that isRequestTemplate checks; a new request form runs in single mode only
	 * once it is added here.
	 */
	private static final String[] REQUEST_TEMPLATES = {
		GET_REQUEST_CATALOGUE, GET_REQUEST_PRICE, GET_REQUEST_PRODUCT,
		GET_REQUEST_CONTACT, GET_REQUEST_LINK, GET_REQUEST_DEALER
	};

	/** True for the six request forms. */
	public static boolean isRequestTemplate(String template) {
		// A linear scan over six entries; calling equals on t rather than on the argument keeps a
		// null template from throwing, so null just fails every comparison.
		for (String t : REQUEST_TEMPLATES) {
			if (t.equals(template)) {
				return true;
			}
		}
		return false;
	}

	/** Forms and the scanner run as screens of their own instead of inside a tab. */
	public static boolean launchSingleMode(String template) {
		// Example: getRequestPrice is true through the array, getScanner through the second test,
		// and getCatalog is false, so it opens inside a tab.
		return isRequestTemplate(template) || GET_SCANNER.equals(template);
	}
}
