/*
 * Shows the result of one news request either as a scrollable list of feed items or as HTML in a
 * WebView. onCreate reads link, template and a tab flag from saved state or intent extras and
 * sends the request through the controller; _requestHandler gets the parser that the reply names
 * from model.parserCache, picks list mode when parser.json is set, and calls render to build the
 * matching view. Skinned images are applied by setAllImages and the row adapter. Row images are
 * kept in imageViews so that clearAllImages can blank them when the activity stops. A row click
 * opens the detail template for that item's first link.
 */
package com.mivevex.app.view.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.IForcedImageLoader;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetNewsViewerHtml;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.newsfeed.ATNewsFeedListItem;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATBlankTitleDescriptor;
import com.mivevex.app.view.descriptors.ATFeedListRowDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;

public class ATNewsViewController extends Activity implements IATView, IForcedImageLoader, AdapterView.OnItemClickListener {
	
	/**
	 * Holds the views of the view_blank layout. It is set in onCreate and nulled in onDestroy, and
	 * _requestHandler treats null as a destroyed screen.
	 */
	private ATBlankTitleDescriptor descriptor = null;
	private WebView webview = null;
	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	private Model model = Model.getInstance();
    private Button homeButton;
    /**
     * True only when the IS_TAB key is present; the key's value is ignored. When true, Back goes
     * to controller.quit instead of the default handling.
     */
    private Boolean activityIsTab = false;
	
	private String htmlContent;
	private String link = "";
	private String template = "";
	/**
	 * Set to true once a reply carries parser.json and never set back in this class. It picks the
	 * list or the WebView in render, and decides whether clearAllImages blanks the row images.
	 */
	private Boolean shouldDisplayNewsFeed = false;
	private LoadingController requestLoader;
    private LayoutInflater mInflater;
	private SmartImageLoader _imageLoader;
	/**
	 * Each ImageView that gets an asynchronous or skinned bitmap in getView or
	 * forceLoadingOfVisibleImages is added here. A reused row is added again on every bind, so a
	 * view can appear more than once.
	 */
	public  ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
    public  ListView listView;
    public  ArrayList<ATNewsFeedListItem> dataProvider;
    public  ATNewsFeedListAdapter adapter;

    /**
     * Called from onStop. It drops the background, and in list mode blanks every tracked image and
     * starts a new empty list.
     */
    public void clearAllImages() {
        descriptor.getSubviewHolder().setBackgroundResource(0);
        if (shouldDisplayNewsFeed) {
            for (ImageView img : imageViews) {
                img.setBackgroundDrawable(null);
                img.setImageBitmap(null);
            }
            imageViews = new ArrayList<ImageView>();
        }
        removeHomeButton();
    }

