/*
 * Shows the about page as a local HTML file in a web view under a skinned title bar, and fills the
 * title from a server request. onCreate takes link and template from saved state or intent extras,
 * sends them through the shared Controller with _requestHandler as the reply handler, then
 * inflates the layout, styles it and loads the page. Lifecycle callbacks pair setAllImages, which
 * restores the background, the home button and the page, with clearAllImages, which drops the
 * background and home button and blanks the page. onStop clears and onResume restores. In tab mode
 * the back key quits the app through the controller.
 */
package com.mivevex.app.view.about;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetAbout;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATWebViewWithTitleDescriptor;
import com.dorvotec.app.R;

public class ATAboutViewController extends Activity implements IATView{
	
	/**
	 * Wraps the inflated view_web layout; it is null until onCreate inflates it, so every method
	 * that reads it must run after that.
	 */
	private ATWebViewWithTitleDescriptor descriptor = null;

	private WebView webview = null;
	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	private Model model = Model.getInstance();
	private Boolean activityIsTab = false;
	
	/**
	 * Request inputs; they stay empty strings when neither saved state nor extras supply them, and
	 * are sent that way.
	 */
	private String link = "";
	private String template = "";
	
	private LoadingController requestLoader;
	
	// close button
	private Button homeButton;	
	
	/**
	 * Receives the reply to the request sent in onCreate. The loader stops before the bundle
	 * check, so it also stops on a message with no data. A PARSE_ERROR shows an alert; otherwise
	 * RESULT is a key into model.parserCache whose ParserGetAbout entry supplies the title text. A
	 * null RESULT leaves the title untouched.
	 */
	private Handler _requestHandler = new Handler(){
	  	@Override
        public void handleMessage(Message msg) {
	  		requestLoader.stop();
	  		Bundle bundle = msg.getData();
	        if (bundle == null) {
	            return;
	        }

	        String error = bundle.getString(ATVSRRequest.ERROR);
	        if(error != null && error.equals(ATAppSettings.PARSE_ERROR)){
	        	controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
	        }else{	
		        String hash = bundle.getString(ATVSRRequest.RESULT);
		        if (hash != null) {
		        	ParserGetAbout parser = (ParserGetAbout)model.parserCache.get(hash);	  
		        	
		        	descriptor.getTitle().setText(parser.title);
		        	
		        	// Styling runs after the text is set, so it applies to the fetched title.
		        	skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());
		        }
	        }
	  	}
	};
	
	public void clearAllImages(){
		// background
		descriptor.getSubviewHolder().setBackgroundResource(0);	
		removeHomeButton();

		// Below API 18 the page is blanked with clearView; from 18 on, where clearView is
		// deprecated, loading about:blank empties it instead.
		if(Build.VERSION.SDK_INT < 18) {
			webview.clearView();
		} else {
			webview.loadUrl("about:blank");
		}	
	}	
	/**
	 * Nulls the field after removal, so a second call, or a call before setAllImages, does
	 * nothing.
	 */
	public void removeHomeButton(){
		if(this.homeButton != null && this.descriptor != null){
			this.descriptor.getTitleBar().removeView(this.homeButton);
			this.homeButton = null;
		}	
	}
	
	/**
	 * The background bitmap arrives through the handler callback and is applied only when
	 * non-null, so a failed load leaves the holder as it was. The old home button is removed
	 * before a new one is added, so repeated calls from onResume and onConfigurationChanged keep a
	 * single button. render then reloads the page that clearAllImages blanked.
	 */
	public void setAllImages(){
		
		final RelativeLayout background = descriptor.getSubviewHolder();
		
		skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
			public void run() {
				if(this.bitmap != null){
					background.setBackgroundDrawable(skin.resizeBitmap(this.bitmap));
				}
			}	
		});
		removeHomeButton();
		this.homeButton = controller.addHomeButton(this, descriptor.getTitleBar());;
		render();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		controller.currentActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.currentActivity = this;
		setAllImages();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// remove variables
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.clearImages(this, 1000);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// remove variables	
		clearAllImages();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Link, template and tab mode go into the state bundle so onCreate can rebuild the same
		// request after the activity is recreated.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		requestLoader = new LoadingController(this);
		
		if (savedInstanceState != null) {
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// Tab mode is read from the presence of the IS_TAB key, not from its value.
			activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey(ExtrasKeys.LINK)) {
					link = extras.getString(ExtrasKeys.LINK);
				}
				if (extras.containsKey(ExtrasKeys.TEMPLATE)) {
					template = extras.getString(ExtrasKeys.TEMPLATE);
				}
				if (extras.containsKey(ExtrasKeys.IS_TAB)) {
					activityIsTab = true;
				}
			}
		}
		
		//Call the parser
		controller.sendRequest(this, template, link, this._requestHandler, this.requestLoader);
		
		// inflate the web view layout
		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The reply handler uses descriptor, which is only assigned from here on, after the
		// request has already been sent.
		View view = mInflater.inflate(R.layout.view_web, null);	
		this.descriptor = new ATWebViewWithTitleDescriptor(view);	
		
		this.descriptor.getBG().setBackgroundColor(skin.getColorByKey(Skin.HTML_BACKGROUND_COLOR, Skin.HTML_BACKGROUND_ALPHA));
		
		// set handle on the web view
		this.webview = descriptor.getWebView();
		this.webview.setBackgroundColor(Color.TRANSPARENT);
        
		// style each component
		setAllImages();
		
		setContentView(view);	
		
		// load the HTML
		render();	
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In tab mode, back quits the app through the controller and returns true so the default
		// finish is skipped; otherwise the key gets default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && activityIsTab) {
			controller.quit();		   
			return true;
		}else{
		    return super.onKeyDown(keyCode, event);   
		}
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setAllImages();
	}
	
	/**
	 * Builds a file URL into the app's files directory; for a dealer id D the path ends in
	 * /skin_D/about/about.html, the about page stored for that skin.
	 */
	private void render(){
		//WebView
		String aboutURL = "file:///" + getFilesDir() + "/skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID + "/about/about.html";
		this.webview.loadUrl(aboutURL);
	}
}
