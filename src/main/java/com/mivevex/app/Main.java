/*
 * Main is the tabbed home screen: it loads the app's skin, asks the server for a catalog and
 * builds one tab per catalog entry, each hosting an ATTabView. onStart runs a one-time setup. If
 * the bundled skin can't be unzipped, it requests a reload and stops early; otherwise it parses
 * the skin and either starts the promo screen or sends the catalog request. _requestHandler takes
 * the parsed catalog from model.parserCache and calls render. _skinHandler records a newer skin
 * URL and offers an update, which is downloaded through skinLoadListener and reported back through
 * skinProgress. State is shared through the Model, Controller and Skin singletons, which other
 * screens also read.
 */
package com.mivevex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetCatalog;
import com.mivevex.app.core.parser.ParserGetReload;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATTabbarVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.promo.ATPromoViewController;
import com.mivevex.app.view.tabbar.ATTabView;
import com.bugsense.trace.BugSenseHandler;
import com.dorvotec.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Main extends TabActivity {

	/**
	 * Set by render; stays null until the first catalog response has been handled.
	 */
	public  TabHost								tabHost;
	/**
	 * Maps each tab's template to the Intent that launches its content, rebuilt on every render so
	 * lookups match the current tabs.
	 */
	public  HashMap<String, Intent> 			intentProvider;
	/**
	 * Tab entries from the last catalog response; an empty list when the parsed result could not
	 * be found.
	 */
	public	ArrayList<ATTabbarVO>	 			dataProvider;
	
	private ProgressDialog						cacheClearProgress;
	/**
	 * Guards the setup block in onStart; it only becomes true after the catalog path has run, so
	 * the promo path and the skin-error return both repeat setup on the next onStart.
	 */
	private Boolean 							isInitialized 	=		false;
	private Model 								model			=		Model.getInstance();
	private Controller 							controller 		= 		Controller.getInstance();
	private Skin 								skin			=		Skin.getInstance();
	private LoadingController					requestLoader;
	/**
	 * Runs when the catalog request finishes; with no data and no error it does nothing, and on a
	 * parse error it only alerts without rendering.
	 */
	private Handler 							_requestHandler 	= 		new Handler() {
		@Override public void handleMessage(Message msg) {
			requestLoader.stop();
			Bundle data = msg.getData();
			String 			error 			= 	null;
			ParserGetCatalog parser			=	null;
			if (data != null) {
				error = data.getString(ATVSRRequest.ERROR);
			}
			if (error != null && error.equals(ATAppSettings.PARSE_ERROR)) {
				controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
			} else if (data != null) {
				String hash = data.getString(ATVSRRequest.RESULT);
				// The result bundle holds only a hash key, so the parsed object must be fetched
				// from the shared parser cache.
				parser = (ParserGetCatalog) model.parserCache.get(hash);
				
				if (parser != null) {
					dataProvider = parser.tabbar;
				} else {
					// The empty list lets render still build the screen, with no tabs, after
					// showing the alert against this activity.
					dataProvider = new ArrayList<ATTabbarVO>();
					controller.makeAlert(
							Translate.__("No Internet Connection!"), 
							"", 
							null,
							Main.this
					);
				}
				render();
			}
		}
	};
	

	/**
	 * Handles the skin reload check; only a non-empty skinURL has any effect.
	 */
	private Handler							_skinHandler 			=		new Handler() {
		@Override public void handleMessage(Message msg) {
			requestLoader.stop();
			Bundle 			data 		= msg.getData();
			String 			error 		= null;
			ParserGetReload parser		=	null;
			if (data != null) {
				error =	data.getString(ATVSRRequest.ERROR);
			}
			if (error != null && error.equals(ATAppSettings.PARSE_ERROR)) {
				controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
			} else if (data != null) {
				String hash		= data.getString(ATVSRRequest.RESULT);
				parser 			= (ParserGetReload) model.parserCache.get(hash);

				if (parser != null && parser.skinURL != null && !parser.skinURL.equals("")) {
					// The URL is kept even when no alert is shown here, so a later onStart finds
					// it at the tempSkinURL check and offers the update then.
					model.tempSkinURL = parser.skinURL;
					// The prompt is shown only once the promo has been shown or the bundled skin
					// failed, so it does not appear over the promo screen.
					if (model.hasShownPromo || Model.hasSkinError == true) {
						controller.makeAlert(
								Translate.__("Update available"), 
								"", 
								skinLoadListener
						);
					}
				}
			}
		}
	};
	private ProgressDialog					skinProgress;
	/**
	 * Set when the user cancels the download dialog; skinProgress then ignores further updates.
	 */
	private Boolean 						skinCancelled		=	false;
	
	/**
	 * Only the positive button acts; it downloads the new skin into the app's files dir and its
	 * private "downloads" dir.
	 */
	DialogInterface.OnClickListener skinLoadListener 	= 		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				controller.downloadSkinFile(getFilesDir(), getDir("downloads",Context.MODE_PRIVATE));
				break;
			}
		}

	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Estimates the screen diagonal in whole inches, using xdpi for both axes. Example: 1280x800
	 * at xdpi 213 gives x=6 and y=3 (3.75 truncated), so sqrt(45)≈6.7 and the device counts as a
	 * tablet; 800x480 at 240 gives 3 and 2, so sqrt(13)≈3.6 and it does not.
	 */
	private boolean isTablet() {
		int tabletThreshold = 6;
	    Display display = getWindowManager().getDefaultDisplay();
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    display.getMetrics(dm);
	    
	    int x = (int)(dm.widthPixels / dm.xdpi);
	    int y = (int)(dm.heightPixels / dm.xdpi);
	    
	    double diagonal = Math.sqrt((x*x) + (y*y));
	    return diagonal >= tabletThreshold;
	}
	
	/**
	 * Refreshes display and preference state on every start, then does the real setup only while
	 * isInitialized is false.
	 */
	protected void onStart() {
		super.onStart();
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Model.isTablet = this.isTablet();
		
		model.userDefaults 	= getSharedPreferences(ATAppSettings.APP_USER_DEFAULTS, 0);
		model.appSettings	= PreferenceManager.getDefaultSharedPreferences(this);
		Model.density		= dm.densityDpi;
		
		if (!isInitialized) {
			// A new loader is made on each pass through setup, including the rerun that
			// skinProgress triggers after a skin error.
			requestLoader	= new LoadingController(this);
			controller.applicationContext = this;
			if (!ATAppSettings.DEBUG_MODE) {
				BugSenseHandler.initAndStartSession(
						this, 
						ATAppSettings.BUG_SENSE_ID
				);
				BugSenseHandler.addCrashExtraData(
						"vsr_client",
						ATAppSettings.MIVEVEX_SETTING_DEALER_ID
				);
			}
			controller.mapControllers();	
			if (model.isSkinUnzipped() == false) {
				// Copies and unzips the bundled skin into the private "downloads" dir when the
				// model reports it isn't unpacked yet.
				Boolean unzipSuccess = controller.copyAndUnzipLocalSkin(getDir("downloads",Context.MODE_PRIVATE));
				if (unzipSuccess == false) {
					// The flag makes _skinHandler prompt at once and makes skinProgress rerun
					// onStart after the download.
					Model.hasSkinError = true;
					// Timestamp 0 asks for a reload regardless of the current skin.
					controller.sendRequest(
							this, 
							Template.GET_RELOAD, 
							"/app/" + Template.GET_RELOAD +"/ts/0/",  
							_skinHandler, 
							requestLoader
					);
					// Setup stops here, leaving isInitialized false, so it resumes once the skin
					// download completes.
					return;
				}
			}
			
			controller.setupUserDefaults();
			controller.logAppInfo();
			skin.fileDir	= getFilesDir();
			// The skin must be parsed before the promo check and before rendering, since both read
			// from it.
			skin.parseSkin();
			checkLang();
			
			// While the promo is shown, the catalog is not requested and isInitialized stays
			// false, so the next onStart after the promo repeats setup.
			if (skin.hasPromo() && !model.hasShownPromo) {
				showPromo();
				
			} else {
				model.hasShownPromo = true;
				
				// Offline with caching disabled: nothing is requested or rendered, and the alert
				// appears only on a first run.
				if (controller.hasNetConnection(getApplicationContext()) == false && model.getUseCache() == false) {
					if (model.isFirstRun()) {
						controller.makeAlert(
								Translate.__("No Internet Connection!"), 
								"", 
								null
						);
					}
				} else {
					controller.sendRequest(
							this, 
							Template.GET_CATALOG,
							"",
							_requestHandler, 
							requestLoader
					);
					
					// hasShownPromo was set just above, so the skin check follows every catalog
					// request.
					if (model.hasShownPromo) {
						// An empty tempSkinURL means no update is known yet, so the server is
						// asked using the current skin's timestamp; otherwise the known update is
						// offered directly.
						if (model.tempSkinURL.equals("")) {
							if (controller.hasNetConnection(getApplicationContext())) {
								controller.sendRequest(
										this, 
										Template.GET_RELOAD, 
										"/app/" + Template.GET_RELOAD +"/ts/" + skin.getTimestamp() + "/",  
										_skinHandler, 
										requestLoader
								);
							}
						} else {
							controller.makeAlert(
									Translate.__("Update available"), 
									"", 
									skinLoadListener
							);
						}
					}
				}
				
				isInitialized = true;
				Utils.init(this);
			}
		}
		
	}
	
	protected void onStop() {
		super.onStop();
		// Asks the VM to collect garbage whenever the activity leaves the foreground.
		System.gc();
	}
	
	protected void onNewIntent(Intent intent) {
		// Selects the tab named in the new intent's extras; a missing TAB_INDEX reads as 0, the
		// first tab.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			int index = extras.getInt(ExtrasKeys.TAB_INDEX);
			tabHost.setCurrentTab(index);
		}
	}
	
	@Override protected void onRestart() {
		super.onRestart();
		// Android calls onResume after onRestart, so checkLang runs twice; the second call finds
		// the stored language equal and does nothing.
		checkLang();
	}
	
	@Override protected void onResume() {
		super.onResume();
		checkLang();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
	/**
	 * Styles every tab: non-current tabs show the deselected icon and tint, the current tab shows
	 * the selected icon and tint, and all tabs get the tab bar background.
	 */
	public void setTabColor(TabHost tabhost) {
		for(int i=0;i<tabhost.getTabWidget().getChildCount();i++) {
			RelativeLayout v	= (RelativeLayout) tabhost.getTabWidget().getChildAt(i);  
			
			if (i != tabhost.getCurrentTab()) {
				if (v != null) {
					// Each view lookup is wrapped in its own try so that one missing child view
					// does not stop the other tabs being styled.
					try {
						((ImageView) v.findViewById(R.id.icon_deselected)).setVisibility(View.VISIBLE);
						((ImageView) v.findViewById(R.id.icon)).setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}		
				}
				if (v != null) {
					try {
						TextView text	= ((TextView) v.findViewById(R.id.title));
						text.setTypeface(skin.getFont());
						text.setTextColor(skin.getColorByKey(Skin.TABBAR_DESELECTED_TINT_COLOR, Skin.TABBAR_DESELECTED_TINT_COLOR_ALPHA));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				if (v != null) {
					try {
						((ImageView) v.findViewById(R.id.icon)).setVisibility(View.VISIBLE);
						((ImageView) v.findViewById(R.id.icon_deselected)).setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}		
				}
				if (v != null) {
					try {
						TextView text	= ((TextView) v.findViewById(R.id.title));
						text.setTypeface(skin.getFont());
						text.setTextColor(skin.getColorByKey(Skin.TABBAR_TINT_COLOR, Skin.TABBAR_TINT_COLOR_ALPHA));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (v != null) {
				v.setBackgroundColor(skin.getColorByKey(Skin.TABBAR_COLOR, Skin.TABBAR_COLOR_ALPHA));
			}
		}	
	}
	
	public void render() {
		// Inflates the layout and rebuilds all tabs from dataProvider, so it can run again after
		// new data arrives.
		setContentView(R.layout.view_main);
		tabHost 			= 	getTabHost();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				setTabColor(tabHost);
			}
		});
		intentProvider		=	new HashMap<String, Intent>();

		for (ATTabbarVO vo : dataProvider) {
			Intent intent	= 	new Intent().setClass(this, ATTabView.class);
			intent.putExtra(ExtrasKeys.LINK, vo.link);
			intent.putExtra(ExtrasKeys.TEMPLATE, vo.template);
			intent.putExtra(ExtrasKeys.IS_TAB, true);
			
			// A repeated template overwrites the earlier map entry, but each entry still gets its
			// own tab.
			intentProvider.put(vo.template, intent);
			TabSpec spec	= tabHost.newTabSpec(vo.template);
			
			final View tabIndicator 							= 	LayoutInflater.from(this).inflate(R.layout.tab_layout, getTabWidget(), false);
			
			final TextView title								= 	(TextView) tabIndicator.findViewById(R.id.title);
			title.setText(vo.name);
			
			final ImageView icon								=	(ImageView) tabIndicator.findViewById(R.id.icon);
			// Icons load asynchronously, so the callback may run after the tab is already shown.
			skin.getDensityBitmapForTabbar(vo.template, Skin.TABBAR, Skin.TABBAR_TINT_COLOR, Skin.TABBAR_TINT_COLOR_ALPHA, this, new SmartImageLoaderHandler() {
				@Override
				public void run() {
					if (bitmap != null) {
				        BitmapDrawable bm = new BitmapDrawable(bitmap);
				        // SRC_ATOP paints the tint only over the bitmap's opaque pixels,
				        // recolouring the icon shape while keeping transparency.
				        bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.TABBAR_TINT_COLOR, Skin.TABBAR_TINT_COLOR_ALPHA), PorterDuff.Mode.SRC_ATOP);
						icon.setBackgroundDrawable(bm);
					}
				}
				
				
			});
			final ImageView iconDeselected = (ImageView) tabIndicator.findViewById(R.id.icon_deselected);
			skin.getDensityBitmapForTabbar(vo.template, Skin.TABBAR, Skin.TABBAR_DESELECTED_TINT_COLOR, Skin.TABBAR_DESELECTED_TINT_COLOR_ALPHA, this, new SmartImageLoaderHandler() {
				@Override
				public void run() {
					if (bitmap != null) {
						BitmapDrawable bm = new BitmapDrawable(bitmap);
						bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.TABBAR_DESELECTED_TINT_COLOR, Skin.TABBAR_DESELECTED_TINT_COLOR_ALPHA), PorterDuff.Mode.SRC_ATOP);
						iconDeselected.setBackgroundDrawable(bm);
					}
				}
				
			});
			
			spec.setIndicator(tabIndicator); 
			spec.setContent(intent);
			tabHost.addTab(spec);
		}
		// Applies the selected and deselected styling once all tabs exist.
		this.setTabColor(tabHost);
	}
	
	public Intent getIntentByTemplate(String template) {
		// Returns null for a template that no current tab uses.
		return intentProvider.get(template);
	}
	
	public void createCacheClearProgress() {
		if (this.cacheClearProgress == null) {
			this.cacheClearProgress = new ProgressDialog(this);
			this.cacheClearProgress.setMessage(Translate.__("clearing_cache"));
			this.cacheClearProgress.setIndeterminate(false);
			this.cacheClearProgress.setMax(100);
			this.cacheClearProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.cacheClearProgress.setCancelable(false);
			
		}
	}
	
	public void destroyCacheClearProgress() {
		if (this.cacheClearProgress != null) {
			this.cacheClearProgress.dismiss();
			this.cacheClearProgress = null;
		}
		// The cache-cleared alert is shown even when no progress dialog existed.
		controller.makeAlert(Translate.__("cache_cleared"), "", null);
		
	}
	public void createSkinProgress() {
		// The cancel flag is reset on each new download, and an existing dialog is reused rather
		// than rebuilt.
		skinCancelled	=	false;
		if (skinProgress == null) {
			skinProgress = new ProgressDialog(this);
			skinProgress.setMessage("Download");
			skinProgress.setIndeterminate(false);
			skinProgress.setMax(100);
			skinProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			skinProgress.setCancelable(true);
			skinProgress.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						skinCancelled = true;
					}
				}
			);
		}
		skinProgress.show();
	}
	
	public void skinProgress(float percent) {
		if (skinProgress != null && skinCancelled == false) {
			// Completion is detected by an exact value of 100; any other value just moves the bar,
			// e.g. 42.7 shows 42.
			if (percent == 100) {
				skin.clearCache();
				skinProgress.dismiss();
				// Cleared so that the next download builds a fresh dialog.
				skinProgress 	= null;
				if (Model.hasSkinError) {
					Model.hasSkinError = false;
					// Reruns onStart to finish the setup that stopped early when the bundled skin
					// failed to unzip.
					onStart();
				}
			} else {
				skinProgress.setProgress((int) percent);
			}
		}
	}
	
	public void showPromo() {
		// Starts the promo screen only if the skin defines one and it hasn't been shown yet.
		if (skin.hasPromo() && !this.model.hasShownPromo) {
			this.controller.updatePromoTime();
			this.controller.updatePromoTime();
			Intent promo 	= new Intent().setClass(this, ATPromoViewController.class);
			this.startActivity(promo);
		}
	}
	
	public void checkLang() {
		// An empty stored language just records the current one; a different stored value clears
		// the cache first. Example: stored "en" and current "de" clears the cache, then stores
		// "de".
		if (Controller.getInstance().getUserFormData("preferedLanguage").equals("")) {
			Controller.getInstance().saveUserFormData("preferedLanguage", Model.getInstance().getPreferedLanguage());
		} else if (!Controller.getInstance().getUserFormData("preferedLanguage").equals(Model.getInstance().getPreferedLanguage())){
			Controller.getInstance().clearCache(false);
			Controller.getInstance().saveUserFormData("preferedLanguage", Model.getInstance().getPreferedLanguage());
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	    // Only calls super.
	    super.onConfigurationChanged(newConfig);
	}
}
