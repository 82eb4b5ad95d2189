/*
 * Shows a titled list of catalogue entries loaded by a request, and each tapped row opens another
 * template. onCreate inflates the layout and reads link, template and the tab flag from saved
 * state or from intent extras. It then calls controller.sendRequest with _requestHandler as the
 * callback. The handler stops the loader, deals with connection and parse errors, looks up the
 * parsed result in model.parserCache by the returned hash and calls render, which binds
 * dataProvider through ATGroupListAdapter. The lifecycle methods pair setAllImages with
 * clearAllImages, so skin backgrounds, row indicator drawables and the home button are attached
 * while the screen is visible and released once it stops.
 */
package com.mivevex.app.view.list;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.IATParser;
import com.mivevex.app.core.parser.ParserGetGroupList;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATCatalogueListVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATListRowDescriptor;
import com.mivevex.app.view.descriptors.ATListWithTitleDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;
import java.util.List;

public class ATListViewController extends ListActivity implements IATView {

	private String						link				= "";
	private String						template			= "";

	private Controller					controller			= Controller.getInstance();
	private Skin						skin				= Skin.getInstance();
	private Model						model				= Model.getInstance();

	/**
	 * Set when the screen was opened as a tab; it makes the back key call controller.quit instead
	 * of the default handling.
	 */
	private	Boolean						activityIsTab		= false;

	private LayoutInflater 				mInflater;
	private LoadingController			requestLoader;
	private Button						homeButton;
	private ATListWithTitleDescriptor	descriptor;
	
	/**
	 * Rows shown by the adapter; this starts empty and is replaced by the parser's list when a
	 * ParserGetGroupList result arrives.
	 */
	public ArrayList<ATCatalogueListVO>		dataProvider = new ArrayList<ATCatalogueListVO>();

