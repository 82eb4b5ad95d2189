/*
 * Loads a dealer-specific skin and turns it into colors, fonts, text styles and image files for
 * the app's views. parseSkin reads skin_<dealer id>/skin.xml under fileDir through the inner SAX
 * handler into a flat key-to-text map, and the color, flag and promo getters read from that map.
 * Image methods build paths of the form fileDir/skin_<dealer id>/<folder>/<density>/<name> and
 * pass the file to a shared SmartImageLoader, which delivers the bitmap through the completion
 * handler. fileDir must be set and parseSkin called before the map-based getters are used; until
 * then getColorByKey returns its fallback and getTimestamp returns 0.
 */
package com.mivevex.app.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.model.Model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A single instance is reached through getInstance. The string constants serve as XML element
 * names, folder names inside the skin directory, and image file names.
 */
public class Skin
{		
	/**
	 * Folder names under skin_<dealer id>. getBackgroundImage uses TABLEVIEW and getPromoImage
	 * uses PROMO; the others are values a caller can pass as the folder argument.
	 */
	public static String ABOUT = "about"; 
	public static String CLAIM = "claim"; 
	public static String CONTROLS = "controls";
	public static String GENERAL = "general";
	public static String ICONS = "icons";
	public static String TABBAR = "tabbar";
	public static String NAVIGATIONBAR = "navigationbar";
	public static String TABLEVIEW = "tableview";
	public static String PROMO = "fuck";
	
	public static String HOME_IMAGE = "home_" + (Model.isTablet.booleanValue() ? "pad_" : "phone_") + Model.getInstance().getPreferedLanguage() + "@2x.png";
	public static String CLAIM_IMAGE = "claim_" + (Model.isTablet.booleanValue() ? "tablet_" : "phone_") + Model.getInstance().getPreferedLanguage() +".png";
	/**
	 * Image file names, looked up inside a folder and density directory of the skin.
	 */
	public static String ACCESSORY = "accessory.png";
	public static String ACCESSORY_COLOR = "accessory_color";
	public static String FOOTER = "footer.png";
	public static String NEW_FLAG = "newFlag.png";
	public static String SEARCH = "search.png";
	public static String FILTER = "filter.png";
	public static String HOME = "home.png";
	public static String CLOSE = "close.png";
 	public static String PROMOIMAGE = "promo.png";
	public static String BACKGROUND = "background.png";
	public static String SHARE = "share.png";
	
	/**
	 * Element names in skin.xml, used as keys into mapping. Color values are hex digits, and each
	 * *_ALPHA key holds a fraction from 0 to 1 that getColorByKey combines with its color.
	 */
	public static String TIMESTAMP = "timestamp";
	public static String TEXT_COLOR = "textcolor";
	public static String ERROR_COLOR = "errorcolor";
	public static String COLOR_1 = "color1";
	public static String COLOR_2 = "color2";
	public static String COLOR_2_ALPHA = "color2alpha";
	public static String COLOR_3 = "color3";	
	public static String COLOR_4 = "color4";
	public static String COLOR_4_ALPHA = "color4alpha";
	public static String COLOR_5 = "color5";

