/*
 * Shows the favourites as a grid of image thumbnails under a styled title bar, with an Edit/Cancel
 * toggle in the title bar and a one-button toolbar at the bottom. In normal mode, tapping a cell
 * navigates to that favourite's template, and the toolbar button opens the favourite tool list. In
 * edit mode, taps toggle each item's selected flag, and a delete button appears once at least one
 * item is selected. The shared editMode flag drives the title text, the toolbar built by
 * arrangeToolbar and the selection indicators drawn by ImageAdapter.getView. Thumbnails come
 * through a shared SmartImageLoader, first from its memory cache and then asynchronously, and are
 * released on stop and by a delayed call scheduled on pause.
 */
package com.mivevex.app.view.favorites;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.IForcedImageLoader;
import com.mivevex.app.component.ToolbarButton;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.favorites.ATFavoriteJSONItem;
import com.mivevex.app.model.favorites.ATFavoriteJSONModel;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATGridWithTitleAndToolbarDescriptor;
import com.mivevex.app.view.descriptors.ATGridWithTitleDescriptor;
import com.mivevex.app.view.descriptors.ATProductThumbDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the activity, the grid's item-click listener and the IForcedImageLoader whose
 * forceLoadingOfVisibleImages runs when scrolling stops. The Model, Controller and Skin instances
 * come from getInstance once per activity instance.
 */
public class ATFavoriteListViewController extends Activity implements OnItemClickListener, IForcedImageLoader,IATView{
	
	/**
	 * First row of the bottom toolbar table; arrangeToolbar and clearToolbar add and remove
	 * buttons here, so it must be assigned before either runs.
	 */
	private TableRow row;
	private Model model = Model.getInstance();
	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	private ATGridWithTitleAndToolbarDescriptor descriptor;
	/**
	 * Replaced with a new model in onCreate and again in every onResume; its dataProvider list is
	 * indexed by grid position throughout, so grid positions and list indices must stay aligned.
	 */
	private ATFavoriteJSONModel favoriteList;
	/**
	 * True when launched or restored with the IS_TAB key; then the back key quits through the
	 * controller instead of being handled normally.
	 */
	private Boolean activityIsTab = false;
	protected String link = "";
	protected String template = "";
	private ImageAdapter adapter;
	private GridView gridView;
	private SmartImageLoader _imageLoader;
	private LayoutInflater mInflater;
	private Button homeButton;
	/**
	 * Shared by the Edit button, onItemClick, arrangeToolbar and ImageAdapter.getView; flipping it
	 * without refreshing the adapter and the toolbar leaves indicators and buttons stale.
	 */
	private Boolean editMode = false;
	/**
	 * Collects every ImageView bound by getView, so clearAllImages can blank them all; it keeps
	 * growing until that method replaces it.
	 */
	public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	public ArrayList<ToolbarButton> toolbarButtons = new ArrayList<ToolbarButton>();

	protected TableLayout toolbar;
	
	public ATFavoriteListViewController() {
	}

	/**
	 * Releases bitmaps and drawables held by the screen: the background, the home button, every
	 * bound thumbnail and the toolbar icons. Called from onStop; setAllImages restores all but the
	 * thumbnails, which come back when the grid rebinds its cells.
	 */
	public void clearAllImages() {
		this.descriptor.getSubviewHolder().setBackgroundResource(0);
		this.removeHomeButton();
		for (ImageView img : this.imageViews) {
			img.setImageBitmap(null);
			img.setBackgroundDrawable(null);
		}
		// A fresh list keeps thumbnails bound later apart from the ones just cleared.
		this.imageViews = new ArrayList<ImageView>();

		this.clearToolbar();
	}

	public void removeHomeButton() {
		// The descriptor check lets this run even before onCreate has built the layout.
		if (this.homeButton != null && this.descriptor != null) {
			this.descriptor.getTitleBar().removeView(this.homeButton);
			this.homeButton = null;
		}
	}

	/**
	 * Drops toolbar icons and views; it relies on row having been assigned in onCreate, otherwise
	 * removeAllViews fails on null.
	 */
	public void clearToolbar() {
		for (ToolbarButton button : this.toolbarButtons) {
			button.setBackgroundDrawable(null);
		}

		this.row.removeAllViews();
		this.toolbarButtons = new ArrayList<ToolbarButton>();
	}

