/*
 * Shows a profile page: on creation it reads a link and template from saved state or the launching
 * intent, passes them to the controller's sendRequest with a handler, and renders the parsed
 * profile items into a WebView as generated HTML. The request handler and the lifecycle callbacks
 * meet in the shared dataProvider list: render() draws nothing until the handler has stored the
 * parser's items there. Background and WebView content are cleared in onStop and redrawn in
 * onResume and on configuration changes, and onStart and onResume register this activity as the
 * controller's current one.
 */
package com.mivevex.app.view.profile;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetProfile;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATProfileVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATWebViewWithTitleDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;

public class ATProfileViewController extends Activity implements IATView
{
	private final static String TAG = "ATProfileViewController";
	
	/**
	 * Wraps the inflated layout; the handler, render() and the image methods all reach their views
	 * through it, so it must be set before any of them runs.
	 */
	private ATWebViewWithTitleDescriptor descriptor = null;
	private SmartImageLoader _imageLoader;
	
	private WebView webview = null;
	/**
	 * Stays null until the handler copies the parser's items in; render() checks this to decide
	 * whether it has anything to draw.
	 */
	private ArrayList<ATProfileVO> dataProvider = null;
	
	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	private Model model = Model.getInstance();
	private LoadingController requestLoader;
	private Boolean activityIsTab = false;
	
	private Button homeButton;

	/**
	 * Empty defaults hold only for a fresh launch without extras; when restoring, they take
	 * whatever the saved bundle holds under LINK and TEMPLATE.
	 */
	private String link = "";
	private String template = "";
	
	private Handler _requestHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The loading indicator is stopped before any checks, so it goes away even when the
			// message carries no bundle or no error value.
			requestLoader.stop();
			Bundle bundle = msg.getData();
			if (bundle == null) return;
			
			String error = bundle.getString(ATVSRRequest.ERROR);
			
			if (error == null) return;
			
