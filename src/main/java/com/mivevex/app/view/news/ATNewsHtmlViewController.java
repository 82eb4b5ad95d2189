/*
 * Shows one news item as HTML in a WebView under a skinned title bar. onCreate reads the link,
 * template and tab flag from saved state or intent extras and requests the content, and onResume
 * requests it again each time the screen returns. Replies reach _requestHandler, which shows an
 * error or takes a ParserGetNewsViewerHtml from the model's parser cache. JSON content is sent on
 * to the news feed template; otherwise the handler stores the HTML and calls render. Links tapped
 * in the page open outside the WebView, and onPageFinished copies the page title into the title
 * bar.
 */
package com.mivevex.app.view.news;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetNewsViewerHtml;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATWebViewWithTitleDescriptor;
import com.dorvotec.app.R;

public class ATNewsHtmlViewController extends Activity implements IATView {

	private ATWebViewWithTitleDescriptor descriptor = null;
	private WebView webview = null;
	private LoadingController requestLoader;

	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	private Model model = Model.getInstance();

	private Button homeButton;
	private Boolean activityIsTab = false;
	/**
	 * HTML taken from the parsed reply; render loads it into the WebView.
	 */
	private String htmlContent;

	private String link = "";
	private String template = "";

	/**
	 * Drops the background bitmap while the screen is hidden; onStop calls it and setAllImages
	 * restores it.
	 */
	public void clearAllImages() {
		descriptor.getSubviewHolder().setBackgroundResource(0);
	}

	public void setAllImages() {
		final RelativeLayout background = descriptor.getSubviewHolder();
		skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if (bitmap != null) {
					background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
				}
			}
		});
	}

	protected void onStart() {
		super.onStart();
		controller.currentActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.currentActivity = this;
		// Content is requested again on every resume, not only at creation, so the page is fetched
		// anew when the screen comes back.
		controller.sendRequest(this, template, link, _requestHandler,requestLoader);
		setAllImages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DDCallLater delayedCall = new DDCallLater();
		// Clearing is deferred through DDCallLater with a delay of 1000; onStop clears at once.
		delayedCall.clearImages(this, 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		clearAllImages();
	}
	
	protected void onDestroy(){
		super.onDestroy();
		// Fields are nulled after destroy. A request reply arriving later is dropped; a WebView
		// callback arriving later would still dereference a null descriptor or webview.
		webview=null;
		descriptor=null;
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// A tab screen quits the app on Back; otherwise the default handling closes this screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && activityIsTab) {
			controller.quit();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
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
		// Saves the link, template and tab flag so that a recreated activity requests the same
		// content again.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestLoader = new LoadingController(this);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_web, null);
		setContentView(view);
		descriptor = new ATWebViewWithTitleDescriptor(view);
		
		// Added once here; unlike the list screen, this screen's setAllImages does not add it
		// again.
		homeButton=controller.addHomeButton(this, descriptor
				.getTitleBar());
				
		webview = descriptor.getWebView();
		webview.setWebViewClient(new ATWebViewClient());
		// A transparent WebView lets the skin's HTML background colour, set on the holder below,
		// show through the page.
		webview.setBackgroundColor(Color.TRANSPARENT);

		descriptor.getBG().setBackgroundColor(skin.getColorByKey(Skin.HTML_BACKGROUND_COLOR, Skin.HTML_BACKGROUND_ALPHA));
		descriptor.getTitleBar().setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
		
		setAllImages();

		// Get bundle data
		if (savedInstanceState != null) {
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// Only the presence of IS_TAB counts, as in the extras branch; its stored value is not
			// read.
			activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
		} else {

			Bundle extras = this.getIntent().getExtras();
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

		controller.sendRequest(this, template, link, _requestHandler,requestLoader);

	}

	/*
	 * Handler Zone
	 */

	private Handler _requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			requestLoader.stop();
			// A reply to a screen destroyed meanwhile is dropped.
			if (descriptor == null) {
				return;
			}
			String error;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				error = bundle.getString(ATVSRRequest.ERROR);
				if (error != null) {
					// NO_CONNECTION shows the error text and keeps the current page; other errors
					// hide it, and PARSE_ERROR shows an alert instead of rendering.
					if (error.equals(ATAppSettings.NO_CONNECTION)) {
						descriptor.getErrorText().setVisibility(TextView.VISIBLE);
						descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
						return;
					} else {
						descriptor.getErrorText().setVisibility(TextView.INVISIBLE);
						if (error.equals(ATAppSettings.PARSE_ERROR)) {
							controller.makeAlert(Translate
									.__("error_message"), Translate
									.__("error_title"), null);
							return;
						}

					}
				}

				// The RESULT hash keys the parsed reply in model.parserCache.
				String hash = bundle.getString(ATVSRRequest.RESULT);
				ParserGetNewsViewerHtml parser = (ParserGetNewsViewerHtml) model.parserCache
						.get(hash);
				if (parser.json != null){
					// JSON content: show it as a news feed instead
					controller.navigateToTemplate(ATNewsHtmlViewController.this,
							Template.GET_NEWS_FEED, "", link);
				} else {
					htmlContent = parser.htmlContent;
					render();
				}
			}
		}
	};

	private void render() {
		// The load finishes asynchronously, so the title read right after may not be the new
		// page's; onPageFinished sets it again once loading ends.
		this.webview.loadDataWithBaseURL("",htmlContent, "text/html", "UTF-8", null);
		descriptor.getTitle().setText(webview.getTitle());
		skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());
	}

	private class ATWebViewClient extends WebViewClient {
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			descriptor.getTitle().setText(view.getTitle());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each link the page tries to follow goes to an outside app through ACTION_VIEW;
			// returning true keeps the WebView on the current page.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
			return true;
		}

	}
}