	/**
	 * Reapplies what clearAllImages removed: grid setup with the scroll listener, the skin
	 * background, the home button and the toolbar. It needs descriptor and row to exist, which is
	 * why onCreate calls it only after assigning the toolbar row.
	 */
	public void setAllImages() {
		
		if (this.gridView != null) {
			this.gridView.setCacheColorHint(Color.TRANSPARENT);
			this.gridView.invalidateViews();
			this.gridView.invalidate();
			this.controller.configureGridView(this.gridView,_scrollListener);
		}
		
		final RelativeLayout background = this.descriptor.getSubviewHolder();
		// The background arrives asynchronously; the handler applies it only when a bitmap was
		// delivered, so a failed load leaves the holder without a background.
		this.skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if (bitmap != null) {
					
					Drawable db = ATFavoriteListViewController.this.skin.resizeBitmap(bitmap);
					background.setBackgroundDrawable(db);
				}
			}
		});

		// Removing first keeps repeated calls from stacking several home buttons in the title bar.
		this.removeHomeButton();
		this.homeButton = this.controller.addHomeButton(this, this.descriptor.getTitleBar());

		this.arrangeToolbar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers this screen as the controller's current activity; onResume repeats this.
		this.controller.currentActivity = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.clearAllImages();
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.controller.currentActivity = this;
		// Each resume starts from a newly constructed favourites model and an empty adapter, and
		// then render chooses between the grid and the empty-state text.
		favoriteList = new ATFavoriteJSONModel();
		adapter = new ImageAdapter(this, new String[]{});
		gridView.invalidateViews();
		gridView.setAdapter(adapter);
		this.render();
		this.setAllImages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DDCallLater delayedCall = new DDCallLater();
		// Schedules image clearing through DDCallLater with 1000 as its delay argument instead of
		// clearing right away.
		delayedCall.clearImages(this, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Destroys the adapter and drops the grid reference; any later use of gridView in this
		// instance needs onNewIntent to reassign it first.
		this.destroyContent();

		this.controller.debug(ATAppSettings.TAG_CREATE, this.getLocalClassName() + " onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;

		// Back is consumed only in tab mode; any other key, or back outside tab mode, goes to the
		// platform default.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.activityIsTab) {
			this.controller.quit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Skipped when the model has no data list, since no cells are laid out to resize.
		if (this.favoriteList.dataProvider != null) {
			// A new orientation or size changes the column width, which getView reads from
			// Model.columnWidth for every thumbnail, so the width is recomputed before the adapter
			// and grid refresh.
			this.controller.calculateColumnWidth();
			this.adapter.notifyDataSetChanged();
			gridView.setColumnWidth(Model.columnWidth);
			gridView.invalidateViews();

			this.setAllImages();

			this.gridView.invalidateViews();
			new DDCallLater().callLater(this, 1000);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Persists link, template and the tab flag so onCreate can restore them when the activity
		// is recreated.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.favoriteList = new ATFavoriteJSONModel();

		this._imageLoader = SmartImageLoader.getSharedInstance(this);

		this.mInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

		// The column width must be known before any cell is bound, since getView sizes each
		// thumbnail from it.
		this.controller.calculateColumnWidth();
		
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		  View view = inflater.inflate(R.layout.view_grid_toolbar, null);
	        setContentView(view);
	        descriptor = new ATGridWithTitleAndToolbarDescriptor(view);
		
	    this.gridView = descriptor.getGrid();
	    
	    descriptor.getTitle().setText(Translate.__("Favorites"));
		this.skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());
		
		descriptor.getErrorText().setText(
				Translate.__("no_favorites_title") + "\n" + Translate.__("no_favorites_message"));
		
		final RelativeLayout titlebar = descriptor.getTitleBar();
		final ATGridWithTitleDescriptor desc = descriptor;
		 Button button = new Button(this);
	        button.setText(Translate.__("Edit"));
	        button.setTypeface(this.skin.getFont());

	        button.setBackgroundColor(this.skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
	        button.setTextColor(this.skin.getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR, Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA));
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

	        button.setLayoutParams(lp);
	        // Toggles edit mode, switching the button label between Edit and Cancel and the title
	        // between Favorites and Select objects. It then refreshes the grid so the selection
	        // indicators show or hide, and rebuilds the toolbar for the new mode.
	        button.setOnClickListener(new OnClickListener() {

	            public void onClick(View v) {
		        	Button b = (Button)v;
		            if (b.getText() == Translate.__("Edit"))
		            {
		            	b.setText(Translate.__("Cancel"));
		            	desc.getTitle().setText(Translate.__("Select objects"));
		            	editMode = true;
		            }
		            else
		            {
		            	b.setText(Translate.__("Edit"));
		            	desc.getTitle().setText(Translate.__("Favorites"));
		            	editMode = false;
		            }
		            if( adapter != null){
		            	adapter.notifyDataSetChanged();
		            }
		            arrangeToolbar();
	            }
	        });
	        titlebar.addView(button);
		
		this.controller.configureGridView(this.gridView,_scrollListener);

		this.toolbar = descriptor.getBottomBar();
		this.row = (TableRow) this.toolbar.getChildAt(0);
		this.toolbar.setBackgroundColor(this.skin.getColorByKey(Skin.TOOLBAR_COLOR, Skin.TOOLBAR_COLOR_ALPHA));

		// Must come after row is assigned, because setAllImages ends in arrangeToolbar, which
		// clears the row.
		this.setAllImages();

		// A restored state takes precedence over the launch intent; in both cases only the
		// presence of the IS_TAB key marks tab mode, not its value.
		if (savedInstanceState != null) {
			this.link = savedInstanceState.getString(ExtrasKeys.LINK);
			this.template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			this.activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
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

		// onResume calls render again, so on first launch the grid is built twice.
		this.render();		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent discards the current adapter and re-reads the grid from the layout before
		// rendering, since destroyContent sets gridView to null.
		this.destroyContent();
		this.gridView = descriptor.getGrid();
		this.render();
	}

	/**
	 * Rebuilds the grid adapter from favoriteList.dataProvider and switches between the grid with
	 * its toolbar and the empty-state text. Detaching the adapter first means no cell is bound
	 * against a list that is about to change. It ends by re-registering the click listener,
	 * rebuilding the toolbar and scheduling a delayed call.
	 */
	private void render() {
		this.gridView.invalidateViews();
		this.gridView.setAdapter(null);
		// A missing list and an empty list both fall into the empty-state branch, which also hides
		// the toolbar.
		if ((this.favoriteList.dataProvider != null) && (this.favoriteList.dataProvider.size() > 0)) {
			// The adapter gets one entry per favourite, whatever its image value holds.
			String[] imageList = new String[this.favoriteList.dataProvider.size()];
			int index = 0;
			
			for (ATFavoriteJSONItem product : this.favoriteList.dataProvider) {
				// Only the image strings are passed; getView reads the full item from dataProvider
				// by position, so the array mainly fixes the cell count.
				imageList[index++] = product.image;
			}
			if(imageList.length > 0){
			this.adapter = new ImageAdapter(this, imageList);
			this.descriptor.getErrorText().setVisibility(View.INVISIBLE);
			}
			else{
				this.adapter = new ImageAdapter(this, new String[]{});
				this.descriptor.getErrorText().setVisibility(View.VISIBLE);
			}
			this.gridView.setAdapter(this.adapter);
			this.toolbar.setVisibility(View.VISIBLE);
		}

		else {
			this.descriptor.getErrorText().setTypeface(this.skin.getFont());
			this.descriptor.getErrorText().setVisibility(View.VISIBLE);
			this.toolbar.setVisibility(View.INVISIBLE);
		}
		this.gridView.setOnItemClickListener(this);
		this.arrangeToolbar();
		// Schedules DDCallLater.callLater with this activity and 1000 as its delay argument after
		// every render.
		new DDCallLater().callLater(this, 1000);
	}

	private void destroyContent() {
		// gridView is dropped only together with an existing adapter; with no adapter, the grid
		// reference is kept.
		if (this.adapter != null) {
			this.adapter.destroy();
			this.adapter = null;
			this.gridView = null;
		}
	}

	/**
	 * Rebuilds the single toolbar button for the current mode. In edit mode the selected items are
	 * collected now, so the delete button acts on exactly the items selected at build time;
	 * onItemClick calls this after every toggle, keeping that captured list current. With nothing
	 * selected in edit mode, the toolbar stays empty.
	 */
	private void arrangeToolbar() {
		this.clearToolbar();

		this.toolbarButtons = new ArrayList<ToolbarButton>();

		if(editMode)
		{
			final ArrayList<ATFavoriteJSONItem> removeList = new ArrayList<ATFavoriteJSONItem>();
			int count = 0;
			// Example: three favourites with the second and third selected give count 2 and a
			// removeList of those two items, so a trash button is shown.
			for(ATFavoriteJSONItem item : this.favoriteList.dataProvider)
			{
				if(item.selected == true)
				{
					count ++;
					removeList.add(item);
				}
			}

			if(count > 0 )
			{
				LayoutParams layout = new LayoutParams(Utils.dpToPxRounded(30), Utils.dpToPxRounded(30));
				final ToolbarButton btn = new ToolbarButton(this,"delete");
				skin.getBitmapForToolbar("trash",Skin.ICONS, this, new SmartImageLoaderHandler(){
					public void run(){
						if(bitmap != null )
						{
							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.TOOLBAR_TINT_COLOR, Skin.TOOLBAR_TINT_COLOR_ALPHA),PorterDuff.Mode.SRC_ATOP);

							btn.setBackgroundDrawable(bm);

						}
					}

				});
	        	this.toolbarButtons.add(btn);
				btn.setOnClickListener(new OnClickListener(){
					public void onClick(View v)
					{
						ToolbarButton b = (ToolbarButton)v;
						if(b != null )
						{
							// Hands the captured items to favoriteList.removeFavorites; render
							// then rebuilds the adapter and the toolbar from the resulting list.
							favoriteList.removeFavorites(removeList);
							render();
						}
					}
				});
				btn.setLayoutParams(layout);
				this.row.addView(btn);
			}
		}
		else{
			
			 
	    	LayoutParams layout = new LayoutParams(Utils.dpToPxRounded(30), Utils.dpToPxRounded(30));
	    	final ToolbarButton btn = new ToolbarButton(this,"favorites");
	    	// The icon is tinted with the toolbar tint color once the asynchronous load delivers a
	    	// bitmap; until then, the button has no background drawable.
	    	skin.getBitmapForToolbar(Template.GET_FAVORITES,Skin.ICONS, this, new SmartImageLoaderHandler(){
	    		public void run(){
	    			if(bitmap != null )
	    			{
	    				BitmapDrawable bm = new BitmapDrawable(bitmap);
	    				bm.setTargetDensity(Model.density);
	    				bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.TOOLBAR_TINT_COLOR, Skin.TOOLBAR_TINT_COLOR_ALPHA),PorterDuff.Mode.SRC_ATOP);

	    				btn.setBackgroundDrawable(bm);

	    			}
	    		}

	    	});
	        this.toolbarButtons.add(btn);
			btn.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	                ToolbarButton b = (ToolbarButton)v;
	                if(b != null )
	                {
	                	// Opens the favourite tool list template with an empty link prefix and a
	                	// fixed path.
	                	controller.navigateToTemplate(ATFavoriteListViewController.this, Template.GET_FAVORITE_TOOLLIST, "", "/promat/getFavoriteToolList");
	                }
	            }
	        });
	        btn.setLayoutParams(layout);
		this.row.addView(btn);
		}
		this.calculateToolbarDimensions();
	}
	
	/**
	 * Gives every toolbar child a top margin of 8 pixels. Each child of row is cast to
	 * ToolbarButton, so only ToolbarButtons may be added to it.
	 */
	private void calculateToolbarDimensions() {

		for (int i = 0; i < this.row.getChildCount(); i++) {
			ToolbarButton btn = (ToolbarButton) this.row.getChildAt(i);
			if (btn != null) {
				LayoutParams layout = (LayoutParams) btn.getLayoutParams();
				if (layout != null) {
					layout.setMargins(0, 8, 0, 0);
				}
				btn.setLayoutParams(layout);
			}
		}
	}
	
	 /**
     * Loads the images of the currently visible grid cells.
     */
    public void forceLoadingOfVisibleImages()
    {
    	// Nothing to load when there are no favourites.
    	if (this.favoriteList.dataProvider == null || this.favoriteList.dataProvider.size() == 0) return;

    	GridView grid = this.gridView;
    	int first = grid.getFirstVisiblePosition();
    	int last = grid.getLastVisiblePosition();
 
    	// Not loaded yet ?
    	if (last < 0) {
    		// Before the grid has laid out any cells, getLastVisiblePosition is negative, so the
    		// model's prerender count serves as the upper position instead.
    		last = model.prerenderImages;
    	}
        
    	// Only last up to count
    	if (last > this.favoriteList.dataProvider.size()) {
    		// Limits the upper position to the size of the favourites list.
    		last = this.favoriteList.dataProvider.size();
    	}
        
    	// For all possible views
    	int viewIndex = 0; // start at 0 since, only visible views are returned
    	// Positions first to last map to child indices 0 upward, because getChildAt counts only
    	// visible children; for example, first 6 and last 11 visit children 0 to 5. Missing
    	// children are skipped but still advance the child index.
    	for(int i=first;i<=last;i++){
            RelativeLayout thumb = (RelativeLayout)grid.getChildAt(viewIndex);
            
    		if(thumb != null)
            {
	    		ATProductThumbDescriptor desc = new ATProductThumbDescriptor(thumb);
	    		final ImageView img = desc.getImage();
	            
	            // Product
	    		final ATFavoriteJSONItem vo = this.favoriteList.dataProvider.get(i);
	            
                // Set thumb from cache, if possible
	            img.setImageBitmap(this._imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(vo.image)));
	            
	            //slower step by step loading of images if needed
	            final ImageView image = img;
			    // The bitmap cached under the MD5 of the image string is shown at once, possibly
			    // null; this call then fetches the URL and replaces it when a bitmap arrives.
			    this._imageLoader.getImageBitmap( Utils.getURLFromString(vo.image), null, new SmartImageLoaderHandler() {
	                @Override
	                public void run() {
	                    if(bitmap != null)
	                    {
	                    	image.setImageBitmap(bitmap);
	                    }
	                }
			    });
            }
            viewIndex++;
    	}
    }
	
	/**
	 * Loads visible thumbnails only when scrolling settles to idle, so touch and fling scrolling
	 * never trigger loads; the listener reaches the grid through controller.configureGridView.
	 */
	private OnScrollListener _scrollListener = new OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				forceLoadingOfVisibleImages();
				break;
			default:
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};


	/**
	 * In edit mode, a tap flips the item's selected flag, redraws the indicators and rebuilds the
	 * toolbar so the delete button appears or disappears. Otherwise, the tap navigates to the
	 * item's template, link prefix and link, passing its image under the IMAGE key.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.controller.debug(ATAppSettings.TAG_LOG, view.toString());

		// Product
		ATFavoriteJSONItem vo = this.favoriteList.dataProvider.get(position);

		if(editMode){
			vo.selected = !vo.selected;
			adapter.notifyDataSetChanged();
			this.arrangeToolbar();
		}
		else
		{
		
		// Process parameter
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put(ExtrasKeys.IMAGE, vo.image);

		// Process click
		this.controller.navigateToTemplate(this, (vo.template), vo.linkPrefix, (vo.link), dict);
		}

	}
	

    /**
     * Supplies one cell per entry of the image array but binds each cell from
     * favoriteList.dataProvider at the same position, so the array and the list must have the same
     * length.
     */
    public class ImageAdapter extends BaseAdapter{
        
        /**
         * Init
         * @param activity
         * @param items
         */
        public ImageAdapter(Activity activity, String[] items) {
            
            if( items == null || items.length == 0 )
            	list = new String[0];
            this.activity = activity;
            list = items;
            if(items != null)
           	 imgList = new ImageView[items.length];
		}
        
        /**
         * @return number of items
         */
        public int getCount() {
            return list.length;
        }
 
        /**
         * Get Item
         */
        public Object getItem(int position) {
            return list[position];
        }
 
        /**
         * Get ID
         */
        public long getItemId(int position) {
            return position;
        }
        
        @SuppressLint("NewApi")
		public boolean hasStableIds() {
            return super.hasStableIds();
        }
        public void destroy()
        {
        }
            
          private ImageView[] imgList = null;
          private Activity activity;
          private String[] list = null;
 
          /**
           * Binds one thumbnail cell, reusing convertView only when its tag is an
           * ATProductThumbDescriptor and inflating a new view otherwise. It then hides the title,
           * sets the image from the cache and asynchronously, sizes it to the column width and
           * redraws the selection indicator. It returns null when dataProvider has no item at the
           * position.
           */
          public View getView(final int position, View convertView, ViewGroup parent)
          {
          	
          	
          	
              ATProductThumbDescriptor holder = null;
              ATFavoriteJSONItem vo;
              try{
                  vo = favoriteList.dataProvider.get(position);
              }
              catch(Exception e)
              {
              	e.printStackTrace();
              	return null;
              }

              if (convertView == null)
              {
                  convertView = mInflater.inflate(R.layout.thumb_project, null);
                  holder = new ATProductThumbDescriptor(convertView);
                  if(convertView != null)
                  {
                      convertView.setTag(holder);
                  }
              }

              //sometimes convertView is not null but also not of type ATProductThumbDescriptor;
              //in that case recreate convertView from scratch
              if (convertView != null && !(convertView.getTag() instanceof ATProductThumbDescriptor))
              {
              	
                  convertView = mInflater.inflate(R.layout.thumb_project, null);
                  holder = new ATProductThumbDescriptor(convertView);
                  if(convertView != null)
                  {
                      convertView.setTag(holder);
                  }
              }
          
              
              // The holder is always read from the tag, so freshly inflated and recycled views are
              // bound the same way.
              if(convertView != null)
              {
            	  holder = (ATProductThumbDescriptor) convertView.getTag();
              }
              // Style the title footer and keep it hidden
          	TextView title = holder.getTitle();
          	title.setTextColor(skin.getColorByKey(Skin.THUMB_FOOTER_TEXT_COLOR));
              skin.styleProjectThumbFooter(title);
              
          	title.setVisibility(View.INVISIBLE);
          	title.setText("");
          	title.invalidate();
          	title.computeScroll();

              
              title.setBackgroundColor(skin.getColorByKey(Skin.THUMB_FOOTER_BACKGROUND_COLOR, Skin.THUMB_FOOTER_BACKGROUND_ALPHA));
          	// A favourite with an empty name gets a transparent footer instead of the skin's
          	// footer background.
          	if(vo != null && vo.name.equals("") )
          	{
          		title.setBackgroundColor(Color.TRANSPARENT);
          	}
             	
          	final ImageView img = holder.getImage();
          	
          	img.setBackgroundColor(Color.WHITE);
              
          	// Same two-step load as forceLoadingOfVisibleImages: the bitmap cached under the MD5
          	// of the image string first, then an asynchronous fetch that replaces it.
          	if(vo != null){
          		img.setImageBitmap(_imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(vo.image)));
                
                //slower step by step loading of images if needed
                final ImageView image = img;
                _imageLoader.getImageBitmap(Utils.getURLFromString(vo.image), null, new SmartImageLoaderHandler() {
                    @Override
                    public void run() {
                        if(bitmap != null)
                        {
                        	image.setImageBitmap(bitmap);
                        }
                    }
                });
          	}

          	// Square thumbnails whose side is Model.columnWidth, which onCreate and
          	// onConfigurationChanged recompute.
          	img.setLayoutParams(new RelativeLayout.LayoutParams(Model.columnWidth, Model.columnWidth));
          	
          	// Recycled views are added again on each bind, so the list can hold the same ImageView
          	// several times.
          	imageViews.add(img);
          	
          	
          	// The indicator is removed and recreated on every bind; without this, recycled cells
          	// would gather one indicator per bind.
          	View oldIndicator = holder.getSubviewHolder().findViewWithTag("selected_indicator");
          	if(oldIndicator != null)
          	{
          		holder.getSubviewHolder().removeView(oldIndicator);
          	}
          	ImageView indicator = new ImageView(img.getContext());
          	indicator.setBackgroundResource(R.drawable.selected);
          	indicator.setTag("selected_indicator");
          	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
          	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          	lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

      		indicator.setLayoutParams(lp);
      		
          	// The indicator is visible only when the item is selected and edit mode is on, so
          	// leaving edit mode hides the indicators while keeping the selected flags.
          	if(vo != null){
          		if(vo.selected && editMode)
          		{
          			indicator.setVisibility(View.VISIBLE);
          		}
          		else{
          			indicator.setVisibility(View.INVISIBLE);
          		}
          	}
          	
      		holder.getSubviewHolder().addView(indicator);
          	
              //return the whole view
              return convertView;
          }
    }
	

}
