/*
 * Shows the page at a given link inside a WebView, under a skinned title bar with a home button.
 * onCreate builds the view, reads the link, template and tab flag, then calls render to load the
 * page. While started or resumed, the activity registers itself with the shared Controller. The
 * three values are saved with the instance state so a recreated activity reloads the same page.
 */
package com.mivevex.app.view.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATWebViewWithTitleDescriptor;
import com.dorvotec.app.R;

public class ATURLViewController extends Activity implements IATView {

	private ATWebViewWithTitleDescriptor descriptor = null;

	protected WebView webview = null;

	private Controller controller = Controller.getInstance();

	private Skin skin = Skin.getInstance();

	private Button homeButton;

	/**
	 * True whenever an IS_TAB key is present, whatever its value; it makes the back key quit the
	 * controller instead of closing only this activity.
	 */
	private Boolean activityIsTab = false;

	/**
	 * Stays empty unless saved state or intent extras supply a link; render passes it straight to
	 * loadUrl.
	 */
	private String link = "";
	protected String template = "";

	public ATURLViewController() {
		super();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Set on both start and resume so the controller points at this activity again when the
		// user returns to it.
		controller.currentActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.currentActivity = this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && activityIsTab) {
			controller.quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the fields that onCreate restores, so recreation keeps the same page and tab
		// behaviour.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.view_web, null);
		this.setContentView(view);

		descriptor = new ATWebViewWithTitleDescriptor(view);
		this.webview = descriptor.getWebView();
		webview.setBackgroundColor(Color.TRANSPARENT);

		final int htmlBGColor = skin
				.getColorByKey(Skin.HTML_BACKGROUND_COLOR,
						Skin.HTML_BACKGROUND_ALPHA);
		descriptor.getBG().setBackgroundColor(htmlBGColor);

		// title + home button
		homeButton = controller.addHomeButton(this, descriptor.getTitleBar());

		setAllImages();

		// Saved state wins over the intent; extras are read only on first creation, and each extra
		// is applied only when its key exists.
		if (savedInstanceState != null) {
			this.link = savedInstanceState.getString(ExtrasKeys.LINK);
			this.template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			this.activityIsTab = savedInstanceState
					.containsKey(ExtrasKeys.IS_TAB);
		} else {
			final Bundle extras = getIntent().getExtras();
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

		this.render();
	}

	@Override
	public void clearAllImages() {
		// insert clear method to real view
	}

	@Override
	public void setAllImages() {
		// insert set method to real view
	}


	@Override
	protected void onPause() {
		super.onPause();
		final DDCallLater delayedCall = new DDCallLater();
		// Images are cleared later through DDCallLater with a delay of 1000, not at once.
		delayedCall.clearImages(this, 1000);
	}

	private void render() {

		WebView webview = descriptor.getWebView();
		webview.setBackgroundColor(Color.TRANSPARENT);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url) {
				// Each finished load copies the page's own title into the title bar and restyles
				// it.
				descriptor.getTitle().setText(view.getTitle());
				skin.styleTitleBar(descriptor.getTitleBar(),
						descriptor.getTitle());
			}
		});
		webview.getSettings().setJavaScriptEnabled(true);

		webview.loadUrl(link);

		setAllImages();
	}
}