	public static String CELL_SELECTION_COLOR = "cellselectioncolor";
	public static String CELL_SELECTION_COLOR_ALPHA = "cellselectioncoloralpha";
	public static String LINE_COLOR = "linecolor";
	public static String TABLEVIEW_SECTION_HEADER_BACKGROUND_COLOR = "tableviewsectionheaderbackgroundcolor";
	public static String TABLEVIEW_SECTION_HEADER_BACKGROUND_ALPHA = "tableviewsectionheaderbackgroundalpha";
	public static String TABLEVIEW_SECTION_HEADER_TEXT_COLOR = "tableviewsectionheadertextcolor";
	public static String THUMB_FOOTER_TEXT_COLOR = "thumbfootertextcolor";
	public static String THUMB_FOOTER_BACKGROUND_COLOR = "thumbfooterbackground";
	public static String THUMB_FOOTER_BACKGROUND_ALPHA = "thumbfooterbackgroundalpha";
	public static String PROJECT_TITLE_COLOR = "projecttitlecolor";
	public static String PROJECT_BACKGROUND_COLOR = "projectbackgroundcolor";
	public static String PROJECT_BACKGROUND_ALPHA = "projectbackgroundalpha";
	public static String IMAGEVIEW_BACKGROUND_COLOR = "imageviewbackgroundcolor";
	public static String IMAGEVIEW_INFO_TEXT_COLOR = "imageviewinfotextcolor";
	public static String IMAGEVIEW_INFO_BACKGROUND_COLOR = "imageviewinfobackgroundcolor";
	public static String IMAGEVIEW_INFO_BACKGROUND_ALPHA = "imageviewinfobackgroundalpha";
	public static String FAMILY_HEADER_TEXT_COLOR = "familyheadertextcolor";
	public static String FAMILY_HEADER_BACKGROUND_COLOR = "familyheaderbackgroundcolor";
	public static String FAMILY_HEADER_BACKGROUND_ALPHA = "familyheaderbackgroundalpha";
	public static String FORM_BACKGROUND_COLOR = "formbackgroundcolor";
	public static String FORM_BACKGROUND_ALPHA = "formbackgroundalpha";
	public static String LINK_COLOR = "linkcolor";
	public static String SHADOW_ALPHA = "shadowalpha";
	public static String SHADOW_COLOR = "shadowcolor";
	public static String HTML_BACKGROUND_COLOR = "htmlbackgroundcolor";
	public static String HTML_BACKGROUND_ALPHA = "htmlbackgroundalpha";

	
	/**
	 * Promo and claim settings read by getPromotime, getPromoExpiration and getClaimAlignment.
	 */
	public static String PROMO_TIME = "promotime";
	public static String PROMO_EXPIRATION= "promoexpiration";
	public static String CLAIM_ALIGNMENT= "claim_alignment";
	
	public static String TABBAR_DESELECTED_TINT_COLOR = "tabbardeselectedtintcolor";
	public static String TABBAR_DESELECTED_TINT_COLOR_ALPHA = "tabbardeselectedtintcoloralpha";
	public static String TABBAR_TINT_COLOR = "tabbartintcolor";
	public static String TABBAR_TINT_COLOR_ALPHA = "tabbartintcoloralpha";	
	public static String TABBAR_COLOR = "tabbarcolor";
	public static String TABBAR_COLOR_ALPHA = "tabbarcoloralpha";
	
	public static String NAVIGATIONBAR_TINT_COLOR = "navigationbartintcolor";
	public static String NAVIGATIONBAR_TINT_COLOR_ALPHA = "navigationbartintcoloralpha";	
	public static String NAVIGATIONBAR_COLOR = "navigationbarcolor";
	public static String NAVIGATIONBAR_COLOR_ALPHA = "navigationbarcoloralpha";
			
	public static String TOOLBAR_COLOR = "toolbarcolor";
	public static String TOOLBAR_COLOR_ALPHA = "toolbarcoloralpha";
	public static String TOOLBAR_TINT_COLOR = "toolbartintcolor";
	public static String TOOLBAR_TINT_COLOR_ALPHA = "toolbartintcoloralpha";
	
	private static Skin instance = null;
	private Model model = Model.getInstance();
	/**
	 * Root directory that holds the skin_<dealer id> folder. Every path below starts with it, so
	 * it must be set before parsing or loading images.
	 */
	public File fileDir = null;
	/**
	 * Flat element-name-to-text map built by parseSkin. It stays null until the first parse, and
	 * each later parse replaces it whole.
	 */
	public HashMap<String, String> mapping = null;
	/**
	 * Shared across the class. Most image methods create it on first use from the context they are
	 * given.
	 */
	public static SmartImageLoader _imageLoader;
	private Controller controller = Controller.getInstance();