	/**
	 * Collects every row indicator bound in getView so clearAllImages can drop their drawables;
	 * each clear resets it to a new list.
	 */
	public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	
	/**
	 * Drops the screen background, every tracked indicator drawable and the home button; onStop
	 * calls this, so setAllImages must run again before the screen shows.
	 */
	public void clearAllImages() {

		// Resource id 0 removes the background image that setAllImages loaded.
		descriptor.getSubviewHolder().setBackgroundResource(0);
		
		for(ImageView img: imageViews){
			img.setBackgroundDrawable(null);
		}
		imageViews = new ArrayList<ImageView>();
	   
		if(homeButton != null && descriptor != null){
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
	}
	
	/**
	 * Reapplies list settings, loads the skin background asynchronously and re-adds the home
	 * button; it is called from onCreate, onResume, onConfigurationChanged and render.
	 */
	public void setAllImages() {
		getListView().invalidateViews();
		getListView().invalidate();
		getListView().setCacheColorHint(0);

		controller.configureListView(getListView());
		
		final RelativeLayout background = descriptor.getSubviewHolder();
		// The bitmap arrives in the callback; a null bitmap leaves the current background as it
		// is.
		skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if(bitmap != null) background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
			}
		});
	   
		// Removing any existing button first keeps repeated calls from stacking several home
		// buttons in the title bar.
		if(homeButton != null && descriptor != null){
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
		
		if(descriptor.getTitleBar() != null) homeButton = controller.addHomeButton(this,descriptor.getTitleBar());

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registers this screen with the shared controller; onResume repeats this so the value is
		// right again when returning from another activity.
		controller.currentActivity = this; 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		controller.currentActivity = this; 	
		this.setAllImages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Images are also cleared later through DDCallLater, in addition to the direct clear in
		// onStop.
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.clearImages(this,1000);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.clearAllImages();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event) { 
	   
		// Only tab screens intercept back; returning true consumes the key so the default handling
		// does not also run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && activityIsTab) {   
	   
			controller.quit();
			return true; 
	   
		} else {
			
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
		// Persists link, template and the tab flag so onCreate can restore them when the activity
		// is recreated.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		requestLoader 		= new LoadingController(this);
		// Kept as a field because ATGroupListAdapter inflates its rows with it.
		mInflater 			= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout 		= inflater.inflate(R.layout.view_list, null);
		
		setContentView(layout);
		
		descriptor = new ATListWithTitleDescriptor(layout);
		descriptor.getTitleBar().setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
		descriptor.getTitle().setTextColor(skin.getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR,Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA));
		
		getListView().setDivider(null); 
		getListView().setDividerHeight(0);
		getListView().setCacheColorHint(0);
		
		// Runs before link and template are read; it only styles views and does not use them.
		setAllImages();

		if(savedInstanceState != null)
		{
			link 			= savedInstanceState.getString(ExtrasKeys.LINK);
			template		= savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// The tab flag becomes true whenever the key exists in the saved bundle, whatever
			// value it holds.
			activityIsTab	= savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
		}
		else
		{
			final Bundle extras = getIntent().getExtras();
			if (extras != null) 
			{
				if(extras.containsKey(ExtrasKeys.LINK)) 
				{ 
					link = extras.getString(ExtrasKeys.LINK);
				}
				if(extras.containsKey(ExtrasKeys.TEMPLATE)) 
				{
					template = extras.getString(ExtrasKeys.TEMPLATE);
				}
				// Here too, presence alone sets the flag; the extra's value is never read.
				if(extras.containsKey(ExtrasKeys.IS_TAB)) 
				{
					activityIsTab = true;
				}
			}
		}

		// send the request 
		controller.sendRequest(this, template, link, _requestHandler, requestLoader);
	}

	/**
	 * A no-argument Handler built in a field initializer is bound to the looper of the thread that
	 * constructs the activity; it is passed to sendRequest as the result callback.
	 */
	private Handler _requestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	// Stops the loading indicator first so it disappears on every outcome, including the
        	// early returns below.
        	requestLoader.stop();

        	String	error	= null;
        	String	hash	= null;
        	Bundle	bundle	= msg.getData();

        	if(bundle != null)
            {
            	error = bundle.getString(ATVSRRequest.ERROR);
            }
        	
            if(error != null)
            {
    			// With no connection, the message goes into the error text and rendering is
    			// skipped, so the list keeps whatever it showed.
    			if(error.equals(ATAppSettings.NO_CONNECTION))
    			{
    				descriptor.getErrorText().setVisibility(TextView.VISIBLE);
    				descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
    				return;
    			}

    			// Any other error hides the connection message before the code decides between
    			// alerting and rendering.
    			descriptor.getErrorText().setVisibility(TextView.INVISIBLE);

    			if(error.equals(ATAppSettings.PARSE_ERROR))
    			{
    				Controller.getInstance().makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
    				return;
    			}
            }

            // other errors still fall through to rendering
            if(bundle != null)
            {
            	hash = bundle.getString(ATVSRRequest.RESULT);
            }

            // If the cached parser is missing or of another type, dataProvider keeps its previous
            // list; for example, an initial empty list leads render to show the error text.
            IATParser parser = model.parserCache.get(hash);

            if(parser instanceof ParserGetGroupList)
            {
            	ParserGetGroupList p = ((ParserGetGroupList)model.parserCache.get(hash));

            	TextView	title = descriptor.getTitle();
            	title.setText(p.title);

            	skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());

            	dataProvider = p.dataProvider;
            }

            render();
        }
    };
	
	/**
	 * Builds a fresh adapter over dataProvider on each call and then restyles the screen; a null
	 * or empty list makes the error text visible.
	 */
	public void render()
	{
		ATGroupListAdapter 	adapter = new ATGroupListAdapter(this, R.layout.row_standard,R.layout.row_standard, dataProvider);
	    
	    setListAdapter(adapter);
		getListView().setDivider(null); 
		getListView().setDividerHeight(0);
		getListView().setTextFilterEnabled(true);
		
		if (dataProvider == null || dataProvider.size() <= 0)
		{
			descriptor.getErrorText().setVisibility(TextView.VISIBLE);
		}
		
		this.setAllImages();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// The clicked entry's own template and link decide the next screen, and the third argument
		// is passed empty.
		ATCatalogueListVO vo = (ATCatalogueListVO)l.getItemAtPosition(position);

		if(vo != null)
		{
			controller.navigateToTemplate(this,vo.template,"",vo.link);
		}
	}
	
	/**
	 * Binds each ATCatalogueListVO to the standard row layout and reuses recycled rows through the
	 * descriptor stored as their tag.
	 */
	public class ATGroupListAdapter extends ArrayAdapter<ATCatalogueListVO> 
	{
		private 	int itemRenderer = 0;
		
		public ATGroupListAdapter(Context context, int resource,int textViewResourceId, List<ATCatalogueListVO> objects) 
		{
			super(context, resource, textViewResourceId, objects);

			itemRenderer = resource;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{ 
			ATCatalogueListVO				vo		= null;
			ATListRowDescriptor  	descriptor 		= null;

			// get the data
			vo = getItem(position);

			// A new row gets a descriptor saved as its tag, and a recycled row reads it back
			// below, so both paths end with a descriptor.
			if(convertView == null)
			{
				convertView = mInflater.inflate(itemRenderer, null);
				descriptor 	= new ATListRowDescriptor(convertView);
				
				if(convertView != null)
				{
					convertView.setTag(descriptor);
				}
			}

			//Set the background of odd and even rows
			String colorKey = Skin.COLOR_2;
			String alphaKey = Skin.COLOR_2_ALPHA;
			// Even positions use COLOR_4 and odd ones COLOR_2, so row 0 gets COLOR_4 and row 1
			// gets COLOR_2, which stripes the list.
			if(position % 2 == 0){
				colorKey = Skin.COLOR_4;
				alphaKey = Skin.COLOR_4_ALPHA;					
			}
			if(convertView != null)
				descriptor = (ATListRowDescriptor)convertView.getTag();

			if(descriptor != null){
				RelativeLayout bg = descriptor.getSubviewHolder();
				bg.setBackgroundColor(skin.getColorByKey(colorKey, alphaKey));
			}
			
			if(descriptor != null) {
			
				TextView title = descriptor.getTitle();
				title.setText(vo.name);
				//ellipsize title in one line
				title.setEllipsize(TextUtils.TruncateAt.END);
				title.setSingleLine();
				
				skin.styleListText(title);
			}
			
			if(descriptor != null){

				final ImageView image = descriptor.getIndicator();
				// The accessory bitmap loads asynchronously; once ready it is scaled to
				// Model.density and tinted with ACCESSORY_COLOR through SRC_ATOP, which recolours
				// only its opaque pixels.
				skin.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW, ATListViewController.this, new SmartImageLoaderHandler() {
					
					@Override
					public void run() {
						if(bitmap != null){
							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR),PorterDuff.Mode.SRC_ATOP);
							image.setBackgroundDrawable(bm);
						}
					}
				});
				// Registered so clearAllImages can later remove the drawable that the callback
				// sets.
				imageViews.add(descriptor.getIndicator());	
			}

			if(descriptor != null){

				View border =descriptor.getBorder();
				if(border != null) border.setBackgroundColor(skin.getColorByKey(Skin.LINE_COLOR));
			}
			
			return convertView;
		}
	}
}
