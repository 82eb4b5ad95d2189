/*
 * Drives the screen for downloading a cache from link and timestamp: it shows progress, offers
 * pause, resume and cancel, and reports installing and completion. onCreate builds the layout,
 * reads its inputs from saved state or intent extras, registers this view with the shared
 * Controller, and starts the download unless one is already running. setProgress, pause and
 * cacheCompleted switch the message, progress bar and buttons between downloading, paused,
 * installing and finished states. They also swap the resume button's listener between pausing and
 * resuming. Registration is renewed in onResume and dropped in onStop and onDestroy, alongside the
 * image setup and teardown that IATView defines.
 */
package com.mivevex.app.view.cache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATCacheDownloadDescriptor;
import com.dorvotec.app.R;

public class ATCacheFileViewController extends Activity implements IATView{

	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();

	private ATCacheDownloadDescriptor descriptor;

	private Button homeButton;
	/**
	 * Defaults to false; it becomes true only when IS_TAB is present in the extras or the saved
	 * state.
	 */
	private Boolean activityIsTab = false;

	protected String link =  "";
	protected String template = "";	
	/**
	 * timestamp is passed with link to downloadCache. Both timestamp and size travel through
	 * bundles as strings and are parsed back in onCreate.
	 */
	protected int timestamp = 0;	
	protected double size = 0;
	
	protected LayoutInflater mInflater;	
	
	/**
	 * Cancels the controller's download and closes this screen.
	 */
	private OnClickListener cancelListener = new OnClickListener() {
		public void onClick(View v) {
			controller.cancelDownload();
			ATCacheFileViewController.this.finish();
		}
	};
	
	/**
	 * Pauses through the controller, then switches the UI to the paused state, where the same
	 * button becomes resume.
	 */
	private OnClickListener pauseListener = new OnClickListener() {
		public void onClick(View v) {
			controller.pauseDownload();
			pause();
		}
	};
	/**
	 * Restarts with the same link and timestamp that onCreate used.
	 */
	private OnClickListener resumeListener = new OnClickListener() {
		public void onClick(View v) {
			controller.downloadCache(link, timestamp);
		}
	};	

	/**
	 * Paused state: the message asks to resume, cancel and resume stay visible, and the resume
	 * button gets resumeListener. The progress bar and indicator stay hidden until setProgress
	 * shows them again.
	 */
	@SuppressWarnings("deprecation")
	public void pause(){
		descriptor.getMessage().setText(Translate.__("library_download_resume"));	

		descriptor.getCancelButton().setVisibility(View.VISIBLE);
		descriptor.getResumeButton().setVisibility(View.VISIBLE);

		descriptor.getResumeButton().setOnClickListener(null);
		descriptor.getResumeButton().setOnClickListener(this.resumeListener);
		descriptor.getResumeButton().setText(Translate.__("resume"));
		
		descriptor.getProgressBar().setVisibility(View.INVISIBLE);
		descriptor.getIndicator().setVisibility(View.INVISIBLE);	
	}
	
	/**
	 * Final state: every control is hidden and only the finished message remains.
	 */
	@SuppressWarnings("deprecation")
	public void cacheCompleted(){
		descriptor.getMessage().setText(Translate.__("library_download_finished"));
		
		descriptor.getCancelButton().setVisibility(View.INVISIBLE);
		descriptor.getResumeButton().setVisibility(View.INVISIBLE);
		descriptor.getProgressBar().setVisibility(View.INVISIBLE);
		descriptor.getIndicator().setVisibility(View.INVISIBLE);		
	}
		