	/**
	 * Returns 0 before any skin has been parsed; otherwise it parses the timestamp element as a
	 * decimal int.
	 */
	public int getTimestamp() {
		return this.mapping == null ? 0 : Integer
				.parseInt(this.mapping.get(TIMESTAMP));
	}

	public void clearCache() {
		if (Skin._imageLoader != null) {
			Skin._imageLoader.clearMemoryCache();
		}
	}

	/**
	 * Drops the dot and pads a single digit with a zero, then multiplies by 100. So "1.5" becomes
	 * "15" and 1500, "2" becomes "20" and 2000, and "1.25" becomes "125" and 12500.
	 */
	public int getPromotime() {
		String p = mapping.get(PROMO_TIME).replace(".", "");
		if (p.length() == 1)
			p = p + "0";
		int pt = Integer.parseInt(p) * 100;
		return pt;
	}

	public String getClaimAlignment() {

		return mapping.get(CLAIM_ALIGNMENT);
	}

	/**
	 * hasPromo compares this value with the current time in seconds and treats 0 as no expiry.
	 */
	public int getPromoExpiration() {
		return Integer.parseInt(mapping.get(PROMO_EXPIRATION));
	}

	/**
	 * Returns true only when a promo time is set, the promo has not expired, and at least one day
	 * has passed since the controller's last recorded promo. Any exception, such as a missing or
	 * non-numeric key, makes the result false.
	 */
	public boolean hasPromo() {
		boolean showPromo = false;
		try {
			// Seconds since the epoch, the same unit as the last promo time and the expiration.
			long time = Calendar.getInstance().getTimeInMillis() / 1000;
			int last = this.controller.lastPromoTime();
			Boolean oneDayPromo = true;

			// A last time of 0 means no promo has been recorded, so the one-day wait does not
			// apply.
			if (last != 0) {
				long elapsed = time - last;

				if (elapsed < ATAppSettings.CACHE_POLICY_ONE_DAY)
					oneDayPromo = false;

			}
			long expiration = getPromoExpiration();

			if (((expiration > time) || expiration == 0) && (getPromotime() > 0)
					&& oneDayPromo)
				showPromo = true;
		} catch (Exception exc) {

		}

		return showPromo;
	}