    /**
     * Does nothing if either reference is null. Nulling homeButton makes a repeated call harmless.
     */
    public void removeHomeButton(){
        if (homeButton != null && descriptor != null){
            descriptor.getTitleBar().removeView(homeButton);
            homeButton = null;
        }
    }
    @Override
    public void setAllImages() {
        // Runs from onCreate, onResume, onConfigurationChanged and render. It reloads the skin
        // background asynchronously, refreshes the list if one exists, and removes the home button
        // before adding it again, so only one stays in the title bar.
        final RelativeLayout background = descriptor.getSubviewHolder();
        skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
            @Override
            public void run() {
                if (bitmap != null) {
                    background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
                };
            }
        });
        // listView stays null until the first reply in list mode has been rendered.
        if (shouldDisplayNewsFeed && listView != null){
            listView.invalidateViews();
            listView.invalidate();
            // A cache colour hint of 0 makes the list draw rows over a transparent background, so
            // the skin background stays visible while scrolling.
            listView.setCacheColorHint(0);
            controller.configureListView(listView);
        }
        removeHomeButton();
        homeButton = controller.addHomeButton(this,descriptor.getTitleBar());
    }
	@Override
    protected void onStart() {
        super.onStart();
        // Keeps the controller's foreground activity in step; onResume sets it again.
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
        // clear images
        DDCallLater delayedCall = new DDCallLater();
        // Starts a delayed clearing of images through DDCallLater with a delay argument of 1000;
        // onStop clears them at once.
        delayedCall.clearImages(this, 1000);

	}

    @Override
    protected void onStop() {
        super.onStop();
        clearAllImages();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // With descriptor null, a request reply that arrives after destruction is dropped by
        // _requestHandler.
        webview = null;
        descriptor = null;
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In tab mode Back is consumed here and never reaches the default handler; every other
        // key, or Back outside tab mode, goes to super.
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && activityIsTab) {
            controller.quit();
            handled = true;
        }
        if (!handled) {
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
		// Saves the request inputs so that a recreated activity sends the same request again in
		// onCreate.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must exist before sendRequest, because the reply handler always calls
        // requestLoader.stop.
        requestLoader = new LoadingController(this);
		_imageLoader = SmartImageLoader.getSharedInstance(ATNewsViewController.this);
        // Used by the adapter to inflate row_feed views.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 	
	 	View view = inflater.inflate(R.layout.view_blank, null);
	 	view.setFocusable(true);
	 	view.setFocusableInTouchMode(true);
	 	
	 	setContentView(view);
		this.descriptor = new ATBlankTitleDescriptor(view);
        // add a home button
        homeButton = controller.addHomeButton(this,descriptor.getTitleBar());

        // style background and title bar
		this.descriptor.getBG().setBackgroundColor(skin.getColorByKey(Skin.HTML_BACKGROUND_COLOR, Skin.HTML_BACKGROUND_ALPHA));
        this.descriptor.getTitleBar().setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
        setAllImages();

		// Saved state takes precedence over intent extras. Bundle.getString returns null for a
		// missing key, so link or template can become null here.
		if (savedInstanceState != null) {
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
		}else{
			Bundle extras = getIntent().getExtras();
			// Missing extras leave the defaults, an empty link and template and a false tab flag.
			if (extras != null) {
				if(extras.containsKey(ExtrasKeys.LINK))
					link = extras.getString(ExtrasKeys.LINK);
				if(extras.containsKey(ExtrasKeys.TEMPLATE))
					template = extras.getString(ExtrasKeys.TEMPLATE);
				if (extras.containsKey(ExtrasKeys.IS_TAB))
					activityIsTab = true;
			}
		}
        // The reply comes back as a Message to _requestHandler.
        controller.sendRequest(this,template, link, _requestHandler, requestLoader);
	}
	
	/**
	 * Created during construction of the activity on the main thread, so its messages are handled
	 * on that thread and can touch views.
	 */
	private Handler _requestHandler = new Handler() {
        public void handleMessage(Message msg){
        	// The loading indicator is stopped before any result is checked, so it also ends on
        	// errors. A reply to a screen destroyed meanwhile is dropped.
        	requestLoader.stop();
        	if (descriptor == null) {
        		return;
        	}
            Bundle bundle = msg.getData();
            if (bundle != null) {
            	String error = bundle.getString(ATVSRRequest.ERROR);
            	if(error != null){
            		// With no connection, only the error text is shown and the content area stays
            		// empty. PARSE_ERROR shows an alert and stops; any other non-null error hides
            		// the text and goes on to read the result.
            		if(error.equals(ATAppSettings.NO_CONNECTION)){
            			descriptor.getErrorText().setVisibility(View.VISIBLE);
            			descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
            			return;
            		}else{
            			descriptor.getErrorText().setVisibility(View.INVISIBLE);
	            		if(error.equals(ATAppSettings.PARSE_ERROR)){
	            			controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
	            			return;
	            		}
            		}
            	}
            	// RESULT is a key into model.parserCache and names the parser that holds the
            	// reply.
            	String hash = bundle.getString(ATVSRRequest.RESULT);
            	ParserGetNewsViewerHtml parser = (ParserGetNewsViewerHtml) model.parserCache.get(hash);
            	
            	// A non-null json selects list mode and sets the title from the parser.
            	// htmlContent is stored in either case but is read only by the WebView branch of
            	// render.
            	if(parser.json != null){
            		shouldDisplayNewsFeed = true;
            		dataProvider = parser.dataProvider;
            		
            		descriptor.getTitle().setText(parser.title);
            	}
            	htmlContent = parser.htmlContent;
            	render();
            }
        }
    };
    /**
     * Builds the content for the current mode, filling the content area in both width and height.
     * Each view is created once and reused on later replies.
     */
    private void render(){
    	RelativeLayout contentView = descriptor.getContentView();
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		
		
    	if(shouldDisplayNewsFeed){
    		if(listView == null){
				listView = new ListView(this);
				contentView.addView(listView);
	    	}
    		listView.setDivider(null);
    	    listView.setDividerHeight(0);
            // Lets typed text reach the adapter's Filter.
            listView.setTextFilterEnabled(true);
            // Each render makes a new adapter over dataProvider, so any filter applied earlier is
            // dropped.
            adapter = new ATNewsFeedListAdapter(dataProvider);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setLayoutParams(lp);
            setAllImages();
            DDCallLater delayedCall = new DDCallLater();
            delayedCall.callLater(this, 1);
    	} else {
    		if(webview == null){
    			webview = new WebView(this);
    			descriptor.getContentView().addView(webview);
    	    }

			webview.setWebViewClient(new ATWebViewClient());
			webview.setBackgroundColor(Color.TRANSPARENT);
			webview.setLayoutParams(lp);

			webview.setFocusable(false);
			webview.setFocusableInTouchMode(false);
			// Mode 2 is WebSettings.LOAD_NO_CACHE, so resources are fetched from the network and
			// not from the cache.
			webview.getSettings().setCacheMode(2);

            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			// The HTML is loaded as a string in UTF-8.
			webview.loadDataWithBaseURL("", htmlContent, "text/html", "UTF-8", null);
			// The page may still be loading here. onPageFinished sets the title again once it has
			// loaded.
			descriptor.getTitle().setText(webview.getTitle());
    	}
    	// Runs in both modes, after the title text has been set.
    	skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());
    }
    
    
    //------------------------NEWS FEED VIA IDLIST
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// The index refers to adapter.list, which can be the filtered list and not dataProvider.
		// The item must have at least one link.
		ATNewsFeedListItem vo = adapter.list.get(index);
		controller.navigateToTemplate(this, Template.GET_NEWS_FEED_DETAIL, "", vo.links.get(0));
	}
	
	/**
	 * list starts as the same object as dataProvider, not a copy, and the filter replaces it with
	 * its results.
	 */
	public class ATNewsFeedListAdapter extends BaseAdapter implements Filterable {
		
	    public ArrayList<ATNewsFeedListItem> list = null;
	    
	    public ATNewsFeedListAdapter(ArrayList<ATNewsFeedListItem> dataProvider) {
	    	super();

	    	list = dataProvider;
	    }
	    
	    public void destroy(){
	    	
	    }
	
	    public int getCount() {
	        return list.size(); 
	    }
	
	    public Object getItem(int position) {
	        return list.get(position);
	    }
	
	    public long getItemId(int position) {
	        // The position is used as the id, so after filtering an item's id changes with its
	        // place in the list.
	        return position;
	    }
	    public boolean hasStableIds(){
	    	return super.hasStableIds();
	    }

	    @Override
	    public boolean isEnabled(int position) {
	
	        // Rows whose template is ABC_ID are not clickable. areAllItemsEnabled returns false,
	        // so the ListView checks this for each row.
	        return !list.get(position).template.equals(Template.ABC_ID);
	    }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
	    	ATNewsFeedListItem vo = list.get(position);
	    	
	    	// A row is inflated only when there is no view to reuse, and its descriptor is cached
	    	// as the tag so later binds can reach its views.
	    	if(convertView == null){
	    		convertView = mInflater.inflate(R.layout.row_feed, null);
	    		ATFeedListRowDescriptor holder = new ATFeedListRowDescriptor(convertView);
	    		if(convertView != null){
	    			convertView.setTag(holder);
	    		}
	    	}
	    	
	    	String color = Skin.COLOR_2;
	        String alpha = Skin.COLOR_2_ALPHA;
	        // Rows take alternate colours: even positions use COLOR_4 and odd positions COLOR_2,
	        // for example row 0 COLOR_4 and row 1 COLOR_2.
	        if(position%2 == 0){
	        	color = Skin.COLOR_4;
	        	alpha = Skin.COLOR_4_ALPHA;
	        }

            ATFeedListRowDescriptor holder = null;
            if(convertView != null){
                holder = (ATFeedListRowDescriptor) convertView.getTag();
            }
	    	
	    	ImageView logo = null;
	    	if(holder != null){
		    	logo = holder.getFeedImage();
		    	// The logo size comes from the item in dp and is converted to rounded pixels.
		    	int[] imageSize = vo.calculatedImageSize();
		    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.dpToPxRounded(imageSize[0]), Utils.dpToPxRounded(imageSize[1]));
				logo.setLayoutParams(lp);
			}
	    	

	    	if(holder != null){
            RelativeLayout bg = holder.getSubviewHolder();
            bg.setBackgroundColor(skin.getColorByKey(color, alpha));

	    	TextView title = holder.getTitle();
	    	skin.styleListText(title);

	    	title.setTextSize(12);
	    	// The text is the item text alone when the name is empty, otherwise the name and the
	    	// text on two lines.
	    	String txt = "";
	    	if(vo.name.equals("")) {
	    		txt = vo.text;
	    	} else {
	    		txt = vo.name+"\n"+vo.text;
	    	}

	    	int threshold = 100;
	    	// Longer text is cut to 100 characters and ends with "...", so a 130-character text
	    	// shows as 103 characters.
	    	if(txt.length() > threshold){
	    		title.setText(txt.substring(0, threshold)+"...");
	    	}else{
	    		title.setText(txt);
	    	}

	    	if(Model.isTablet){
	    		title.setTextSize(14);
	    	}
        	}
	        ImageView img = null;
	    	if(holder != null){
	    		img = holder.getIndicator();
	        // Homepage-link rows get the accessory image turned by -90 degrees, and all other rows
	        // get the colourised one. Both are tinted with ACCESSORY_COLOR using SRC_ATOP.
	        if(vo.template.equals(Template.GET_LINK_HOMEPAGE)){
	    		final ImageView image = img;
	    		skin.getDensityBitmapRotated(Skin.ACCESSORY, Skin.TABLEVIEW, ATNewsViewController.this, new SmartImageLoaderHandler(){
	    			@Override
	    			public void run() {
	    				if(bitmap != null){
                            Matrix matrix = new Matrix();
	    			        matrix.postRotate(-90);
                            // When memory runs out, the loader's memory cache is cleared and the
                            // rotation is tried once more. If that also fails, the unrotated
                            // bitmap is used.
                            try{
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            } catch (OutOfMemoryError e) {
                                _imageLoader.clearMemoryCache();
                                try {
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                } catch (OutOfMemoryError e2) {
                                    e2.printStackTrace();
                                }
                            }

                            BitmapDrawable bm = new BitmapDrawable(bitmap);

                            // Sets the drawable's target density to Model.density so the image is
                            // scaled for the screen.
                            bm.setTargetDensity(Model.density);
                            bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR), PorterDuff.Mode.SRC_ATOP);
                            image.setBackgroundDrawable(bm);
	    				}
	    			}
	    		});
                imageViews.add(image);
	    	} else {
                final ImageView image = holder.getIndicator();
                skin.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW, ATNewsViewController.this, new SmartImageLoaderHandler() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            BitmapDrawable bm = new BitmapDrawable(bitmap);
                            bm.setTargetDensity(Model.density);
                            bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR), PorterDuff.Mode.SRC_ATOP);
                            image.setBackgroundDrawable(bm);
                        }
                    }
                });
                imageViews.add(image);
	    	}
    	}
	    	if(logo != null){

        	// The memory cache is keyed by the MD5 of the full image URL. A cache hit is shown at
        	// once; on a miss the view is first cleared so a reused row does not keep the previous
        	// item's picture. The view is tagged with its URL, so that a late load for an item it
        	// showed before is not drawn.
        	logo.setTag(vo.completeURL());
        	Bitmap cachedBitmap = _imageLoader.getBitmapFromMemCache(controller.MD5(vo.completeURL()));
            logo.setImageBitmap(cachedBitmap);
            if (cachedBitmap == null){
                final ImageView image = logo;
                final String url = vo.completeURL();
                _imageLoader.getImageBitmap(Utils.getURLFromString(vo.completeURL()), null, new SmartImageLoaderHandler() {
                    @Override
                    public void run() {
                        if (!url.equals(image.getTag())) {
                            return;
                        }
                        if(bitmap == null){
                            bitmap = _imageLoader.getResourcesBitmap(getResources(),R.drawable.placeholder);
                        }
                        image.setImageBitmap(bitmap);
                    }
                });
                imageViews.add(image);
            }
	    	}
	    	
	    	// Rows with an empty image URL hide both the logo and the indicator.
	    	if(!vo.completeURL().equals("")){
	    		if(logo != null){
	    			logo.setVisibility(View.VISIBLE);
	    		}
	    		if(img != null){
	    			img.setVisibility(View.VISIBLE);
	    		}
	    	}else{
	    		if(logo != null){
	    			logo.setVisibility(View.GONE);
	    		}
	    		if(img != null){
	    			img.setVisibility(View.GONE);
	    		}
	    	}

            View border = null;
            if(holder != null){
                border = holder.getBorder();
            }

            if(border != null){
                border.setBackgroundColor(skin.getColorByKey(Skin.LINE_COLOR));
            }

	        return convertView;
	    }
	
		/**
		 * Each call returns a new Filter. It compares names against the full dataProvider, not
		 * against the current list.
		 */
		@Override
		public Filter getFilter() {
			return new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {

					// The results replace the adapter's list. An empty result invalidates the
					// list, and any other result notifies a data change.
					list = (ArrayList<ATNewsFeedListItem>)results.values;
			        if (results.count > 0) {
			            notifyDataSetChanged();
			        } else {
			            notifyDataSetInvalidated();
			        }
			        // Binds logos for the rows now on screen, since the filtered list can show
			        // different items.
			        forceLoadingOfVisibleImages();

				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    // No constraint : return the complete list
                    if (constraint.length() == 0) {
                        results.values = dataProvider;
                        results.count = dataProvider.size();
                    }
                    // Filter data
                    else {
                        ArrayList<ATNewsFeedListItem> mlist = new ArrayList<ATNewsFeedListItem>();
                        for (ATNewsFeedListItem vo : dataProvider) {
                            // Names shorter than the constraint are skipped so that subSequence
                            // can't go out of range.
                            if(vo.name.length() >= constraint.length()){
                                if (vo.name.subSequence(0,constraint.length()).toString().toUpperCase().equals(constraint.toString().toUpperCase())) {
                                    if(!vo.completeURL().equals("")){
                                        mlist.add(vo);
                                    }
                                }
                            }
                        }
                        results.values = mlist;
                        results.count = mlist.size();
                    }

                    return results;

				}
				
			};
		}
	}
	/**
	 * Child view 0 is taken as position first, so both advance together. If the list has no rows
	 * laid out yet, the last visible position is negative and model.prerenderImages is used
	 * instead, capped at the list size. With 5 items and prerenderImages 10, last becomes 5, and
	 * index 5 is skipped by the size check inside the loop.
	 */
	public void forceLoadingOfVisibleImages() {
        if (adapter == null || adapter.list == null || adapter.list.size() == 0) return;

		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		if(last < 0){
			last = model.prerenderImages;
		}
		if(last > adapter.list.size()){
			last = adapter.list.size();
		}
		int viewIndex = 0;
		for (int i = first; i <= last; i++){
			RelativeLayout row = (RelativeLayout) listView.getChildAt(viewIndex);
            if (row != null) {
                // Reads the feed image through a new descriptor over the row rather than through
                // the row's tag.
                ATFeedListRowDescriptor desc = new ATFeedListRowDescriptor(row);
                ImageView img = desc.getFeedImage();
                if( i < adapter.list.size()){
                    ATNewsFeedListItem vo = adapter.list.get(i);
                    Bitmap cachedBitmap = _imageLoader.getBitmapFromMemCache(controller.MD5(vo.completeURL()));
                    img.setImageBitmap(cachedBitmap);
                    if (cachedBitmap == null){
                        final ImageView image = img;
                        _imageLoader.getImageBitmap(Utils.getURLFromString(vo.completeURL()), null, new SmartImageLoaderHandler() {
                            @Override
                            public void run() {
                                if(bitmap == null){
                                    bitmap = _imageLoader.getResourcesBitmap(getResources(),R.drawable.placeholder);
                                }
                                image.setImageBitmap(bitmap);
                            }
                        });
                        imageViews.add(image);
                    }
                }
            }
            viewIndex += 1;
		}
	}
	
	
	/**
	 * Updates the title when a page has loaded and opens clicked links
	 * in an external browser.
	 */
	private class ATWebViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Sets the title to the loaded page's title.
			descriptor.getTitle().setText(view.getTitle());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link the page tries to open goes to an ACTION_VIEW intent. Returning true
			// keeps the WebView from loading it itself.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	startActivity(browserIntent);

			return true;
		}
		
	}
}
