/*
 * Shows a search bar above a product grid: entering at least three characters and tapping the
 * button or the keyboard search action sends a product-list search through the shared controller.
 * `_requestHandler` reads the parsed products from `model.parserCache` into `dataProvider`, and
 * `render` builds an `ImageAdapter` whose cells read those products by position. Each image view
 * is first set from the image loader's memory cache and then from an asynchronous load. Visible
 * cells are reloaded when scrolling goes idle or when the model's flag asks for it. Skin images
 * are applied in `onCreate`, `onResume` and on configuration changes, and released in `onStop`
 * through the views recorded in `imageViews`.
 */
package com.mivevex.app.view.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.IForcedImageLoader;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetSearch;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATProductVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATProductThumbDescriptor;
import com.mivevex.app.view.descriptors.ATSearchGridWithTitleDescriptor;
import com.dorvotec.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ATSearchListViewController extends Activity implements OnItemClickListener, IForcedImageLoader, IATView  {

	/**
	 * Replaced on each `render` and on each new search, so cells always index into the current
	 * `dataProvider`.
	 */
	private ImageAdapter adapter;

	/**
	 * Saved and restored with the instance state; `doSearch` builds its own request path instead
	 * of using it.
	 */
	protected String link = "";
	private GridView gridView = null;
	private SmartImageLoader _imageLoader;
	public ArrayList<ATProductVO> dataProvider;
	/**
	 * Wraps the inflated layout and hands out the title bar, grid, search input, button and error
	 * text; most methods here dereference it, so it must be set in `onCreate` before they run.
	 */
	private ATSearchGridWithTitleDescriptor descriptor;
	private LoadingController requestLoader;
	private LayoutInflater mInflater;
	/**
	 * Passed to `controller.sendRequest` with every search and kept across instance-state saves.
	 */
	private String template = "";
	/**
	 * True while a search request is in flight, which blocks further searches until
	 * `_requestHandler` resets it.
	 */
	private Boolean onlySearchOnce = false;

	// Singletons
	private Model model = Model.getInstance();
	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();

	private Button homeButton;
	/**
	 * When true, Back quits through the controller instead of using the default key handling.
	 */
	private Boolean activityIsTab = false;

	/**
	 * Every image view that received a bitmap, so `clearAllImages` can drop the bitmaps; it is
	 * replaced by a fresh list after each clear.
	 */
	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

	// EventHandling
	private OnScrollListener _scrollListener = new OnScrollListener() {

		// onScroll wird nicht zu jedem on ScrolLStateChanged Event aufgerufen!
		// Deswegen muss hier ein Flag gesetzt werden, das im ersten Scrollevent nach dem vergroessern des scrolledspace abgefragt wird
		// um die images zu laden
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			if(model.forceLoadingAfterAppendingMoreProducts) {
				forceLoadingOfVisibleImages();
				// Reset after one forced load so later scroll callbacks do not reload the same
				// cells again.
				model.forceLoadingAfterAppendingMoreProducts = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				// Images are loaded only once the grid comes to rest; touch scrolling and flinging
				// load nothing.
				forceLoadingOfVisibleImages();
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				// Scroll schwer
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				// Scroll fly
				break;
			}
		}
	};

	@Override
	public void clearAllImages() {
		// Counterpart of `setAllImages`: it removes the skin background, the home button and the
		// search icon, and nulls every recorded cell bitmap.
		descriptor.getSubviewHolder().setBackgroundResource(0);
		removeHomeButton();
		for(ImageView img:imageViews) {
			img.setImageBitmap(null);
			img.setBackgroundDrawable(null);
		}
		imageViews = new ArrayList<ImageView>();
		descriptor.getButton().setImageDrawable(null);
	}

	public void removeHomeButton() {
		// Without the descriptor there is no title bar to remove from, so the button reference is
		// kept in that case.
		if(homeButton != null && descriptor != null) {
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
	}

	public void setAllImages() {
		if(gridView != null) {
			gridView.setCacheColorHint(0);
			gridView.invalidateViews();
			gridView.invalidate();
			// Re-applies the grid configuration with the same scroll listener that `onCreate`
			// installs.
			controller.configureGridView(gridView, _scrollListener);
		}

		final RelativeLayout background = descriptor.getSubviewHolder();
		skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if(bitmap!=null)
					background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
			}
		});
		
		// Removing first keeps a single home button in the title bar when this runs again on
		// resume or rotation.
		removeHomeButton();
		homeButton = controller.addHomeButton(this, descriptor.getTitleBar());
		final ImageButton button = descriptor.getButton();
		// The search icon is loaded asynchronously, then tinted with the navigation bar tint
		// colour through `SRC_ATOP`, which recolours only the icon's opaque pixels.
		skin.getColorizedBitmap(Skin.SEARCH, Skin.TABBAR, this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if(bitmap != null) {
					BitmapDrawable bm = new BitmapDrawable(bitmap);
					bm.setTargetDensity(Model.density);
					bm.setColorFilter(skin.getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA), PorterDuff.Mode.SRC_ATOP);
					button.setImageDrawable(bm);
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both start and resume register this activity as the controller's current one, so
		// controller calls target the visible screen.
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

		// Aufraeumen
		DDCallLater delayedCall = new DDCallLater();
		// Cleanup is deferred through `DDCallLater` rather than done here; the immediate clear
		// happens in `onStop`.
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
		destroyContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue;

		// The event is consumed by returning true, so the default Back handling does not run in
		// tab mode.
		if (keyCode == KeyEvent.KEYCODE_BACK && activityIsTab) {
			controller.quit();
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Column width is recomputed for the new orientation, then the grid takes
		// `Model.columnWidth`; `getView` also sizes each cell image to that same width.
		controller.calculateColumnWidth();
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		gridView.setColumnWidth(Model.columnWidth);
		gridView.invalidateViews();

		setAllImages();

		gridView.invalidateViews();

		DDCallLater delayedCall = new DDCallLater();
		// Schedules the same kind of delayed call as `render`, after the grid and skin images have
		// been rebuilt.
		delayedCall.callLater(this, 1000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores `link`, `template` and the tab flag so that `onCreate` can read them back from
		// `savedInstanceState`.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Passed to each search request and stopped by `_requestHandler` when the reply arrives.
		requestLoader = new LoadingController(this); 

		_imageLoader = SmartImageLoader.getSharedInstance(this);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		controller.calculateColumnWidth();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_grid_searchbar, null);
		setContentView(view);

		// The descriptor must exist before `setAllImages`, which reads its subview holder, title
		// bar and button.
		descriptor = new ATSearchGridWithTitleDescriptor(view);
		gridView = descriptor.getGrid();
		this.controller.configureGridView(gridView, _scrollListener);

		descriptor.getTitleBar().setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
		ImageButton button = descriptor.getButton();
		button.setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});

		descriptor.getTextInput().setHint(Translate.__("Search"));
		descriptor.getTextInput().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		descriptor.getTextInput().setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				doSearch();
				// Returning false leaves the editor's own action handling in place after the
				// search is started.
				return false;
			}

		});

		setAllImages();

		// Bundle angucken
		if (savedInstanceState != null) {
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);

			// Only the presence of the key is checked, so any saved `IS_TAB` entry makes this a
			// tab.
			if (savedInstanceState.containsKey(ExtrasKeys.IS_TAB)) {
				activityIsTab = true;
			}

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

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent drops the current adapter before rendering again in the same grid.
		destroyContent();
		// `destroyContent` clears `gridView` when an adapter existed, so it is fetched again from
		// the descriptor before rendering.
		gridView = descriptor.getGrid();
		render();
	}

	public void doSearch() 
	{
		if(!controller.hasNetConnection(controller.applicationContext)) {
			// Without a connection nothing is cleared or sent.
			controller.makeAlert(Translate.__("No Internet Connection!"), "", null, getParent());
		}
		else if(!onlySearchOnce) {
			// A search after earlier results empties the grid before the request goes out: the
			// adapter has no cell.
			if(dataProvider!=null) {
				// The grid is emptied whenever earlier results exist, even if the new text turns
				// out too short to send.
				dataProvider = new ArrayList<ATProductVO>();
				adapter = new ImageAdapter(this, new String[] {});
				gridView.setAdapter(adapter);
				gridView.invalidateViews();
			}

			String search = descriptor.getTextInput().getText().toString();

			// Shorter input sends no request and leaves `onlySearchOnce` false, so the user can
			// type more and retry.
			if(search.length() >= 3) {
				onlySearchOnce = true;

				try {
					// Example: "tea cup" becomes "tea+cup", giving the path
					// "/promat/getProductList/search/tea+cup".
					search = URLEncoder.encode(search, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				String tempLink = "/promat/getProductList";
				tempLink += "/search/"+search;

				controller.sendRequest(this, template, tempLink, _requestHandler, requestLoader);
			}
		}
	}

	private void render() {

		// With no products the previous adapter stays on the grid; the click listener and the
		// delayed call are still set.
		if(dataProvider!= null && dataProvider.size() > 0) {
			String[] imageStr = new String[dataProvider.size()];
			int index = 0;

			// One entry per product, even where an image URL holds a comma. getView reads
			// dataProvider by position, not this list.
			for (ATProductVO product : dataProvider) {
				imageStr[index++] = product.image_host + product.image;
			}

			adapter = new ImageAdapter(this, imageStr);
			gridView.setAdapter(adapter);
		}

		gridView.setOnItemClickListener(this);

		// Restore the images in the next loop.
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.callLater(this, 1);
	}

	private void destroyContent() {

		// Only drops the adapter and grid reference; `dataProvider` is kept.
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
			gridView = null;
		}
	}

	@Override
	public void forceLoadingOfVisibleImages() {
		// Achtet darauf dass alle Bilder die auf denen der Ladeindicator liegt neu geladen werden
		if(dataProvider != null && dataProvider.size() != 0) {

			int startImage = 0;
			int endImage = 0;

			GridView scroller = gridView;
			// Child views are indexed from the first visible position, so `idx` counts from 0
			// while `i` walks the product positions. Example: first visible 4 and last visible 9
			// map children 0 to 5 onto products 4 to 9.
			startImage = scroller.getFirstVisiblePosition();
			int idx = 0;   

			endImage = scroller.getLastVisiblePosition();

			// A negative last position means nothing is laid out yet, so the model's prerender
			// count is used as the end instead.
			if(endImage < 0) endImage = model.prerenderImages;
			if(endImage > dataProvider.size()) endImage = dataProvider.size();

			for(int i=startImage; i<=endImage; i++) {

				RelativeLayout obj = (RelativeLayout) scroller.getChildAt(idx);
				if(obj != null) {
					ATProductThumbDescriptor desc = new ATProductThumbDescriptor(obj);
					ImageView img = desc.getImage();

					ATProductVO vo = dataProvider.get(i);

					final ImageView image = img;
					// Sets the memory-cached bitmap at once, keyed by the MD5 of the product's
					// complete URL, then replaces it if the asynchronous load returns a bitmap.
					image.setImageBitmap(_imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(vo.completeURL())));
					_imageLoader.getImageBitmap(Utils.getURLFromString(vo.completeURL()), null, new SmartImageLoaderHandler() {
						@Override
						public void run() {
							if(bitmap != null) {
								image.setImageBitmap(bitmap);
							}
						}
					});

					// Fuer Clean Up
					imageViews.add(image);
				}
				idx++;

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// `position` indexes `dataProvider` directly, matching how `getView` reads products.
		ATProductVO vo = dataProvider.get(position);
		this.controller.navigateToTemplate(this, vo.template, "", vo.link);
	}

	public class ImageAdapter extends BaseAdapter {

		private String[] list = null;

		protected ImageView[] imgList = null;

		private Activity activity;

		public ImageAdapter(Activity activity, String[] list) {
			super();

			if (list == null || list.length == 0)
				this.list = new String[] {};
			this.activity = activity;
			this.list = list;
			if(list != null)
				this.imgList = new ImageView[list.length];    
		}

		public void destroy() {
		}

		/**
		 * The count comes from the string list built in `render`, while cell contents come from
		 * `dataProvider` at the same position.
		 */
		public int getCount() {
			return list.length;
		}

		public Object getItem(int index) {
			return list[index];
		}

		public long getItemId(int index) {
			return index;
		}

		public boolean hasStableIds() {
			return super.hasStableIds();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ATProductThumbDescriptor holder;
			ATProductVO vo = null;

			try {
				// Any failure to read the product, such as a null provider or a position past its
				// end, yields an empty placeholder view instead of a cell.
				vo = dataProvider.get(position);    
			} catch(Exception e) {
				return new View(ATSearchListViewController.this);
			}

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.thumb_product, null);

				holder = new ATProductThumbDescriptor(convertView);

				if(convertView != null) {
					convertView.setTag(holder);
				}
			}

			// A recycled view is reused only if its tag is a thumb descriptor; any other view is
			// replaced by a freshly inflated cell.
			if(convertView != null && !(convertView.getTag() instanceof ATProductThumbDescriptor)) {
				convertView = mInflater.inflate(R.layout.thumb_product, null);
				holder = new ATProductThumbDescriptor(convertView);

				if(convertView != null) {
					convertView.setTag(holder);
				}
			}

			if(convertView != null) {
				holder = (ATProductThumbDescriptor) convertView.getTag();
				TextView title = holder.getTitle();

				title.setTextColor(skin.getColorByKey(Skin.THUMB_FOOTER_TEXT_COLOR));
				title.setText(Html.fromHtml(vo.name));
				title.invalidate();
				title.computeScroll();		

				title.setBackgroundColor(skin.getColorByKey(Skin.THUMB_FOOTER_BACKGROUND_COLOR, Skin.THUMB_FOOTER_BACKGROUND_ALPHA));

				// Products with an empty name get a transparent footer instead of the skin's
				// footer colour.
				if(vo.name.equals("")) title.setBackgroundColor(Color.TRANSPARENT);

				ImageView img = holder.getImage();

				final ImageView image = img;

				// A recycled cell is first set from the memory cache for this product, then
				// updated when the asynchronous load returns a bitmap.
				image.setImageBitmap(_imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(vo.completeURL()))); 	
				_imageLoader.getImageBitmap(Utils.getURLFromString(vo.completeURL()), null, new SmartImageLoaderHandler() {
					@Override
					public void run() {
						if(bitmap != null) {
							image.setImageBitmap(bitmap);
						}
					}
				});		

				img.setLayoutParams(new RelativeLayout.LayoutParams(Model.columnWidth, Model.columnWidth));
				imageViews.add(image);
				
				final ImageView newFlag = holder.getNewFlag();
				// The new flag is cleared for other products so recycled cells do not keep a stale
				// flag.
				if(vo.is_new == true) {
					skin.getColorizedBitmap(Skin.NEW_FLAG, Skin.TABLEVIEW, ATSearchListViewController.this, new SmartImageLoaderHandler() {
						@Override
						public void run() {
							if(bitmap != null) {
								BitmapDrawable bm = new BitmapDrawable(bitmap);
								bm.setTargetDensity(Model.density);
								newFlag.setBackgroundDrawable(bm);
							}
						}
					});
				}
				else {
					newFlag.setBackgroundDrawable(null);
				}
				imageViews.add(newFlag);
			}
			return convertView;
		}
	}
	// RequestHandler
	private Handler _requestHandler = new Handler() { 

		@Override 
		public void handleMessage(Message msg) {

			// The loader is stopped and the search lock released before any outcome, including the
			// early returns below.
			requestLoader.stop();
			onlySearchOnce = false;

			//Erfolg
			String result = "";

			Bundle data = msg.getData();
			if(data!=null) {
				String error = data.getString(ATVSRRequest.ERROR);

				//Netzfehler
				if(error!=null)
				{
					// A lost connection shows the inline error text and keeps the current grid.
					if(error.equals(ATAppSettings.NO_CONNECTION))
					{
						descriptor.getErrorText().setVisibility(View.VISIBLE);
						descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
						return;
					}
					else {
						descriptor.getErrorText().setVisibility(View.INVISIBLE);
					}

					// A parse error shows an alert and keeps the current grid.
					if(error.equals(ATAppSettings.PARSE_ERROR))
					{
						controller.makeAlert( Translate.__("error_message"), Translate.__("error_title"),  null);
						return;
					}

					//Ansonsten Daten holen
				}
				result = data.getString(ATVSRRequest.RESULT);
				// The result string is the key into the model's parser cache, and the parser found
				// there supplies the product list.
				ParserGetSearch parser = (ParserGetSearch) model.parserCache.get(result);
				dataProvider = parser.dataProvider;

				if(dataProvider.size() == 0) {
					descriptor.getErrorText().setText(Translate.__("Your search did not match any Products."));
					descriptor.getErrorText().setVisibility(View.VISIBLE);
				} else {
					// The error text is reset to the connection message but hidden, so a later
					// lost connection shows it with the right wording.
					descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
					descriptor.getErrorText().setVisibility(View.INVISIBLE);
				}

				render();

			}
		} 
	};

}