	/**
	 * True only for the exact text "1". Any other value, including "true", gives false.
	 */
	public Boolean getBoolValue(String key){
		return mapping.get(key).equals("1");
	}
	public String getStringValue(String key){
		return mapping.get(key);
	}
	/**
	 * Parses skin.xml from the dealer's skin folder. A parse error is printed, and whatever the
	 * handler collected up to that point becomes the new mapping.
	 */
	public void parseSkin()
    {
        SkinHandler skinHandler = null;
        try
        {
        	SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            URL sourceUrl = new URL("file:///" + fileDir + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/skin.xml");
            skinHandler = new SkinHandler();
            xr.setContentHandler(skinHandler);
            xr.parse(new InputSource(sourceUrl.openStream()));
        } 
        catch (Exception e)
        {
            System.out
                    .println("XML Pasing Excpetion = " + e);
        }
        
        // Replaces the whole map, so keys from an earlier skin do not survive a reparse.
        this.mapping = skinHandler.getValues();
            
    }
	
	//get the Color by Hex String and corresponding alphakey Key
	public int getColorByKey(String colorKey){
		return getColorByKey(colorKey, null);
	}
	/**
	 * Returns opaque green 0xFF00FF00 when no skin is parsed or the color key is absent. Otherwise
	 * the hex digits are combined with the alpha value when one exists, or parsed alone.
	 */
	public int getColorByKey(String colorKey, String alphaKey){
		int i = 0xFF00FF00;
		if (this.mapping != null){
			String color = this.mapping.get(colorKey);
			if (color != null) {
				// Prepending "0x" and then cutting two characters strips a leading "0x" and leaves
				// a bare value unchanged. For example, "0xFF8800" and "FF8800" both become
				// "FF8800".
				if (!color.contains("0x"))
					color = "0x"+color;
				color = color.substring(2, color.length());
				String alpha = null;
				if (alphaKey != null)
					alpha = this.mapping.get(alphaKey);
				// Without an alpha key or value, getColor parses the digits and returns 0, which
				// is fully transparent, if they are not a valid color.
				if (alpha == null)
					i = this.getColor(color);
				else {
					// When a toolbar alpha value is present in the skin, it is replaced by 0.6.
					if (alphaKey.equals("toolbarcoloralpha"))
						alpha = "0.6";

					if (color != null) {
						float alphaFloat = Float.parseFloat(alpha);
						i = hexStringToUiColor(color, alphaFloat);
					}
				}
			
			}
		}
		return i;
		
	}
	/**
	 * Six hex digits get the given alpha as their top byte. Eight digits are used as they are, and
	 * any other length gives opaque black. "#" and "0x" are removed first.
	 */
	public int hexStringToUiColor(String color, float alpha) {
		int intAlpha = 255;
		
		// An alpha outside 0 to 1 keeps 255. For example, 0.5 becomes round(127.5) = 128, or 0x80,
		// so "FF0000" turns into 0x80FF0000.
		if (alpha >= 0 && alpha <= 1 )
			intAlpha = Math.round(255 * Math.max(Math.min(alpha, 1.0f), 0));
		
		if (color == null)
			return 0xff000000;
		
		String s = color.replace("#", "").toUpperCase().replace("0x", "").toUpperCase();
		// Parsed as a long, so that eight digits with an alpha of 80 or more fit.
		int i = (int) Long.parseLong(s, 16);
		if (s.length() == 6){
			i = (intAlpha << 24) | i;
			Integer.toHexString(i).toUpperCase();
		}
		else if (s.length() != 8)
			i = 0xff000000;
		return i;
	}

	
	
    /**
     * Builds "#AARRGGBB" from a 0–255 alpha and six color digits. For example, alpha 128 with
     * "ff0000" gives "#80FF0000". Alpha values above 255 produce three digits, so parsing fails
     * and the method returns 0.
     */
    public int getAlphaColor(String color, short alpha) {
        int c = 0;
        String hex = Integer.toHexString(alpha);   
        
        if(hex.length() == 1)
        	hex = "0" + hex;
        
        hex = "#" + hex + color.toUpperCase();
        controller.debug(ATAppSettings.TAG_CREATE , String.format("alpha ----> %s", hex));
        try
        { 
            c = Color.parseColor(hex);
        }
        catch(Exception e)
        {
        	controller.debug(ATAppSettings.TAG_ERROR,"colorparsing: " + e.toString());
        }
        return c;
    }
	
	/**
	 * Expects six or eight hex digits without "#". A parse failure is logged and gives 0, which is
	 * transparent.
	 */
	public  int getColor(String color) { 
		int c = 0;
		try { 
			c = Color.parseColor("#"+color); 
		} catch (Exception e) {
			controller.debug(ATAppSettings.TAG_ERROR, "colorparsing: " + e.toString());
		}
		return c;
	}
	
	/**
	 * Uses the fixed xhdpi folder rather than the device density. If no image exists for this
	 * device type and language, it falls back to the English phone image.
	 */
	public void getHomeImage(Context context,SmartImageLoaderHandler completionHandler) {
		if (_imageLoader == null)
			Skin._imageLoader = SmartImageLoader.getSharedInstance(context);
		String filePath = this.fileDir +"/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/home/xhdpi/"+HOME_IMAGE;
		File f = new File(filePath);
		
		if (!f.exists() )
			filePath = this.fileDir +"/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/home/xhdpi/home_phone_en@2x.png";
		File file = new File(filePath);
		_imageLoader.getImageBitmap(file,
			completionHandler);
	}
	

	/**
	 * Resolves the icon file from the template name, so a template without a mapping ends the path
	 * in "null".
	 */
	public void getDensityBitmapForTabbar(String template, String folder,String colorKey, String alphaKey,Context context,SmartImageLoaderHandler completionHandler) {
		if (_imageLoader == null)
			Skin._imageLoader = SmartImageLoader.getSharedInstance(context);
		
		String filePath = this.fileDir +"/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + folder + "/" + this.model.currentDensity() + "/" + this.getTabIconNameForTemplate(template);	
		File file = new File(filePath);
		_imageLoader.getImageBitmap(file,
				completionHandler);
		
	}
	
	
	/**
	 * Loads a named image from a folder for the current density. The claim image is the only name
	 * that is checked for existence first.
	 */
	public void getDensityBitmap(String name,String folder, Context context,SmartImageLoaderHandler completionHandler) {
		if(_imageLoader == null)
			Skin._imageLoader = SmartImageLoader.getSharedInstance(context);
		
		// fall back to the English claim if there is no claim for the current language
		if(name.equals(CLAIM_IMAGE))
		{
			String tempFilePath = this.fileDir + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + folder + "/" + this.model.currentDensity() + "/" + name;	
			File file = new File(tempFilePath);
			Boolean fExists = file.exists();
			if(!fExists)
			{
				// Cuts the last six characters, the language code and ".png", which assumes a
				// two-letter code. For example, claim_phone_de.png becomes claim_phone_en.png.
				name = name.substring(0, name.length()-6);
				name = name + "en.png";
			}
		}
		
		String filePath = this.fileDir + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + folder + "/" + this.model.currentDensity() + "/" + name;	
		File file = new File(filePath);
		_imageLoader.getImageBitmap(file,null, true,completionHandler);
	}
	
	/**
	 * Unlike the other loaders, this one does not create the image loader, so one of them must
	 * have run first.
	 */
	public void getDensityBitmapRotated(String name,String folder, Context context,SmartImageLoaderHandler completionHandler) {
  	String filePath = this.fileDir + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + folder + "/" + this.model.currentDensity() + "/" + name;	
  	File file = new File(filePath);
  	
	_imageLoader.getImageBitmap(file, null, true,completionHandler);
	}
	
	/**
	 * Scales the background so its longer display side is covered, crops it to the screen, and
	 * caches the crop per orientation. Later calls in the same orientation reuse the cached crop
	 * and leave the passed bitmap untouched.
	 */
	@SuppressWarnings("deprecation")
	public BitmapDrawable resizeBitmap(Bitmap bitmap){
		Display display = ((WindowManager) controller.applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int dh = display.getHeight();
		Boolean isLandscape = false;
		// dh becomes the longer side of the display, whatever the orientation.
		if (display.getHeight() < display.getWidth())
		{
			dh = display.getWidth();
			isLandscape = true;
		}
		String key = "background_image_portrait";
		if(isLandscape) key = "background_image_landscape";
		
		Bitmap cacheBitmap = _imageLoader.getBitmapFromMemCache(key); 
		BitmapDrawable bmp;
		if (cacheBitmap == null) {
			Log.v("BitmapHeap", "created --> " +key);
			int h = 0;
			int w = 0;
			if(bitmap != null)
			{
				h = bitmap.getHeight();
				w = bitmap.getWidth();
			}
			Bitmap cropped = null;
			// Portrait scales by height. For example, a 1080×1920 display and a 1000×1500 bitmap
			// give factor 1.28, a 1280×1920 scaled image and a 1080×1920 crop. Landscape scales by
			// width instead: a 1920×1080 display gives factor 1.92 and 1920×2880.
			float factor = ((float)dh/(float)h) ;
			try {
				if(isLandscape)
					factor = ((float)dh/(float)w) ;
				h = (int) (h * factor);
				w = (int) (w * factor);
				try {
				bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
				}
				catch(java.lang.OutOfMemoryError e)
				{
					// After an out-of-memory error, the memory cache is cleared and the step is
					// tried once more. A second failure is only printed.
					_imageLoader.clearMemoryCache();
					//try again
					try{
					bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
					}
					catch(java.lang.OutOfMemoryError ex){
						ex.printStackTrace();
						}
					
				}
				// The landscape crop is a w×w square from the top-left corner, 1920×1920 in the
				// example above.
				if (isLandscape){
					try{
					cropped = Bitmap.createBitmap(bitmap,0,0,w,w);
					_imageLoader.addBitmapToMemoryCache(key,cropped);
					}
					catch(java.lang.OutOfMemoryError e)
					{
						_imageLoader.clearMemoryCache();
						//try again
						try{
						cropped = Bitmap.createBitmap(bitmap,0,0,w,w);
						_imageLoader.addBitmapToMemoryCache(key,cropped);	
						}
						catch(java.lang.OutOfMemoryError ex){
							ex.printStackTrace();
							}
					}
				}
				else{
					try{
					// The portrait crop keeps the full scaled height and the display width.
					cropped = Bitmap.createBitmap(bitmap,0,0,display.getWidth(),h);
					_imageLoader.addBitmapToMemoryCache(key,cropped);
					}
					catch(java.lang.OutOfMemoryError e)
					{
						_imageLoader.clearMemoryCache();
						try{
						cropped = Bitmap.createBitmap(bitmap,0,0,display.getWidth(),h);
						_imageLoader.addBitmapToMemoryCache(key,cropped);
						}
						catch(java.lang.OutOfMemoryError ex){
							_imageLoader.clearMemoryCache();
							ex.printStackTrace();}
					}
				}
				
			}
	         
			catch (Exception e)
	            {
					// Any exception during scaling or cropping makes the result null. The finally
					// block below still runs.
					return null;
	            }
			finally
			{
				// The source or scaled bitmap is recycled here. Only the cropped copy, which is
				// kept in the cache, survives, so the bitmap passed in must not be used after this
				// call. Where the crop is that same bitmap, it is kept.
				if(bitmap != null && bitmap != cropped)
					bitmap.recycle();
			}
			bmp = new BitmapDrawable(cropped);
			bmp.setGravity(Gravity.TOP|Gravity.LEFT);
			bmp.setTargetDensity(Model.density);
		}
		else{
			// The drawable wraps the same cached bitmap, so that bitmap must stay unrecycled while
			// it is cached.
			Log.v("BitmapHeap", "reused   --> " +key);
			bmp =  new BitmapDrawable(cacheBitmap);
			bmp.setGravity(Gravity.TOP|Gravity.LEFT);
			bmp.setTargetDensity(Model.density);
		}
		return bmp;
	}
	
	/**
	 * Loads background.png from the TABLEVIEW folder for the current density.
	 */
	public void getBackgroundImage(Context context,SmartImageLoaderHandler completionHandler) {
		if (_imageLoader == null)
			Skin._imageLoader = SmartImageLoader.getSharedInstance(context);
		String filePath = this.fileDir + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + TABLEVIEW + "/" + this.model.currentDensity() + "/" + BACKGROUND;	
			File file = new File(filePath);
			_imageLoader.getImageBitmap(file,null,true,completionHandler);
	}
	/**
	 * Loads promo.png from the PROMO folder for the current density.
	 */
	public void getPromoImage(Context context,SmartImageLoaderHandler completionHandler){
		String filePath = this.fileDir + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + PROMO + "/" + this.model.currentDensity() + "/" + PROMOIMAGE;
		File file = new File(filePath);
		if (_imageLoader == null)
			Skin._imageLoader = SmartImageLoader.getSharedInstance(context);
		_imageLoader.getImageBitmap(file,null,true,completionHandler);
	}
	/**
	 * Creates a new Typeface from the app assets on every call, and each style method below calls
	 * it.
	 */
	public Typeface getFont() {
		Typeface face = Typeface.createFromAsset(
				controller.applicationContext.getAssets(), ATAppSettings.MIVEVEX_SETTING_DEFAULT_FONT);
		
	return face;}
	/**
	 * The three text styles differ only in size: 18 for list text and titles, 16 for body text.
	 * All use the skin text color.
	 */
	public void styleListText(TextView text){
		text.setTextColor(getColorByKey(Skin.TEXT_COLOR));
		text.setTextSize(18);
		text.setTypeface(this.getFont());
	}
	public void styleText(TextView text){
		text.setTextColor(getColorByKey(Skin.TEXT_COLOR));
		text.setTextSize(16);
		text.setTypeface(this.getFont());
	}
	public void styleTitle(TextView text){
		text.setTextColor(getColorByKey(Skin.TEXT_COLOR));
		text.setTextSize(18);
		text.setTypeface(this.getFont());
	}
	
	/**
	 * Bar and title colors use their alpha keys. The title is 20 on tablets and 18 on phones.
	 */
	public void styleTitleBar(RelativeLayout titlebar,TextView title){
		
		titlebar.setBackgroundColor(getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
		title.setTextColor(getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR, Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA));
		title.setTypeface(this.getFont());
		if(Model.isTablet)
			title.setTextSize(20);
		else
			title.setTextSize(18);  
	}
	public void styleProductThumbFooter(TextView text){
		text.setTextColor(getColorByKey(Skin.THUMB_FOOTER_TEXT_COLOR));
		text.setTypeface(this.getFont());
		text.setTextSize(16);
		text.setBackgroundColor(getColorByKey(Skin.THUMB_FOOTER_BACKGROUND_COLOR,Skin.THUMB_FOOTER_BACKGROUND_ALPHA));
	}
	public void styleProjectThumbFooter(TextView text){
		text.setTextColor(getColorByKey(Skin.PROJECT_TITLE_COLOR));
		text.setTypeface(this.getFont());
		text.setTextSize(16);
		text.setBackgroundColor(getColorByKey(Skin.PROJECT_BACKGROUND_COLOR,Skin.PROJECT_BACKGROUND_ALPHA));
		
		
	}
	/**
	 * Reads home/config.json from the skin folder. It returns null when the file cannot be read or
	 * its text is not valid JSON.
	 */
	public JSONObject getHomeConfiguration()
	{
		File f = new File(fileDir + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID +"/home/", "config.json");
		String text="";
		BufferedReader br;

		try
		{
			
		br = new BufferedReader(new FileReader(f));
		String line;
	
		while ((line = br.readLine()) != null) {
		    // Lines are joined without their line breaks, which JSON parsing does not need.
		    text += line;
		    
		}
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return null;
		}
		JSONObject object = null;
		try {
			object = new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return object;
	}
	/**
	 * Resolves the file name through the template name, like the tab bar loader, but loads with
	 * the same extra arguments as the density loaders.
	 */
	public void getBitmapForToolbar(String template,String folder, Context context,SmartImageLoaderHandler completionHandler) {
		if (_imageLoader == null)
			Skin._imageLoader = SmartImageLoader.getSharedInstance(context);

		String filePath = this.fileDir + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + folder + "/" + this.model.currentDensity() + "/" + this.getTabIconNameForTemplate(template);
		File file = new File(filePath);
		_imageLoader.getImageBitmap(file,null,true,completionHandler);

	}
	/**
	 * Resolves the file the same way as getDensityBitmap, including the English fallback for the
	 * claim image.
	 */
	public void getColorizedBitmap(String name,String folder, Context context,SmartImageLoaderHandler completionHandler)
    {
		if(_imageLoader == null)
            Skin._imageLoader = SmartImageLoader.getSharedInstance(context);

        // fall back to the English claim if there is no claim for the current language
        if(name.equals(CLAIM_IMAGE))
        {
            String tempFilePath = this.fileDir + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + folder + "/" + this.model.currentDensity() + "/" + name;
            File file = new File(tempFilePath);
            Boolean fExists = file.exists();
            if(!fExists)
            {
                name = name.substring(0, name.length()-6);
                name = name + "en.png";
            }
        }

        String filePath = this.fileDir + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/" + folder + "/" + this.model.currentDensity() + "/" + name;
        File file = new File(filePath);
       
        _imageLoader.getImageBitmap(file,null, true,completionHandler);

    }
	/**
	 * Builds the table on each call. A template with no entry returns null.
	 */
	public String getTabIconNameForTemplate(String template)
	{
		final HashMap<String,String> mappings = new HashMap<String, String>();
		mappings.put(Template.GET_CATALOG,"catalogue.png");
		mappings.put(Template.GET_SEARCH,"search.png");
		mappings.put(Template.GET_MAGAZINE_LIST,"magazine.png");
		mappings.put(Template.GET_VIDEO_LIST,"video.png");
		mappings.put(Template.GET_NEWSVIEWER_HTML,"news.png");
		mappings.put(Template.GET_NEWS_FEED,"news.png");
		mappings.put(Template.GET_NEWS_FEED_DETAIL,"news.png");
		mappings.put(Template.GET_MORE,"more.png");
		mappings.put(Template.GET_GROUP_LIST,"grouplist.png");
		mappings.put(Template.GET_PRODUCT_LIST,"productlist.png");
		mappings.put(Template.GET_PROJECT_LIST,"projectlist.png");
		mappings.put(Template.GET_FAMILY_LIST,"familylist.png");
		mappings.put(Template.GET_MANUFACTURER_LIST,"manufacturerlist.png");
		mappings.put(Template.GET_TOPPARTNER_LIST,"manufacturerlist.png");
		mappings.put(Template.GET_DESIGNER_LIST, "designerlist.png");
		mappings.put(Template.GET_ABOUT, "about.png");

		mappings.put(Template.GET_SCANNER,"reader.png");
		mappings.put(Template.GET_FAMILY,"family.png");
		mappings.put(Template.GET_COLLECTION_LIST,"collectionlist.png");
		mappings.put(Template.GET_PROFILE,"profile.png");
		mappings.put(Template.GET_RETAILER_LIST, "retailerlist.png");
		mappings.put(Template.GET_OFFLINE_LIST,"offlinelist.png");
		mappings.put(Template.GET_FAVORITES, "favorites.png");
		mappings.put(Template.GET_FAVORITE_TOOLLIST, "favorites.png");
		mappings.put(Template.GET_HOME, "home.png");
		mappings.put(Template.GET_REQUEST_LIST, "requestlist.png");
		mappings.put(Template.GET_LINK_HOMEPAGE, "linkhomepage.png");
		mappings.put(Template.GET_LINK_PRICE, "linkpricelist.png");
		// This replaces the earlier entry for the same template, so the retailer list resolves to
		// linkretailerlist.png.
		mappings.put(Template.GET_RETAILER_LIST, "linkretailerlist.png");


		mappings.put(Template.GET_SHARE, "share.png");
		// A literal key for callers that pass "trash" as the template name.
		mappings.put("trash", "trash.png");
		return mappings.get(template);
		
	}

	/* get singleton instance */
	public synchronized static Skin getInstance() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (instance == null)
			instance = new Skin();
		return instance;
	}	

	/* private constructor */
	private Skin() {
	}
	
	/**
	 * Collects a flat skin.xml: the root element starts a new map, and each other element's text
	 * is stored under its local name. A repeated element overwrites the earlier value.
	 */
	private class SkinHandler extends DefaultHandler {

        public HashMap<String, String> values;

        public HashMap<String, String> getValues() {
            return values;
        }
        Boolean currentElement = false;
        String currentValue = null;
        String currentKey = null;

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {

            currentElement = true;
            currentValue = "";
            // The map exists only from the root start tag on, so elements seen before it cannot be
            // stored.
            if (localName.equals("root"))
                values = new HashMap<String, String>();
            else{
            	currentKey = localName;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
        	// Stores the text gathered since the most recent start tag under the most recent
        	// non-root name.
        	values.put(currentKey, currentValue);
            currentElement = false;

        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // The text chunks between a start tag and its end tag are joined, so text the parser
            // splits into several chunks is kept whole.
            if (currentElement) {
                currentValue += new String(ch, start, length);
            }
        }
	}
}
