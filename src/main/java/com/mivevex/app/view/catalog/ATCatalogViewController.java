/*
 * Android list screen that fetches a catalogue and draws it. In onCreate it reads a link, a
 * template and a tab flag from saved state or from the launch extras, then asks the shared
 * controller to send a request that reports back through a Handler. The handler stops the loading
 * indicator and shows either an error text or an alert. Otherwise it takes the parsed list from
 * the model's parser cache, appends a footer entry outside the Mivevex app, and calls render to
 * attach the inner adapter. The adapter draws position 0 as a header, the last position as a
 * footer outside Mivevex, and every other position as an item row with alternating colours. Image
 * views that get bitmaps are collected so lifecycle callbacks can strip them and reload the
 * background.
 */
package com.mivevex.app.view.catalog;

import android.app.ListActivity;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetCatalog;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATCatalogueListVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATDescriptorBase;
import com.mivevex.app.view.descriptors.ATHomeListDescriptor;
import com.mivevex.app.view.descriptors.ATListFooterDescriptor;
import com.mivevex.app.view.descriptors.ATListHeaderDescriptor;
import com.mivevex.app.view.descriptors.ATListRowDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List screen for a catalogue: it requests data for the template and link it was started with,
 * then renders a header row, item rows and, outside the Mivevex app, a footer row.
 */
public class ATCatalogViewController extends ListActivity implements IATView{

	/**
	 * Built in onCreate and passed to controller.sendRequest; the reply message's bundle may carry
	 * an ERROR string and a RESULT key.
	 */
	private Handler _requestHandler;

	private Model model=Model.getInstance();
	private Controller controller =Controller.getInstance();
	private Skin skin =Skin.getInstance();
	
	/**
	 * Empty by default; onCreate replaces link and template from saved state or, when a key is
	 * present, from the launch extras.
	 */
	private String link="";
	private String template="";
    
	/**
	 * Null until a reply with a bundle arrives; index 0 is shown as the header and, outside the
	 * Mivevex app, the last index as the footer.
	 */
	public ArrayList<ATCatalogueListVO> dataProvider;

	
	/**
	 * Set when the IS_TAB key is present; in that mode Back quits through the controller, and the
	 * flag is passed to showQuitAppInfo.
	 */
	private Boolean activityIsTab=false;
	private LoadingController requestLoader;
	
	private ATHomeListDescriptor	descriptor;
	private ATHomeListAdapter adapter;
	private LayoutInflater mInflater;
	
	/**
	 * Every image view filled in getView is added here, so clearAllImages can drop their bitmaps
	 * in one pass.
	 */
	public ArrayList<ImageView> imageViews=new ArrayList<ImageView>();

	
	
	
	
	@Override 
	protected void onStart() {
		super.onStart();
		controller.currentActivity = this;
	}
	
	@Override
	protected void onResume()
	 {
		super.onResume();
		// Reloads the list background, because onStop removed it through clearAllImages.
		setAllImages();
		controller.currentActivity = this;
		controller.showQuitAppInfo(this,activityIsTab);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.clearImages(this,1000);
	}

