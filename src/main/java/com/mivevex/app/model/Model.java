/*
 * Holds the app's shared state in one lazily created instance, with screen facts such as tablet,
 * density and column width kept in static fields beside it. Parsed replies are cached by request
 * hash, and raw replies by link, each in a synchronized map; the paging and filter fields are
 * plain fields. The preference readers need userDefaults to be set first, or they throw a
 * NullPointerException.
 */
package com.mivevex.app.model;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.mivevex.app.core.parser.IATParser;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.model.vo.ATToolbarVO;
import com.mivevex.app.model.voFilter.ATListFilterVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's shared state: the parsed replies by request hash, the preferences, and the state of
 * the lists and their filters.
 */
public class Model {

	public static Boolean								isTablet			=	false;
	/**
	 * Starts at the platform default density of 160, which currentDensity maps to mdpi.
	 */
	public static int									density				=	DisplayMetrics.DENSITY_DEFAULT;
	public static int									columnWidth			=	0;
	public static boolean								hasSkinError		=	false;
	public static String								lastProductId		=	"";

	private static Model								instance;

	public Map<String, IATParser>						parserCache			=	Collections.synchronizedMap(new HashMap<String, IATParser>());
	private Map<String, String>							requestCache		=	Collections.synchronizedMap(new HashMap<String, String>());
	public SharedPreferences							userDefaults;
	public SharedPreferences							appSettings;
	public String										tempSkinURL			=	"";
	public boolean										hasShownPromo		=	false;
	public ArrayList<ATToolbarVO>						toolbar				=	new ArrayList<ATToolbarVO>();

	public ArrayList<ATListFilterVO>					productFilters		=	new ArrayList<ATListFilterVO>();
	public ArrayList<ATListFilterVO>					designerFilters		=	new ArrayList<ATListFilterVO>();
	public ArrayList<ATListFilterVO>					manufacturerFilters	=	new ArrayList<ATListFilterVO>();
	/**
	 * Each selected group and item starts at -1, a value that no list position has.
	 */
	public int											productGroupFilter	=	-1;
	public int											productItemFilter	=	-1;
	public int											designerGroupFilter	=	-1;
	public int											designerItemFilter	=	-1;
	public int											manufacturerGroupFilter	=	-1;
	public int											manufacturerItemFilter	=	-1;
	public boolean										productIsFiltering;
	public boolean										designerIsFiltering;
	public boolean										manufacturerIsFiltering;

	public boolean										productIsLoadingMore;
	public boolean										forceLoadingAfterAppendingMoreProducts;
	public boolean										showMoreProductsCell;
	public int											currentPage			=	1;
	public int											totalProducts		=	0;
	public int											scrollIndex			=	0;
	public int											prerenderImages		=	12;

	/**
	 * Created on the first call; synchronized so that two threads cannot each build an instance.
	 */
	public static synchronized Model getInstance() {
		if (instance == null) {
			instance = new Model();
		}
		return instance;
	}

	/** The device's two-letter language. */
	public String getPreferedLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** The skin's image folder for the screen density. */
	public String currentDensity() {
		// Each bound is inclusive: 120 gives ldpi, 160 gives mdpi, 240 gives hdpi, and anything
		// above 240, such as 320, falls through to xhdpi.
		if (density <= DisplayMetrics.DENSITY_LOW) {
			return "ldpi";
		} else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
			return "mdpi";
		} else if (density <= DisplayMetrics.DENSITY_HIGH) {
			return "hdpi";
		}
		return "xhdpi";
	}

	public int getCacheTimestamp() {
		return userDefaults.getInt(ATAppSettings.CACHE_LAST_TIMESTAMP, 0);
	}

	public boolean isSkinUnzipped() {
		return userDefaults.getBoolean(ATAppSettings.SKIN_UNZIPPED, false);
	}

	/** True until it has been asked once. */
	public boolean isFirstRun() {
		// Defaults to true while the key is missing, then commit stores false at once, so the
		// second call and every later one return false.
		boolean firstRun = userDefaults.getBoolean(ATAppSettings.FIRST_RUN, true);
		userDefaults.edit().putBoolean(ATAppSettings.FIRST_RUN, false).commit();
		return firstRun;
	}

	/**
	 * Always true; nothing in this class can turn caching off.
	 */
	public boolean getUseCache() {
		return true;
	}

	/** This build is a dealer's app, not the generic one. */
	public boolean isMivevexApp() {
		return false;
	}

	public void cacheParser(String hash, IATParser parser) {
		parserCache.put(hash, parser);
	}

	/**
	 * Replaces any reply stored earlier for the same link.
	 */
	public void cacheRequest(String link, String json) {
		requestCache.put(link, json);
	}
}