	/**
	 * Ignored while controller.cacheDownloader.paused is set, so progress arriving after a pause
	 * does not overwrite the paused UI. Progress is truncated to int: 57.9 sets the bar to 57 and
	 * the message to the download text plus 57 %.
	 */
	@SuppressWarnings("deprecation")
	public void setProgress(float progress) {
		if(!controller.cacheDownloader.paused){
			descriptor.getProgressBar().setProgress((int)progress);
			descriptor.getMessage().setText(Translate.__("download")+" " + (int)progress + " %");
			// hide the cancel and resume button when download is complete
			if (progress < 100) {		
				descriptor.getCancelButton().setVisibility(View.VISIBLE);
				descriptor.getCancelButton().setText(Translate.__("Cancel"));
				descriptor.getResumeButton().setVisibility(View.VISIBLE);
				descriptor.getResumeButton().setText(Translate.__("pause"));
				descriptor.getProgressBar().setVisibility(View.VISIBLE);
				descriptor.getIndicator().setVisibility(View.VISIBLE);

				descriptor.getCancelButton().setOnClickListener(cancelListener);
				descriptor.getResumeButton().setOnClickListener(pauseListener);
			}else{
				descriptor.getMessage().setText(Translate.__("installing"));	
				
				descriptor.getCancelButton().setVisibility(View.INVISIBLE);
				descriptor.getResumeButton().setVisibility(View.INVISIBLE);
				
				descriptor.getProgressBar().setVisibility(View.INVISIBLE);
				descriptor.getIndicator().setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void clearAllImages(){
		// background
		descriptor.getSubviewHolder().setBackgroundResource(0);
		removeHomeButton();	
	}	
	
	public void removeHomeButton(){
		if(this.homeButton != null && this.descriptor != null){
			this.descriptor.getTitleBar().removeView(this.homeButton);
			this.homeButton = null;
		}	
	}
	
	/**
	 * The background is applied from the async handler only when a bitmap arrives. The old home
	 * button is removed before a new one is added, so repeated calls keep a single button.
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
		
		// Home Button		
		removeHomeButton();
		this.homeButton = controller.addHomeButton(this, descriptor.getTitleBar());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		controller.currentActivity = this;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Registration is dropped here and in onDestroy, and restored in onResume.
		controller.unregisterCacheProgressBar();
		clearAllImages();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		controller.currentActivity = this;
		controller.debug(ATAppSettings.TAG_CREATE, this.getLocalClassName()+" onResume");
		controller.showQuitAppInfo(this, activityIsTab);
		controller.registerCacheDownloadView(this);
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
	protected void onDestroy() {
		super.onDestroy();
		controller.debug(ATAppSettings.TAG_CREATE, this.getLocalClassName()+" onDestroy");
		controller.unregisterCacheProgressBar();
	}
		
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ExtrasKeys.save(outState, link, template, activityIsTab);
		// Stored as strings to match how onCreate parses them: a size of 12.5 becomes "12.5", and
		// Double.parseDouble restores 12.5.
		outState.putString(ExtrasKeys.TIMESTAMP, String.valueOf(timestamp));
		outState.putString(ExtrasKeys.SIZE, String.valueOf(size));
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inflate the download layout
		View view = mInflater.inflate(R.layout.view_cache_download, null);	
		// descriptor must exist before setAllImages, which uses its holder and title bar.
		this.descriptor = new ATCacheDownloadDescriptor(view);	

		// style each component
		setAllImages();
			
		// set content view
		setContentView(view);		
		
		// Saved state wins over extras, so a recreated activity reuses its saved values and
		// ignores the intent. Integer.parseInt and Double.parseDouble throw NumberFormatException
		// if a stored string is not numeric.
		if (savedInstanceState != null) {
			this.link = savedInstanceState.getString(ExtrasKeys.LINK);
			this.template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			this.activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
			if(savedInstanceState.containsKey(ExtrasKeys.TIMESTAMP)){
				timestamp = Integer.parseInt(savedInstanceState.getString(ExtrasKeys.TIMESTAMP));
			}
			if(savedInstanceState.containsKey(ExtrasKeys.SIZE)){
				size = Double.parseDouble(savedInstanceState.getString(ExtrasKeys.SIZE));
			}
		} else {
			Bundle extras = getIntent().getExtras();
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
				if(extras.containsKey(ExtrasKeys.TIMESTAMP)){
					timestamp = Integer.parseInt(extras.getString(ExtrasKeys.TIMESTAMP));
				}
				if(extras.containsKey(ExtrasKeys.SIZE)){
					size = Double.parseDouble(extras.getString(ExtrasKeys.SIZE));
				}
			}
		}
		
		Skin.getInstance().styleText(descriptor.getMessage());
		// The view is registered before downloadCache can be called below.
		controller.registerCacheDownloadView(this);
		
		// Starts a download only when none is running, so recreating this screen mid-download
		// keeps the current download instead of starting another.
		if(controller.isDownloadingCache == false){
			controller.downloadCache(link, timestamp);
		}	
		
		// Cancel works from the start; the pause and resume listeners are attached only once
		// setProgress or pause runs.
		this.descriptor.getCancelButton().setOnClickListener(cancelListener);
	}
	
}