	@Override
    protected void onStop() {
    	super.onStop();
    	clearAllImages();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // In tab mode Back quits the whole app and consumes the key instead of finishing just this
	    // screen.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && activityIsTab)
	    {
	        controller.quit();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	@Override
	public void clearAllImages()
	{
		// Resource 0 removes the background image that setAllImages loaded.
		getListView().setBackgroundResource(0);
		for (ImageView img: imageViews)
		{
			img.setBackgroundDrawable(null);
			img.setImageBitmap(null);
		}
		// A fresh list is assigned, so views collected later start from empty and the cleared ones
		// are no longer held.
		imageViews=new ArrayList<ImageView>();


	}
	
	
	@Override
	public void setAllImages() 
	{
		// Invalidating makes visible rows redraw through getView, which reloads their images and
		// adds them to imageViews again.
		getListView().invalidateViews();
		getListView().invalidate();
		final ListView background=getListView();
		// The background loads asynchronously; a null bitmap leaves the list without a background
		// image.
		skin.getBackgroundImage(this, new SmartImageLoaderHandler(){@Override public void run(){if (bitmap!=null){background.setBackgroundDrawable(skin.resizeBitmap(bitmap));}}});
		// A transparent cache colour hint keeps the ListView from painting a solid colour over the
		// background image while it scrolls.
		getListView().setCacheColorHint(0);
		controller.configureListView(getListView());
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    setAllImages();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the three values so that onCreate can restore them when the activity is recreated.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestLoader = new LoadingController (this);
		mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_home, null);
		descriptor = new ATHomeListDescriptor(view);
		setContentView(view);
		// Runs after setContentView, because getListView needs the inflated layout that contains
		// the list.
		setAllImages();

		if (savedInstanceState !=null)
		{
			this.link=savedInstanceState.getString(ExtrasKeys.LINK);
			this.template=savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// Only the presence of the key is checked, not its value.
			activityIsTab=savedInstanceState.containsKey(ExtrasKeys.IS_TAB);


		}
		else
		{
			Bundle extras = getIntent().getExtras();
	        if (extras != null) 
	        {
	        	if (extras.containsKey(ExtrasKeys.LINK))
	        		this.link=extras.getString(ExtrasKeys.LINK);
	        	if (extras.containsKey(ExtrasKeys.TEMPLATE))
	        		this.template=extras.getString(ExtrasKeys.TEMPLATE);
	        	if (extras.containsKey(ExtrasKeys.IS_TAB))
	        		activityIsTab= true;
	        }
		}
	       _requestHandler =  new Handler() 
			{
				 @Override
				 public void handleMessage(Message msg) 
				 {
					 // The loading indicator is stopped first, for both successful and failed
					 // replies.
					 requestLoader.stop();
					 
				 	//FEHLERBEHANDLUNG  
				     Bundle bundle = msg.getData();
				     
				     String error=null;
				     if (bundle!=null)
				    	 error = bundle.getString(ATVSRRequest.ERROR); 

				     if (error != null)
				     { 
				    	 // With no connection the error text is shown and the handler returns
				    	 // without rendering, so any earlier list stays.
				    	 if (error.equals(ATAppSettings.NO_CONNECTION))
				    	 {

    			             descriptor.getErrorText().setVisibility(View.VISIBLE);
    			             descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));

				         	 return;
				    	 }
				    	 else //falls error && kein error==NO_CONNECTION  
					     {
				    		 // For other errors the text is hidden; a parse error shows an alert
				    		 // and returns, and any other error string falls through to the cache
				    		 // lookup.
				    		 descriptor.getErrorText().setVisibility(View.INVISIBLE);
					    	 if (error.equals(ATAppSettings.PARSE_ERROR))
					    	 {
					    		 controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
					    		 return;
					    	 }
						 }
				     }
				    

				     //Ergebnis aus dem Parser-Cache holen: 
				     if (bundle!=null)
				     {
			    		 // The RESULT value is the cache key of the parser; the cast assumes that
			    		 // entry is a ParserGetCatalog.
			    		 ParserGetCatalog parser =(ParserGetCatalog) model.parserCache.get(bundle.getString(ATVSRRequest.RESULT));
			    		 dataProvider=parser.dataProvider;
				     }
				     
				     
				     if (!model.isMivevexApp())
	 				 {
					     // A non-empty list that does not end in a "footer" entry gets one
					     // appended, and the last position is later drawn as the footer row.
					     if (dataProvider!=null && !dataProvider.isEmpty() && !(dataProvider.get(dataProvider.size()-1)).template.equals("footer"))
					     {
					    	 ATCatalogueListVO footer =new ATCatalogueListVO();
					    	 footer.template="footer";
					    	 dataProvider.add(footer);
					    	 
					     }
	 				 }
					// Runs even when the bundle is null; render then does nothing while
					// dataProvider is still null.
					render();
				     
				 }
			};
       controller.sendRequest(this, template, link, _requestHandler, requestLoader);



	}

	public void render()
	{
		if (dataProvider!=null)
		{
		   // The same layout id is passed twice; the first becomes itemRenderer in the adapter's
		   // constructor.
		   adapter = new ATHomeListAdapter(this, R.layout.row_standard ,R.layout.row_standard, dataProvider );

	       (ATCatalogViewController.this).getListView().setDivider(null);
	       (ATCatalogViewController.this).getListView().setDividerHeight(0);

		   // A new adapter is built on every reply and wraps dataProvider itself, so the appended
		   // footer entry is part of its items.
		   setListAdapter(adapter);
	        (getListView()).setTextFilterEnabled(true);
		}
        
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Position 0 is the header row, so taps on it are ignored.
		if (position==0)return;

		// The tapped entry's template and link choose the next screen; the middle argument is
		// passed as an empty string.
		ATCatalogueListVO vo = (ATCatalogueListVO) l.getItemAtPosition(position);
		if (vo!=null)
  			 controller.navigateToTemplate(this, vo.template, "", vo.link); 
		
	}    

	public class ATHomeListAdapter extends ArrayAdapter<ATCatalogueListVO> 
	{

		private int itemRenderer=0;
		private int headerRenderer=R.layout.row_header;
		private int footerRenderer=R.layout.row_footer;

		public ATHomeListAdapter(Context context, int resource, int textViewResourceId, List<ATCatalogueListVO> objects) 
		{
			super(context, resource, textViewResourceId, objects);
			itemRenderer=resource;
		}
		
		@Override
		public boolean isEnabled (int position)
		{
			// Example: with five entries outside Mivevex, position 0 is the header, 1 to 3 are
			// items and 4 is the footer, so only 1 to 3 are enabled.
			if (position==0)
				return false;
			// Outside the Mivevex app the last row is the footer and cannot be selected; this
			// check must stay in step with the footer test in getView().
			if (!model.isMivevexApp() && position==dataProvider.size()-1)
				return false;
			return true;
		}
		
		/**
		 * Returning false makes the ListView ask isEnabled for each position.
		 */
		@Override
		public boolean areAllItemsEnabled ()
		{
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// Each call inflates a new view for its row type, so the convertView that was passed
			// in is replaced.
			ATCatalogueListVO vo= dataProvider.get(position);
			ATDescriptorBase holder;
			if (position==0)
			{
				convertView =mInflater.inflate(headerRenderer, null);
				holder = new ATListHeaderDescriptor(convertView);
				
			}
			else
			{

				if (!model.isMivevexApp() && position==dataProvider.size()-1)
				{	
					convertView =mInflater.inflate(footerRenderer, null);
					holder = new ATListFooterDescriptor(convertView);
					
				}
				else
				{
					convertView =mInflater.inflate(itemRenderer, null);
					holder = new ATListRowDescriptor(convertView);

				}
			}
			// The descriptor is stored as the tag so that the branches below can read it back with
			// a cast matching the row type.
			if (convertView!=null)
				convertView.setTag(holder);
			//HEADER
			if (position==0)
			{
	        	ATListHeaderDescriptor	descriptor =null;
	    		if (convertView!=null)
	    			descriptor =(ATListHeaderDescriptor) convertView.getTag();

    			if (descriptor!=null)
    				descriptor.getSubviewHolder();

    			if (descriptor!=null)
    			{
    				ImageView img=descriptor.getImage();
    				// The claim image is aligned by the skin setting: "right" or "left" pins it to
    				// that side, and any other value centres it.
    				RelativeLayout.LayoutParams lay= (RelativeLayout.LayoutParams) img.getLayoutParams();
    				String align =skin.getClaimAlignment();
    				if (lay!=null)
    				{
    					if (align.equals("right"))
    						lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    					else if (align.equals("left"))
    						lay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    					else
    						lay.addRule(RelativeLayout.CENTER_HORIZONTAL);
    				}
    				img.setLayoutParams(lay);
    				String skin_claim=Skin.CLAIM_IMAGE;
    				final ImageView image=img;
    				skin.getColorizedBitmap(skin_claim, Skin.CLAIM,ATCatalogViewController.this,new SmartImageLoaderHandler(){@Override public void run(){if (bitmap!=null){image.setImageBitmap(bitmap);}}});
    				imageViews.add(img);
    			}
			}
			//FOOTER
			else
			{
				if (!model.isMivevexApp() && position==dataProvider.size()-1)
				{
		        	ATListFooterDescriptor	descriptor =null;
		    		if (convertView!=null)
		    			descriptor =(ATListFooterDescriptor) convertView.getTag();

	    			if (descriptor!=null)
	    			{
	      				descriptor.getSubviewHolder();
	    				final ImageView image=descriptor.getImage();
	    				// The footer bitmap is scaled to Model.density and set as the background
	    				// of the footer image.
	    				skin.getColorizedBitmap(Skin.FOOTER,Skin.TABLEVIEW,ATCatalogViewController.this,new SmartImageLoaderHandler(){@Override public void run(){if (bitmap!=null){BitmapDrawable bm = new BitmapDrawable(bitmap);bm.setTargetDensity(Model.density);image.setBackgroundDrawable(bm);}}});
	    				imageViews.add(descriptor.getImage());
	    			}
				}
				//ITEMS
				else
				{
		        	if (convertView!=null && !(convertView.getTag() instanceof ATListRowDescriptor))
		        	{
		        		convertView =mInflater.inflate(itemRenderer, null);
						holder = new ATListRowDescriptor(convertView);
						if (convertView!=null)
							convertView.setTag(holder);
		        	}
                    ATListRowDescriptor	descriptor =null;
                    
                    if (convertView!=null)
						descriptor =(ATListRowDescriptor) convertView.getTag();
                    // hintergrundfarben alternieren:
	     			String colorKey=Skin.COLOR_2;
	    			String alphaKey=Skin.COLOR_2_ALPHA;
                    // Rows alternate colours: odd positions such as 1 use COLOR_2, and even
                    // positions such as 2 use COLOR_4, each with its matching alpha.
                    if (position%2==0)
                    {
         				colorKey=Skin.COLOR_4;
        				alphaKey=Skin.COLOR_4_ALPHA;
                    }

	      			
	    			if (descriptor!=null)
	    			{
	        			RelativeLayout subviewHolder=null;
						subviewHolder=descriptor.getSubviewHolder();
	     				subviewHolder.setBackgroundColor(skin.getColorByKey(colorKey,alphaKey));

	    			}
	    				

	    			if (descriptor!=null)
	    			{
		    			TextView title=descriptor.getTitle();
		    			title.setText(vo.name);
			   			skin.styleListText(title);
		    		}
	    			
	    			if (descriptor!=null)
	    			{
	    				ImageView img=descriptor.getIndicator();
	    				final ImageView image=img;
	    				// The accessory bitmap is tinted with ACCESSORY_COLOR in SRC_ATOP mode, so
	    				// only its non-transparent pixels take the colour.
	    				skin.getColorizedBitmap(Skin.ACCESSORY,Skin.TABLEVIEW,ATCatalogViewController.this,new SmartImageLoaderHandler(){@Override public void run()
		    			{if (bitmap!=null)
	    				{
	    					BitmapDrawable bm = new BitmapDrawable(bitmap);bm.setTargetDensity(Model.density);
	    					bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR),PorterDuff.Mode.SRC_ATOP);
	    					image.setBackgroundDrawable(bm);
	    				}}});
	    				imageViews.add(img);
	    			}
	    			
				}
			}
        	View border=null;

        	// Every branch assigns holder, and the row's border view, where the descriptor has
        	// one, is coloured with LINE_COLOR.
        	if (holder!=null)
        		border = holder.getBorder();
    		if (border!=null)
			{
					border.setBackgroundColor(skin.getColorByKey(Skin.LINE_COLOR));
			}
    		


			return convertView;
		}
		
		
	} 

}
