/*
 * Shows a list of offline packages and, on a tap, offers to download one or to clear stored files.
 * onCreate reads the link, template and tab flag from saved state or intent extras, then sends a
 * request through the controller. The request handler looks up the parsed result in the model's
 * parser cache, sets the title and dataProvider, and calls render to attach the adapter.
 * Background, home button and row indicator images are attached by setAllImages and getView, and
 * released by clearAllImages on stop; a delayed clearImages call is scheduled on pause.
 */
package com.mivevex.app.view.offline;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.mivevex.app.core.parser.ParserGetOfflineList;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATOfflineListVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATListRowDescriptor;
import com.mivevex.app.view.descriptors.ATListWithTitleDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ATOfflineListViewController extends ListActivity implements IATView
{
	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	private Model model = Model.getInstance();
	private LoadingController requestLoader;
	/**
	 * Set when the IS_TAB key is present; when true, back quits the app and quit info is shown on
	 * each resume.
	 */
	private Boolean activityIsTab = false;
	
	/**
	 * ImageViews whose backgrounds the adapter set; getView appends on every call and
	 * clearAllImages empties the list.
	 */
	public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	
	private Button homeButton;

	/**
	 * link and template pick the request sent in onCreate, and are saved in onSaveInstanceState so
	 * a recreated activity sends the same request.
	 */
	private String link = "";
	private String template = "";
	
	private ATListWithTitleDescriptor descriptor;
	
	@Override
    public void clearAllImages()
	{
		// Drops the background of the subview holder and of every tracked indicator, then starts a
		// new list so only views bound after this call are tracked.
		descriptor.getSubviewHolder().setBackgroundResource( 0 );
        for(ImageView img : imageViews){
        	img.setBackgroundDrawable(null);
        }
        imageViews = new ArrayList<ImageView>();
        
        if(homeButton != null && descriptor != null){
        	descriptor.getTitleBar().removeView(homeButton);
        	homeButton = null;
        }
    }
	
	/**
	 * The same detach as in clearAllImages, kept separate so setAllImages can remove the old
	 * button before adding another.
	 */
	public void removeHomeButton(){
		if(homeButton != null && descriptor != null){
        	descriptor.getTitleBar().removeView(homeButton);
        	homeButton = null;
        }
	}
	
	@Override
	public void setAllImages() 
	{	
		// Invalidating redraws the visible rows, so getView loads indicator bitmaps again after
		// clearAllImages; cache hint 0 keeps the list transparent over the background while
		// scrolling.
		this.getListView().invalidateViews();
		this.getListView().invalidate();
		this.getListView().setCacheColorHint(0);
		
		controller.configureListView(this.getListView());
		
		final RelativeLayout background = descriptor.getSubviewHolder();
		// The background loads asynchronously and run() fires once it is ready; a null bitmap
		// leaves the background as it is.
		skin.getBackgroundImage( this, new SmartImageLoaderHandler(){
	            @Override
	            public void run() { 
	            	if(this.bitmap != null)background.setBackgroundDrawable(skin.resizeBitmap(this.bitmap));
	            }    
		});
		// setAllImages runs from onCreate, onResume, onConfigurationChanged and render, so the old
		// button is removed first to keep only one in the title bar.
		this.removeHomeButton();
		homeButton = controller.addHomeButton(this, this.descriptor.getTitleBar());

	}
	
	
	
	@Override
    protected void onStart() 
    {
    	super.onStart();
        controller.currentActivity = this;
    }
	
	@Override
    protected void onResume() 
    {
    	super.onResume();
        controller.currentActivity = this;
        controller.showQuitAppInfo(this, activityIsTab);
        setAllImages();
    }
	
	@Override
    protected void onPause() 
    {
        super.onPause();
        // Images are cleared 1000 ms after pausing instead of at once.
        DDCallLater delayedCall  = new DDCallLater();
        delayedCall.clearImages(this, 1000);

    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
        // onResume calls setAllImages, which restores what is cleared here.
        clearAllImages();
    }
    
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In tab mode back quits the whole app; otherwise the default handling applies.
		if(keyCode == KeyEvent.KEYCODE_BACK && activityIsTab)
		{
			controller.quit();
			return true;
		}
		else return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  // Reapplies the images so the background is resized for the new configuration.
	  setAllImages();
    }
	
	private Handler _requestHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// The loading indicator is stopped before any branch, so it also stops on errors.
			ATOfflineListViewController.this.requestLoader.stop();
			
			Bundle bundle = msg.getData();
			if(bundle != null)
			{
				String error = bundle.getString(ATVSRRequest.ERROR);
				if(error != null)
				{
					// NO_CONNECTION shows the error text and stops; other errors hide it,
					// PARSE_ERROR shows an alert and stops, and any other error or none goes on to
					// read the result.
					if(error.equals(ATAppSettings.NO_CONNECTION))
					{
						descriptor.getErrorText().setVisibility(View.VISIBLE);
						descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
						return;
					}
					descriptor.getErrorText().setVisibility(View.INVISIBLE);
					if(error.equals(ATAppSettings.PARSE_ERROR))
					{
						controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
						return;
					}
				}
				String hash = bundle.getString(ATVSRRequest.RESULT);
				
				// RESULT carries the cache key of the parsed response, and the cast expects this
				// request's entry to be a ParserGetOfflineList.
				ParserGetOfflineList parser = (ParserGetOfflineList) model.parserCache.get(hash);
				

				TextView title = descriptor.getTitle();
				
				skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());
				title.setText(parser.title);
				dataProvider = parser.dataProvider;

				render();
			}
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Created before the request is sent, because the handler stops it when the response
		// arrives.
		requestLoader = new LoadingController(this);
        
		// mInflater is used by the adapter's getView, so it must be set before render runs.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View playView = inflater.inflate( R.layout.view_list, null);
		setContentView(playView);
		
		// The descriptor must exist before setAllImages, which reads its subview holder and title
		// bar.
		descriptor = new ATListWithTitleDescriptor(playView);
		this.getListView().setCacheColorHint(0);	
		setAllImages();
		
		if(savedInstanceState != null)
		{	
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// Only the key's presence matters, not its value, matching how the extras are read
			// below.
			activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB) ? true : false;
		}
		else
		{
			Bundle extras = getIntent().getExtras();
	        
	        if (extras != null)
	        {
	        	if( extras.containsKey( ExtrasKeys.LINK ) )
	        	{
	        		link = extras.getString(ExtrasKeys.LINK);
	        	}
	        
	        	if( extras.containsKey( ExtrasKeys.TEMPLATE ) )
	        	{
	        		template = extras.getString(ExtrasKeys.TEMPLATE);
	        	}
	        	
	        	if( extras.containsKey( ExtrasKeys.IS_TAB ) )
	        	{
	        		activityIsTab = true;
	        	}
	        } 

		}
		// Sent on every onCreate, including recreation from saved state.
		controller.sendRequest(this, template, link, _requestHandler, requestLoader);
		
	}
	
	/**
	 * Filled by the request handler just before render.
	 */
	public ArrayList<ATOfflineListVO> dataProvider;
	

	private LayoutInflater mInflater;

	public void render()
	{

		// row_standard is passed as both resource and text view id; the adapter inflates rows from
		// resource alone.
		ATOfflineListAdapter adapter  = new ATOfflineListAdapter(this, R.layout.row_standard, R.layout.row_standard, dataProvider );
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
			
	
		setListAdapter( adapter );
		
		getListView().setTextFilterEnabled(true);
		
		setAllImages();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Stored in a field because the dialog callback reads it after this method returns; a
		// later tap replaces it.
		selectedVO = (ATOfflineListVO) l.getItemAtPosition(position);
		
		if(selectedVO != null)
		{
			if(selectedVO.template.equals(Template.GET_OFFLINE_FILE)) 
			{
				String message = Translate.__("alert_download_offline");
				// For example, size 12 replaces "##size##" with " 12 ".
				message = message.replace("##size##", " "+ selectedVO.size +" ");
				
				
				int storedTimestamp = model.getCacheTimestamp();
				int packageTimestamp = selectedVO.timestamp;
				// Equal timestamps mean this package matches the stored cache, so the
				// already-loaded text replaces the size message.
				if(storedTimestamp == packageTimestamp)
				{
					message = Translate.__("alert_already_loaded");
				}
				

				// With no cache download running, the user confirms through a dialog; while one
				// runs, navigation happens at once without asking.
				if(controller.isDownloadingCache == false)
				{
					controller.makeAlert(message, "quickfixtitle", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
								switch(which){ 
									case DialogInterface.BUTTON_POSITIVE:
									
										
										// Values are passed as strings, e.g. timestamp 1700
										// becomes "1700". Only the positive button navigates.
										HashMap<String, String> dict = new HashMap<String, String>();
										dict.put(ExtrasKeys.TIMESTAMP, "" + selectedVO.timestamp);
										dict.put(ExtrasKeys.SIZE, "" + selectedVO.size);
										
										controller.navigateToTemplate( ATOfflineListViewController.this , selectedVO.template, "", selectedVO.link, dict);
										
									break;
								}
							}
					});
				}
				else
				{
					HashMap<String, String> dict = new HashMap<String, String>();
					dict.put(ExtrasKeys.TIMESTAMP, "" + selectedVO.timestamp);
					dict.put(ExtrasKeys.SIZE, "" + selectedVO.size);
					
					controller.navigateToTemplate( this , selectedVO.template, "", selectedVO.link, dict);	
				}
			}
			else if (selectedVO.template.equals(Template.CLEAR_OFFLINE_FILES))
			{
				// Clearing navigates without a dialog or extras; other templates are ignored.
				controller.navigateToTemplate( this , selectedVO.template, "", selectedVO.link);	
			}	
		}
	}

		public ATOfflineListVO selectedVO;
		//Adapter to show a list view with data and images
		public class ATOfflineListAdapter extends ArrayAdapter<ATOfflineListVO> 
		{
			
			
			
			/**
			 * Layout resource inflated for each new row.
			 */
			private int itemRenderer = 0;
			
		     public ATOfflineListAdapter(Context context, int resource, int textViewResourceId, List<ATOfflineListVO> objects) 
		     {
		          super(context, resource, textViewResourceId, objects);
		          this.itemRenderer = resource;

		     }
		     
		     @Override
		    public View getView(final int position, View convertView, final ViewGroup parent ) 
		     {
			    		//get row data
			    		ATOfflineListVO vo = this.getItem(position);

			    		//if view not created
			    		if (convertView == null) {
			    			
			    			// The holder is stored as the tag, so a recycled view reuses its
			    			// lookups instead of finding them again.
			    			convertView = mInflater.inflate(this.itemRenderer, null);
			    			ATListRowDescriptor holder =  new ATListRowDescriptor(convertView);
			    			
			    			if(convertView != null)convertView.setTag(holder);
			    		}
			    		
			    		// Rows alternate colours: position 0 gets COLOR_4, position 1 COLOR_2,
			    		// position 2 COLOR_4 again.
			    		String colorKey = Skin.COLOR_2;
		    			String alphaKey = Skin.COLOR_2_ALPHA;
		    			//alternate row colors
		    			if(position%2 == 0)
		    			{
		    				colorKey = Skin.COLOR_4;
		    				alphaKey = Skin.COLOR_4_ALPHA;
		    			}
		    			
		    			ATListRowDescriptor holder = null;
		    			if(convertView != null)holder =  (ATListRowDescriptor) convertView.getTag();
		    			
		    			if(holder != null)
		    			{
		    				RelativeLayout bg = holder.getSubviewHolder();
		    				bg.setBackgroundColor(ATOfflineListViewController.this.skin.getColorByKey(colorKey, alphaKey));
		    			}
		    			
		    			if(holder != null)
		    			{
		    				TextView title = holder.getTitle();
		    				
		    				title.setText(vo.name);
		    				
		    				skin.styleListText(title);

		    			}
		    			
		    			if(holder != null)
		    			{
		    				final ImageView image = holder.getIndicator();
		    				
		    				// The indicator bitmap loads asynchronously; SRC_ATOP keeps the
		    				// bitmap's shape while painting it in ACCESSORY_COLOR, and the target
		    				// density scales it for the screen.
		    				skin.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW, ATOfflineListViewController.this , new SmartImageLoaderHandler(){

		    		            @Override
		    		            public void run() { 

		    		            	if(this.bitmap != null){
		    		            		BitmapDrawable bm = new BitmapDrawable(this.bitmap);
			    		            	bm.setTargetDensity(Model.density);	
			    		            	bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR), PorterDuff.Mode.SRC_ATOP); 
			    		            	image.setBackgroundDrawable(bm);
		    		            	}
		    		            		
		    		            } 
		    		        });
		    				// Tracked so clearAllImages can drop its background later.
		    				ATOfflineListViewController.this.imageViews.add(image);
		    			}
		    			
		    			if(holder != null)
		    			{
		    				View border = holder.getBorder();
		    				// The row's bottom border takes the skin's line colour.
		    				border.setBackgroundColor(skin.getColorByKey(Skin.LINE_COLOR));
		    			}
						
			    		return convertView;
		     }
		}
}