			// The no-connection case shows the inline error text; every other outcome hides it
			// again.
			if (error.equals(ATAppSettings.NO_CONNECTION))
			{
				descriptor.getErrorText().setVisibility(View.VISIBLE);
				descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
			}
			else
			{
				descriptor.getErrorText().setVisibility(View.INVISIBLE);
				
				if (error.equals(ATAppSettings.PARSE_ERROR))
				{
					controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
				}
				else
				{
					// The result string is a key into the model's parser cache, and the parser
					// stored under it supplies both the title and the items to render.
					String hash = bundle.getString(ATVSRRequest.RESULT);
					ParserGetProfile parser = (ParserGetProfile)model.parserCache.get(hash);

					descriptor.getTitle().setText(parser.title);
					skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());

					dataProvider = parser.dataProvider;

					render();
				}
			}
		}
	};
	
	public void clearAllImages(){
		descriptor.getSubviewHolder().setBackgroundResource(0);
		removeHomeButton();
		// Below API 18 the old clearView call empties the WebView; from 18 on, loading about:blank
		// gives an empty page instead.
		if ( Build.VERSION.SDK_INT < 18 ) {
			webview.clearView();
		} else {
			webview.loadUrl("about:blank");
		}
	}
	
	public void removeHomeButton(){
		// Setting homeButton to null afterwards makes later calls do nothing.
		if ( homeButton != null  && descriptor != null) {
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
	}
	
	public void setAllImages(){
				
		final RelativeLayout background = descriptor.getSubviewHolder();
		
		skin.getBackgroundImage(this, new SmartImageLoaderHandler(){
			public void run(){
				if ( bitmap != null ) {
					// The bitmap is used only if it is not null, so the background keeps its
					// previous state when no image is delivered.
					background.setBackgroundDrawable( skin.resizeBitmap(bitmap) );
				}
			}
		});
		
		// Redraws the page along with the background; before the request result arrives this only
		// logs and returns.
		render();
	}
	 
	// android callbacks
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
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.clearImages( this , 1000 );
	}
	
	@Override
	protected void onStop(){
	   super.onStop();
	   clearAllImages();
	}

	@Override
	public boolean onKeyDown( int keyCode , KeyEvent event )
	{
		boolean handled = false;

		// When the screen is hosted as a tab, back quits through the controller instead of doing
		// the default back handling.
		if ( ( keyCode == KeyEvent.KEYCODE_BACK )
			&& activityIsTab )
		{
			controller.quit();
			handled = true;
		}
		else
			handled = super.onKeyDown( keyCode , event );
		
		return handled;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setAllImages();
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the same three values onCreate reads back, so a recreated activity repeats the
		// same request.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		
		requestLoader = new LoadingController(this);
		_imageLoader = SmartImageLoader.getSharedInstance(this);
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.view_web, null); 
		setContentView(view);
		
		descriptor = new ATWebViewWithTitleDescriptor(view);
		webview = descriptor.getWebView();
		webview.setBackgroundColor(Color.TRANSPARENT);
		
		descriptor.getBG().setBackgroundColor(skin.getColorByKey(Skin.HTML_BACKGROUND_COLOR, Skin.HTML_BACKGROUND_ALPHA));
		
		homeButton = controller.addHomeButton(this, descriptor.getTitleBar());

		// Runs before link and template are read and before any request, so the render() inside it
		// finds no data yet and draws nothing.
		setAllImages();
		
		if (savedInstanceState != null) {
			this.link = savedInstanceState.getString(ExtrasKeys.LINK);
			this.template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// The tab flag depends only on whether IS_TAB is present, not on its stored value.
			this.activityIsTab = savedInstanceState
					.containsKey(ExtrasKeys.IS_TAB);
		} else {
			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey(ExtrasKeys.LINK)) {
					this.link = extras.getString(ExtrasKeys.LINK);
				}

				if (extras.containsKey(ExtrasKeys.TEMPLATE)) {
					this.template = extras.getString(ExtrasKeys.TEMPLATE);
				}

				if (extras.containsKey(ExtrasKeys.IS_TAB)) {
					this.activityIsTab = true;
				}
			}
		}
		
		
		controller.sendRequest(this, template, link, _requestHandler, requestLoader);
	}
	
	private void render() {
		if ( dataProvider == null ) {
			Log.v(TAG, "dataProvider == null");
			return;
		}
	
		String htmlString = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta name=\"format-detection\" content=\"telephone=no\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><title>Untitled Document</title></head>";
		// The style block holds placeholders replaced below: "xxx;" becomes the @font-face rules
		// and "##color##" the skin text color.
		htmlString += "<style>xxx;p{ margin-left:5px; margin-right:5px:padding-left:5px; padding-right:5px; padding-top:3px;}body {margin:5px;background-color:transparent; color:###color##;font-family: \"myIPA\", Arial, sans-serif;font-size: 13px;}img{}a,a:link,a:hover,a:visited{color: #999;}</style><body style=\"background-color:transparent\">";

		String color = skin.getStringValue(Skin.TEXT_COLOR);
		// Drops a hex prefix so the color suits CSS: "0x333333" becomes "333333", and "###color##"
		// then yields "#333333".
		color = color.replace("0x", "");
		String font = ATAppSettings.MIVEVEX_SETTING_DEFAULT_FONT.replace("fonts/", "").replace(".otf", "").replace(".ttf", "");
		htmlString = htmlString.replace("##color##", color).replace("##font##", font);
		htmlString = htmlString.replace("xxx;","@font-face { font-family: \"myIPA\"; src: url('" + ATAppSettings.MIVEVEX_SETTING_DEFAULT_FONT
				+ "');}@font-face { font-family: \"myIPA\"; src: url('fonts/"
				+ ATAppSettings.MIVEVEX_SETTING_DEFAULT_FONT+ "');font-weight: bold;}");

		String path;
		
		// Each item adds up to three paragraphs in order, image, subtitle and text, and an empty
		// string skips that part.
		for( ATProfileVO item : dataProvider )	{

			/** PICTURE */
			if ( !item.image.equals("") ) {	
				path = item.image_host + item.image;
				
				if ( this._imageLoader.hasCachedBitmap(path) ) {
					// cached files are named by the MD5 of the remote path
					path = "file://" + controller.getATCacheDirectory().getAbsolutePath() + "/" + controller.MD5(path);
				}
				// Uses the local file URL when the image is cached and the remote host plus path
				// otherwise, always drawn 310 pixels wide.
				htmlString += "<p style=\"margin-left:0px\"><img src=\"" + path + "\" width=\"310\"/></p>" ;
			}

			/** SUB-TITLE */
			if ( !item.sub_title.equals("") )  {
				htmlString += "<p>" + item.sub_title + "</p>" ;
			}
			
			/** TEXT */
			if ( !item.text.equals("") ) {	
				htmlString += "<p class=\"ttt\">" + item.text + "</p>" ;
			}			
		}
		  
		htmlString += "</body></html>";
		
		// The page is loaded from the built string with an empty base URL, and the item fields are
		// added to the HTML without escaping.
		webview.loadDataWithBaseURL( "" , htmlString , "text/html" , "UTF-8" , null );
	}

}
