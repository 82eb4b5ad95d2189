/*
 * Shows one product family fetched from the server. onCreate reads a template and link from saved
 * state or intent extras and sends a request through the Controller. _requestHandler then takes
 * the parsed result from the model's parser cache, sets family and project, and calls render.
 * render fills the header and builds ATProductFamilyAdapter for the product rows, or, with fewer
 * than two products, replaces the list with a full-height header and scrolling text, then wires
 * the project panel. Images come from a shared memory cache first and are then loaded
 * asynchronously; each ImageView given one is kept in imageViews so onStop can release it and
 * onResume or a rotation can reload it through setAllImages. The bottom toolbar is rebuilt from
 * the model's toolbar entries each time images are set or the view renders.
 */
package com.mivevex.app.view.family;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.IForcedImageLoader;
import com.mivevex.app.component.ToolbarButton;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetFamily;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATFamilyProductVO;
import com.mivevex.app.model.vo.ATFamilyVO;
import com.mivevex.app.model.vo.ATProjectVO;
import com.mivevex.app.model.vo.ATToolbarVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATFamilyListDescriptor;
import com.mivevex.app.view.descriptors.ATListRowDescriptor;
import com.mivevex.app.view.descriptors.ATProductListRowDescriptor;
import com.mivevex.app.view.descriptors.ATProductListRowLandscapeDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ATFamilyViewController extends ListActivity implements IForcedImageLoader, IATView
{
	
	/**
	 * Parsed family shown on screen; null until the request handler assigns it. The adapter's
	 * getView, onListItemClick and forceLoadingOfVisibleImages all index its product_list by list
	 * position.
	 */
	public ATFamilyVO family;
	/**
	 * Project linked to the family; when non-null, render shows the project panel and setAllImages
	 * loads its image.
	 */
	public ATProjectVO project;
	protected TableLayout toolbar;
	/**
	 * Wraps the inflated view_family layout; set in onCreate before any other method touches a
	 * view, so every later method depends on it.
	 */
	private ATFamilyListDescriptor descriptor;
	ATProductFamilyAdapter adapter;
	/**
	 * First child row of the bottom bar, assigned by renderToolbar. cleanToolbar and
	 * calculateToolbarDimensions read it, so renderToolbar must have run first; setAllImages in
	 * onCreate ensures that.
	 */
	private TableRow row;
	private LoadingController requestLoader;

	
	/**
	 * Chooses row layouts, product image sizes and header heights; set in onCreate and again on
	 * each configuration change.
	 */
	private Boolean isLandscape = false;
	private LayoutInflater mInflater;
	private Model model;
	private Controller controller;
	private Skin skin;
	private Button homeButton;
	/* true if the activity is in a tab bar */
	private Boolean activityIsTab;
	/**
	 * Request link and template, saved in onSaveInstanceState so the same request can be sent
	 * again after the activity is recreated.
	 */
	private String link;
	private String template;
	/**
	 * Every ImageView that received a bitmap or indicator drawable is collected here so
	 * clearAllImages can drop the bitmaps when the activity stops.
	 */
	public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	private SmartImageLoader _imageLoader;

	/**
	 * Gets the shared model, controller and skin singletons. Empty link and template are the
	 * defaults when neither saved state nor extras supply them.
	 */
	public ATFamilyViewController()
	{
		this.model = Model.getInstance();
		this.controller = Controller.getInstance();
		this.skin = Skin.getInstance();
		this.activityIsTab = false;
		this.link = "";
		this.template = "";

	}
	/**
	 * Releases image memory: clears the background, every collected ImageView, the header, the
	 * project image and the toolbar buttons, and removes the home button. setAllImages reverses
	 * this.
	 */
	@Override public void clearAllImages() {

		// remove the background
		this.descriptor.getSubviewHolder().setBackgroundResource(0);

		// Both the bitmap and the background are cleared because product images use the bitmap and
		// the indicators use the background drawable.
		for(ImageView image : imageViews) {

			image.setImageBitmap(null);
			image.setBackgroundDrawable(null);
		}
		// save space trough removal of references
		imageViews = new ArrayList<ImageView>();
		this.cleanHeader();
		this.cleanProject();
		this.cleanToolbar();
		this.removeHomeButton();
	}
	/**
	 * Removes the home button.
	 */
	public void removeHomeButton() {

		// The null checks make repeated calls harmless, which matters because setAllImages always
		// calls this before adding a fresh button.
		if(homeButton!=null && descriptor!=null) {

			this.descriptor.getTitleBar().removeView(this.homeButton);
			this.homeButton = null;
		}
	}
	/**
	 * Restores every image: the skin background, list styling, a fresh home button, the family
	 * header image, the project image, the header indicator, the visible rows and the toolbar. It
	 * runs from onCreate, onResume, configuration changes, the request handler and render, so
	 * every step must tolerate being repeated.
	 */
	@Override public void setAllImages() {

		// A cache color hint of 0 lets the skinned background show through the list while it
		// scrolls.
		this.getListView().setCacheColorHint(0);
		final RelativeLayout background = this.descriptor.getSubviewHolder();
		this.skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if(bitmap!=null)
					background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
			}
		});
		this.controller.configureListView(this.getListView());
		this.removeHomeButton();
		this.homeButton = controller.addHomeButton(this, this.descriptor.getTitleBar());

		if (this.descriptor != null) {

			// On the first call from onCreate, family and adapter are still null, so only the
			// background, home button, indicator and toolbar are set up.
			if(this.adapter != null && this.family != null) {

				final ImageView image = this.descriptor.getHeaderImage();
				// The cached bitmap, keyed by the MD5 of the full URL, is shown at once; it may be
				// null. The asynchronous load below then replaces it when it arrives.
				image.setImageBitmap(this._imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(family.completeURL())));
				this._imageLoader.getImageBitmap(Utils.getURLFromString(family.completeURL()), null, new SmartImageLoaderHandler() {
					@Override
					public void run() {
						if(bitmap!=null) {

							image.setImageBitmap(bitmap);
						}					}
				});
			}
			if (this.adapter != null && this.project != null) {

				final ImageView image = this.descriptor.getProjectImage();
				image.setImageBitmap(this._imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(project.completeURL())));
				this._imageLoader.getImageBitmap(Utils.getURLFromString(project.completeURL()), null, new SmartImageLoaderHandler() {
					@Override
					public void run() {
						if(bitmap!=null) {

							image.setImageBitmap(bitmap);
							// Scales the project image to a fixed width while keeping its aspect
							// ratio. For example, a 200x100 bitmap on a phone gives factor 65/200
							// = 0.325, so the size becomes 65x32 after int truncation of 32.5;
							// those values are then converted from dp to pixels.
							final float idealSize = Model.isTablet ? 65.0F*2.0F : 65.0F;
							final float factor = idealSize / (float)bitmap.getWidth();

							final int newWidth = (int) ((float) bitmap.getWidth() * factor);
							final int newHeight = (int) ((float) bitmap.getHeight() * factor);

							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
							// When params is null, the unchanged null value is passed to
							// setLayoutParams below.
							if (params != null) {

								params.width = Utils.dpToPxRounded(newWidth);
								params.height = Utils.dpToPxRounded(newHeight);
							}
							image.setLayoutParams(params);
						}
					}
				});
			}
			final ImageView image = this.descriptor.getIndicator();
			this.skin.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW, this, new SmartImageLoaderHandler() {
				@Override
				public void run() {
					if(bitmap!=null) {

						BitmapDrawable bm = new BitmapDrawable(bitmap);
						bm.setTargetDensity(Model.density);
						bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR), PorterDuff.Mode.SRC_ATOP);
						image.setBackgroundDrawable(bm);
					}
				}
			});
		}
		// Visible rows get their images again, because clearAllImages emptied them and the list
		// does not call getView on its own.
		this.forceLoadingOfVisibleImages();
		this.renderToolbar();
	}

	@Override
	protected void onStart() {

		super.onStart();
		// Registers this activity as current on both start and resume so the controller targets
		// the screen in front.
		this.controller.currentActivity = this;
	}
	@Override
	protected void onResume() {

		super.onResume();
		this.controller.currentActivity = this;
		this.setAllImages();
		// Schedules a delayed call on this activity with an argument of 1000; what it performs
		// lives in DDCallLater.
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.callLater(this,1000);
	}
	@Override
	protected void onPause() {

		super.onPause();
		// The clearing of images goes through the same delayed helper instead of running at once.
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.clearImages(this,1000);
	}
	@Override
	protected void onStop() {

		super.onStop();

		// Bitmaps are released on stop rather than pause; onResume rebuilds them through
		// setAllImages.
		this.clearBackground();
		// destroy the view items with images
		this.clearAllImages();
	}
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Runs after super.onDestroy, so it only touches views that the descriptor still holds.
		this.destroyContent();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		// Inside a tab bar, Back quits through the controller instead of finishing only this
		// activity. Every other key goes to the default handling.
		if((keyCode == KeyEvent.KEYCODE_BACK) && this.activityIsTab) {

			controller.quit();
			handled = true;
		}
		else {

			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Images and the delayed call are redone as on resume. isLandscape is updated only
		// afterwards, so the row invalidation, header sizing and toolbar rendering below use the
		// new orientation.
		this.setAllImages();

		DDCallLater delayedCall = new DDCallLater();
		delayedCall.callLater(this,1000);

		this.isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Invalidating the views makes getView run again and swap each recycled row to the layout
		// for the new orientation.
		this.getListView().invalidateViews();
		this.updateFamilyHeader();
		this.renderToolbar();

	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Orientation, loader and shared image loader are set before super.onCreate so they are
		// ready for everything that follows.
		this.isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		this.requestLoader = new LoadingController(this);
		_imageLoader = SmartImageLoader.getSharedInstance(this);
		super.onCreate(savedInstanceState);

		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A second inflater lookup inflates the page layout; the mInflater field is kept for the
		// adapter's rows.
		final View view = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_family, null);
		setContentView(view);
		this.descriptor = new ATFamilyListDescriptor(view);
		final ImageView image = this.descriptor.getIndicator();
		this.skin.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW, this, new SmartImageLoaderHandler() {

			@Override
			public void run() {
				if(bitmap!=null) {
					BitmapDrawable bm = new BitmapDrawable(bitmap);
					bm.setTargetDensity(Model.density);
					bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR), PorterDuff.Mode.SRC_ATOP);
					image.setBackgroundDrawable(bm);
				}
			}
		});
		// Tapping the header opens the product page for the family's first product id through
		// loadProduct.
		this.descriptor.getFamilyHeader().setOnClickListener(this._headerClickListener);
		this.descriptor.getFamilyHeader().setBackgroundColor(this.skin.getColorByKey(Skin.FAMILY_HEADER_BACKGROUND_COLOR, Skin.FAMILY_HEADER_BACKGROUND_ALPHA));
		this.descriptor.getBorder().setBackgroundColor(this.skin.getColorByKey(Skin.LINE_COLOR));

		this.skin.styleTitleBar(this.descriptor.getTitleBar(), this.descriptor.getTitle());
		this.homeButton = controller.addHomeButton(this, this.descriptor.getTitleBar());
		// Runs before the request is sent, so only the parts that do not depend on family or
		// project are shown yet.
		this.setAllImages();

		if (savedInstanceState != null) {

			this.link = savedInstanceState.getString(ExtrasKeys.LINK);
			this.template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// The tab flag is read from the key's presence because onSaveInstanceState stores the
			// key only when the flag is true.
			this.activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
		}
		else {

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
			}

		}
		// The response arrives in _requestHandler, which stops the loader, parses the result and
		// renders.
		this.controller.sendRequest(this, this.template, this.link, this._requestHandler, this.requestLoader);
		// Images for rows that scroll into view are loaded only once scrolling stops.
		this.getListView().setOnScrollListener(this._scrollListener);
		this.updateFamilyHeader();

	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Template and link are stored so onCreate can send the same request after recreation.
		outState.putString(ExtrasKeys.TEMPLATE, this.template);
		outState.putString(ExtrasKeys.LINK, this.link);
		if(this.activityIsTab) {

			outState.putBoolean(ExtrasKeys.IS_TAB, true);
		}
		super.onSaveInstanceState(outState);
	}
	/**
	 * Calculates the dimensions of toolbar button
	 * based on the screen size and toolbar entries.
	 */
	private void calculateToolbarDimensions() {

		// With no toolbar entries the method returns early, which also avoids dividing by zero
		// below.
		if(this.model.toolbar.size()==0) return;

		Display display = ((WindowManager) this.controller.applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int itemWidth = this.getResources().getDimensionPixelOffset(R.dimen.toolbar_icon);
		// Splits the leftover screen width into side margins for each button, computed as ((width
		// - count*itemWidth)/count + 1)/2 in integer arithmetic. For example, width 480, 4 entries
		// and an item width of 48 give ((480-192)/4 + 1)/2 = 73/2 = 36 pixels on each side. The
		// count comes from model.toolbar, including entries that renderToolbar skips.
		int margin = ((display.getWidth() - this.model.toolbar.size()*itemWidth)/this.model.toolbar.size()+1)/2;

		for(int i=0; i<row.getChildCount(); ++i) {

			ToolbarButton btn = (ToolbarButton) row.getChildAt(i);
			if(btn!=null) {

				TableRow.LayoutParams layout = (TableRow.LayoutParams) btn.getLayoutParams();
				if(layout!=null) {

					// Each button gets the same left and right margin and a 5 pixel top margin.
					layout.setMargins(margin, 5, margin, 0);
				}
				btn.setLayoutParams(layout);
			}
		}
	}
	/**
	 * Sizes the header and its image for the current orientation and device, then styles the
	 * header texts.
	 */
	private void updateFamilyHeader() {

		Resources resources = this.getResources();
		RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) this.descriptor.getFamilyHeader().getLayoutParams();
		if(pp!=null) {
			pp.height = this.isLandscape ? resources.getDimensionPixelOffset(R.dimen.family_header_height_landscape) : resources.getDimensionPixelOffset(R.dimen.family_header_height);
		}
		/*
		 * Tripling the pixel height of the header for tablet devices
		 */
		if(Model.isTablet&&pp!=null) {
			// On tablets the header is three times the height read from resources.
			pp.height = (int) ((double)pp.height * 3);
		}
		this.descriptor.getFamilyHeader().setLayoutParams(pp);

		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) this.descriptor.getHeaderImage().getLayoutParams();
		if(imageParams!=null) {

			imageParams.height = this.isLandscape ? resources.getDimensionPixelOffset(R.dimen.family_header_height_landscape_image) : resources.getDimensionPixelOffset(R.dimen.family_header_height_image);
			// The image is 5 pixels wider than it is tall. For example, a height of 60 gives a
			// width of 65, which becomes 180x195 on a tablet after the tripling below.
			imageParams.width = imageParams.height + 5;
		}
		/**
		 * Tripling the pixel width and height for image of first product for tablet devices
		 */
		if(Model.isTablet&&imageParams!=null) {
			imageParams.height = (int) ((double)imageParams.height * 3);
			imageParams.width = (int) ((double)imageParams.width * 3);
		}
		this.descriptor.getHeaderImage().setLayoutParams(imageParams);

		this.skin.styleTitle(this.descriptor.getHeaderTitle());
		this.skin.styleText(this.descriptor.getHeaderDescription());
		this.skin.styleText(this.descriptor.getHeaderDescription2());
	}
	/**
	 * Supplies one row per product. Its count comes from the URL array that render builds with one
	 * entry per product, while getView reads the product itself from family.product_list at the
	 * same position, so the two must stay the same length.
	 */
	public class ATProductFamilyAdapter extends BaseAdapter {

		private String[] list = null;
		protected ImageView[] imgList = null;

		private Activity activity;

		public ATProductFamilyAdapter(Activity hostActivity, String[] imageList) {

			if(imageList==null||imageList.length==0) {

				this.list = new String[0];
			}
			this.activity = hostActivity;
			// The passed array replaces the empty array set above.
			this.list = imageList;
			if(imageList!=null) {

				imgList = new ImageView[imageList.length];
			}
		}
		public void destroy() {
		}
		@Override
		public int getCount() {

			return this.list.length;
		}
		@Override
		public Object getItem(int position) {

			return this.list[position];
		}
		@Override
		public long getItemId(int position) {

			return position;
		}
		@Override
		public boolean hasStableIds() {

			return super.hasStableIds();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The product is looked up by row position in the family's list, not in the adapter's
			// own array.
			ATFamilyProductVO vo = family.product_list.get(position);

			/**
			 * Re-inflate the row if its layout does not match the current orientation
			 */
			if(convertView==null) {
				// A new row uses the layout for the current orientation, but it always starts with
				// a portrait holder; in landscape the check below then replaces it with a
				// landscape row and holder.
				convertView = mInflater.inflate(isLandscape ? R.layout.row_family_landscape : R.layout.row_family_portrait, null);
				ATListRowDescriptor holder = new ATProductListRowDescriptor(convertView);
				if(convertView!=null) {
					convertView.setTag(holder);
				}
			}
			if(convertView!=null) {
				// A recycled row whose holder type does not match the orientation is replaced by a
				// freshly inflated row of the right type. This is how rows switch after a
				// rotation.
				if (convertView.getTag() instanceof ATProductListRowDescriptor && isLandscape) {
					convertView = mInflater.inflate(R.layout.row_family_landscape, null);
					ATListRowDescriptor holder = new ATProductListRowLandscapeDescriptor(convertView);
					if(convertView!=null) {
						convertView.setTag(holder);
					}
				}
				if (convertView.getTag() instanceof ATProductListRowLandscapeDescriptor && !isLandscape) {
					convertView = mInflater.inflate(R.layout.row_family_portrait, null);
					ATListRowDescriptor holder = new ATProductListRowDescriptor(convertView);
					if(convertView!=null) {
						convertView.setTag(holder);
					}
				}
			}
			String colorKey = Skin.COLOR_2;
			String alphaKey = Skin.COLOR_2_ALPHA;
			// Rows alternate background colors: even positions such as 0 and 2 use COLOR_4, odd
			// positions use COLOR_2.
			if(position%2==0) {
				colorKey = Skin.COLOR_4;
				alphaKey = Skin.COLOR_4_ALPHA;
			}
			ATListRowDescriptor holder = (ATListRowDescriptor) convertView.getTag();
			RelativeLayout bg = holder.getSubviewHolder();
			bg.setBackgroundColor(skin.getColorByKey(colorKey,alphaKey));

			TextView title = holder.getTitle();
			title.setText(vo.name);
			skin.styleListText(title);

			final ImageView img = holder.getIndicator();
			final ImageView image = img;
			skin.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW, ATFamilyViewController.this, new SmartImageLoaderHandler() {

				@Override
				public void run() {
					if(bitmap!=null) {
						BitmapDrawable bm = new BitmapDrawable(bitmap);
						bm.setTargetDensity(Model.density);
						bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR), PorterDuff.Mode.SRC_ATOP);
						image.setBackgroundDrawable(bm);
					}
				}
			});
			// The indicator and product image are recorded so clearAllImages can release them
			// later.
			ATFamilyViewController.this.imageViews.add(img);

			ImageView productImage = null;
			if(isLandscape) {
				// The holder is cast according to isLandscape; the checks above make the holder
				// type match it.
				productImage = ((ATProductListRowLandscapeDescriptor) holder).getProductImage();
			}
			else {
				productImage = ((ATProductListRowDescriptor) holder).getProductImage();
			}
			ATFamilyViewController.this.imageViews.add(productImage);
			RelativeLayout.LayoutParams ip = (RelativeLayout.LayoutParams) productImage.getLayoutParams();
			// Starts from the configured item size, halves it in landscape, then doubles it on
			// tablets. For example, 80 pixels gives 40 in landscape on a phone and 80 again in
			// landscape on a tablet.
			ip.height = getResources().getDimensionPixelOffset(R.dimen.family_list_item_size);
			ip.width = getResources().getDimensionPixelOffset(R.dimen.family_list_item_size);

			if(isLandscape) {

				ip.height = ip.height/2;
				ip.width = ip.width/2;
			}
			/*
			 * Doubling pixel width and height for all devices that are marked as tablet
			 */
			if(Model.isTablet) {
				ip.height = ip.height*2;
				ip.width = ip.width*2;
			}
			productImage.setLayoutParams(ip);
			// The cached bitmap is shown first; it may be null and clears a recycled row's old
			// image. The asynchronous load then fills it in.
			productImage.setImageBitmap(ATFamilyViewController.this._imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(vo.completeURL())));
			final ImageView productImageView = productImage;
			ATFamilyViewController.this._imageLoader.getImageBitmap(Utils.getURLFromString(vo.completeURL()), null, new SmartImageLoaderHandler() {
				@Override
				public void run() {
					if(bitmap!=null) {
						productImageView.setImageBitmap(bitmap);
					}
				}
			});
			holder.getBorder().setBackgroundColor(skin.getColorByKey(Skin.LINE_COLOR));
			return convertView;
		}
	}
	/**
	 * Receives the request result on the main thread. A missing connection shows the error text
	 * and stops; any other error hides that text, and a parse error raises an alert and stops.
	 * Otherwise the parser stored under the RESULT hash is read from the model's cache to set the
	 * title, family and project, and the view is rendered.
	 */
	private Handler _requestHandler = new Handler() {

		public void handleMessage(Message message) {

			// The loading indicator stops for every outcome, including errors.
			requestLoader.stop();

			Bundle bundle = message.getData();
			String error = null;
			if(bundle!=null)
				error = bundle.getString(ATVSRRequest.ERROR);
			if(error!=null) {
				if(error.equals(ATAppSettings.NO_CONNECTION)) {

						descriptor.getErrorText().setVisibility(View.VISIBLE);
						descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
						return;
				}
				else {
					/**
					 * Hiding the error message if it does not do so already...
					 */
					descriptor.getErrorText().setVisibility(View.INVISIBLE);
				}
				if(error.equals(ATAppSettings.PARSE_ERROR)) {

						controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
						return;
				}
			}
			String hash = null;
			if(bundle!=null) {

				hash = bundle.getString(ATVSRRequest.RESULT);
			}
			// The bundle carries only a hash, and the parsed data is looked up in the model's
			// parser cache by that key.
			ParserGetFamily parser = (ParserGetFamily) model.parserCache.get(hash);
			TextView title = descriptor.getTitle();
			title.setText(parser.title);
			skin.styleTitleBar(descriptor.getTitleBar(), title);

			// reload all images
			setAllImages();

			family = parser.family;
			project = parser.project;

			render();
		}
	};
	/**
	 * Performs a basic rendering of the view.
	 */
	public void render() {

		this.descriptor.getBorder().setVisibility(View.VISIBLE);
		this.descriptor.getIndicator().setVisibility(View.VISIBLE);

		// One product image URL per product; a family without products gives the adapter none.
		String[] imageList = new String[0];

		if(this.family==null) {

			Controller.getInstance().makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
		}
		else {

			if(family.product_list!=null && family.product_list.size()>0) {

				imageList = new String[family.product_list.size()];
				int index = 0;
				for(ATFamilyProductVO product : family.product_list) {

					// Each URL joins the product's image host and image path.
					imageList[index++] = product.image_host + product.image;
				}
			}
			this.adapter = new ATProductFamilyAdapter(this, imageList);
			this.getListView().setDivider(null);
			this.getListView().setDividerHeight(0);
			this.setListAdapter(this.adapter);
			// Text filtering is turned on for the list view.
			this.getListView().setTextFilterEnabled(true);
			final ImageView image = this.descriptor.getHeaderImage();
			this._imageLoader.getImageBitmap(Utils.getURLFromString(family.completeURL()), null, new SmartImageLoaderHandler() {

				@Override
				public void run() {
					if(bitmap!=null) {

						image.setImageBitmap(bitmap);
					}
				}
			});
			this.descriptor.getHeaderTitle().setText(family.name);
			this.skin.styleText(descriptor.getHeaderTitle());

			// The description always has a designer line, then an id line when pro_1st_id is above
			// -1. It adds the family text only when there is more than one product, because a
			// single product shows that text in the scrolling second description.
			String description = Translate.__("Designer") + ": " + family.designerString();
			if(family.pro_1st_id>-1) {

				description = description + "\n" + Translate.__("Mivevex Id") + ": " + family.pro_1st_id;
			}
			if(!family.text.equals("")&&family.product_list.size()>1) {
				description = description + "\n\n" + family.text;
			}
			this.descriptor.getHeaderDescription().setText(description);


			this.skin.styleTitle(this.descriptor.getHeaderTitle());
			this.skin.styleText(this.descriptor.getHeaderDescription());
			this.skin.styleText(this.descriptor.getHeaderDescription2());

			this.renderToolbar();

			/**
			 * Render single family in a special way
			 * if there is just one product in the list
			 */
			if(family.product_list.size()<2) {

				// The bars get fixed ids so the header's layout rules can refer to them: the
				// header fills the space below the title bar and above the bottom bar.
				this.descriptor.getTitleBar().setId(999);
				this.descriptor.getBottomBar().setId(666);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
				lp.addRule(RelativeLayout.BELOW,999);
				lp.addRule(RelativeLayout.ABOVE, 666);
				this.descriptor.getFamilyHeader().setLayoutParams(lp);


				RelativeLayout.LayoutParams scrollParams =(RelativeLayout.LayoutParams) this.descriptor.getScrollView().getLayoutParams();
				if(scrollParams!=null) scrollParams.setMargins(5, 5, 65, 0);
				this.descriptor.getScrollView().setLayoutParams(scrollParams);

				RelativeLayout.LayoutParams imageParams =(RelativeLayout.LayoutParams) this.descriptor.getHeaderImage().getLayoutParams();
				if(imageParams!=null) {

					// New params with the same size replace the old ones, which drops any layout
					// rules the image had.
					RelativeLayout.LayoutParams freshImageParams = new RelativeLayout.LayoutParams(imageParams.width, imageParams.height);
					freshImageParams.leftMargin = 5;
					freshImageParams.topMargin = 5;
					this.descriptor.getHeaderImage().setLayoutParams(freshImageParams);
				}
				RelativeLayout.LayoutParams titleParams =(RelativeLayout.LayoutParams) this.descriptor.getHeaderTitle().getLayoutParams();
				if(titleParams!=null) titleParams.setMargins(5, 5, 0, 0);
				this.descriptor.getHeaderTitle().setLayoutParams(titleParams);

				RelativeLayout.LayoutParams descriptionParams =(RelativeLayout.LayoutParams) this.descriptor.getHeaderDescription().getLayoutParams();
				if(descriptionParams!=null) descriptionParams.setMargins(5, 5, 0, 0);
				this.descriptor.getHeaderDescription().setLayoutParams(descriptionParams);

				this.descriptor.getScrollView().setVisibility(View.VISIBLE);
				this.descriptor.getHeaderDescription2().setText(family.text);
				this.skin.styleText(descriptor.getHeaderDescription2());

				// With a single product the list and its border are hidden, leaving the
				// full-height header as the whole page.
				this.descriptor.getList().setVisibility(View.INVISIBLE);
				this.descriptor.getBorder().setVisibility(View.INVISIBLE);
			}
			// Images are set again now that family, project and the adapter exist, so the header
			// and project loads in setAllImages take effect.
			this.setAllImages();

			if(this.project!=null) {

				/**
				 * Show the project element
				 */
				this.descriptor.getProjectView().setVisibility(View.VISIBLE);

				/*
				 * Styling the project element
				 */
				this.descriptor.getProjectView().setBackgroundColor(this.skin.getColorByKey(Skin.PROJECT_BACKGROUND_COLOR, Skin.PROJECT_BACKGROUND_ALPHA));
				this.descriptor.getProjectTitle().setText(Translate.__("Project list"));
				this.skin.styleText(this.descriptor.getProjectTitle());
				this.descriptor.getProjectTitle().setTextColor(this.skin.getColorByKey(Skin.PROJECT_TITLE_COLOR));

				final ImageView projectImage = this.descriptor.getProjectImage();
				// correction of the project image to keep the image ratio
				this._imageLoader.getImageBitmap(Utils.getURLFromString(project.completeURL()), null, new SmartImageLoaderHandler() {

					@Override
					public void run() {
						if(bitmap!=null) {

							projectImage.setImageBitmap(bitmap);

							// Same width scaling as in setAllImages: 65, or 130 on tablets, with
							// the height kept in ratio.
							final float idealSize = Model.isTablet ? 65.0F*2 : 65.0F;
							final float factor = idealSize / (float)bitmap.getWidth();

							final int newWidth = (int) ((float) bitmap.getWidth() * factor);
							final int newHeight = (int) ((float) bitmap.getHeight() * factor);

							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) projectImage.getLayoutParams();
							if (params != null) {

								params.width = Utils.dpToPxRounded(newWidth);
								params.height = Utils.dpToPxRounded(newHeight);
							}
							projectImage.setLayoutParams(params);
						}
					}
				});
				this.descriptor.getProjectView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String image = project.linkToImage;
						// An empty link, or the literal text "null", opens the project template
						// with no extras; any other value is passed as the IMAGE extra.
						if(image.equals("")||image.equals("null")) {
							controller.navigateToTemplate(ATFamilyViewController.this, project.template, "", project.link);
						}
						else {
							HashMap<String, String> dict = new HashMap<String, String>();
							dict.put(ExtrasKeys.IMAGE, image);
							controller.navigateToTemplate(ATFamilyViewController.this, project.template, "", project.link, dict);
						}
					}
				});
			}
			DDCallLater delayedCall = new DDCallLater();
			// Schedules the same delayed call as onResume, with an argument of 1 instead of 1000.
			delayedCall.callLater(this,1);
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The clicked position indexes the family's product list directly; the product's link
		// prefix and link form the target.
		ATFamilyProductVO vo = this.family.product_list.get(position);
		this.controller.navigateToTemplate(this, Template.GET_PRODUCT, vo.link_prefix , vo.link);
	}
	private void loadProduct() {

		if(this.family!=null) {

			// Opens the product template with a link built from the family's first product id, and
			// does nothing before the family has loaded.
			this.controller.navigateToTemplate(this, Template.GET_PRODUCT, "", "/promat/getFamily/id/" + this.family.pro_1st_id);
		}
	}
	@Override
	public void forceLoadingOfVisibleImages() {

		// Without products there are no rows to fill, so it returns early.
		if(this.family==null || this.family.product_list == null || this.family.product_list.size()==0) return;

		int first = this.getListView().getFirstVisiblePosition();
		int last = this.getListView().getLastVisiblePosition();
		/**
		 * @var Integer viewIndex
		 * The view index that we use and increment
		 * until last count is reached.
		 */
		int viewIndex = 0;
		// A negative last position means the list has not laid out its rows yet, so the model's
		// prerender count is used as the upper bound.
		if(last<0) {

			last = this.model.prerenderImages;
		}
		if(last>this.family.product_list.size()) {

			last = this.family.product_list.size();
		}
		// List children are counted from 0 while positions start at the first visible one. For
		// example, first 3 and last 7 map children 0 to 4 onto products 3 to 7.
		for(int i = first; i<=last; ++i) {

			RelativeLayout obj = (RelativeLayout) this.getListView().getChildAt(viewIndex);
			if(obj!=null) {

				// Each visible child is read through a portrait row descriptor to reach its
				// product image and indicator.
				ATProductListRowDescriptor desc = new ATProductListRowDescriptor(obj);
				ATFamilyProductVO vo = this.family.product_list.get(i);
				final ImageView image = desc.getProductImage();
				image.setImageBitmap(this._imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(vo.completeURL())));
				this._imageLoader.getImageBitmap(Utils.getURLFromString(vo.completeURL()), null, new SmartImageLoaderHandler() {

					@Override
					public void run() {
						if(bitmap!=null) {
							image.setImageBitmap(bitmap);
						}
					}
				});
				this.imageViews.add(image);
				final ImageView indicator = desc.getIndicator();
				this.skin.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW, this, new SmartImageLoaderHandler() {

					@Override
					public void run() {
						if(bitmap!=null) {
							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR), PorterDuff.Mode.SRC_ATOP);
							indicator.setBackgroundDrawable(bm);
						}
					}
				});
				this.imageViews.add(indicator);
			}
			viewIndex++;
		}
	}
	private void cleanToolbar() {

		// Backgrounds are cleared for as many children as there are model toolbar entries;
		// getChildAt returns null past the end, and the null check skips those.
		for(int i = 0; i < this.model.toolbar.size(); i++) {

			ToolbarButton b = (ToolbarButton) this.row.getChildAt(i);
			if(b!=null) {
				b.setBackgroundDrawable(null);
			}
		}
		// Removing the buttons also means renderToolbar must run before the toolbar shows again.
		this.row.removeAllViews();
	}
	private void cleanProject() {

		this.descriptor.getProjectImage().setImageBitmap(null);

	}
	private void cleanHeader() {

		/*
		 * Cleaning the images
		 */
		this.descriptor.getHeaderImage().setImageBitmap(null);
		this.descriptor.getIndicator().setBackgroundDrawable(null);
	}
	/**
	 * Called after super.onDestroy to release header, project and toolbar images. When an adapter
	 * is set, it also drops the inflater and family, so no later getView can run against them.
	 */
	private void destroyContent() {

		this.cleanHeader();
		this.cleanProject();
		this.cleanToolbar();

		if(this.getListView().getAdapter()!=null) {

			((ATProductFamilyAdapter)this.getListView().getAdapter()).destroy();
			this.mInflater = null;
			this.family = null;
		}
		this.descriptor.getProjectImage().setImageBitmap(null);
	}
	public void clearBackground() {

		this.descriptor.getSubviewHolder().setBackgroundResource(0);
	}
	/**
	 * Rebuilds the bottom toolbar from the model: clears the row, colors the bar, and adds a 30dp
	 * tinted button for each entry except the share template, each navigating to its entry's
	 * template and link. The row is cleared first so repeated calls do not duplicate buttons.
	 */
	public void renderToolbar() {

		if(this.model!=null && this.model.toolbar!=null) {

			this.toolbar = this.descriptor.getBottomBar();

			// The bar's first child is expected to be the TableRow that holds the buttons.
			this.row = (TableRow) this.toolbar.getChildAt(0);
			this.row.removeAllViews();
			this.toolbar.setBackgroundColor(skin.getColorByKey(Skin.TOOLBAR_COLOR, Skin.TOOLBAR_COLOR_ALPHA));
			for(ATToolbarVO tool : model.toolbar) {
				if(!tool.template.equals(Template.GET_SHARE)) {

					TableRow.LayoutParams layout = new TableRow.LayoutParams(Utils.dpToPxRounded(30), Utils.dpToPxRounded(30));
					final ToolbarButton btn = new ToolbarButton(this,tool);
					this.skin.getBitmapForToolbar(tool.template, Skin.ICONS, this, new SmartImageLoaderHandler() {

						@Override
						public void run() {
							if(bitmap!=null) {
								BitmapDrawable bm = new BitmapDrawable(bitmap);
								bm.setTargetDensity(Model.density);
								bm.setColorFilter(skin.getColorByKey(Skin.TOOLBAR_TINT_COLOR, Skin.TOOLBAR_TINT_COLOR_ALPHA), PorterDuff.Mode.SRC_ATOP);
								btn.setBackgroundDrawable(bm);
							}
						}
					});
					btn.setOnClickListener(this._toolBarClickListener);
					btn.setLayoutParams(layout);
					this.row.addView(btn);
				}
			}
			// Margins are computed after all buttons are added, because the method iterates over
			// the row's children.
			this.calculateToolbarDimensions();
		}
	}
	private View.OnClickListener _toolBarClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			/*
			 *  Catching navigation with toolbar
			 */
			ToolbarButton b = (ToolbarButton) v;
			if(b!=null) {

				// The button carries its toolbar entry, which supplies the target template and
				// link.
				ATToolbarVO vo = b.vo;
				controller.navigateToTemplate(ATFamilyViewController.this, vo.template, "", vo.link);
			}
		}
	};
	private View.OnClickListener _headerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			loadProduct();
		}
	};
	private AbsListView.OnScrollListener _scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView arg0, int scrollState) {

			switch(scrollState) {

				// Only the idle state triggers loading, so rows that pass by during a fling do not
				// start image requests.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

					ATFamilyViewController.this.forceLoadingOfVisibleImages();
					break;
				default:
					break;
			}
		}
		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

		}
	};
	/**
	 * Builds a 40dp share button tinted with the navigation bar color and places it at the right
	 * of the title bar, centered vertically with a 5dp right margin.
	 */
	private void addShareButton() {

		final Button button = new Button(this);
		this.skin.getColorizedBitmap(Skin.SHARE, Skin.ICONS, this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if(bitmap!=null) {
					BitmapDrawable bm = new BitmapDrawable(bitmap);
					bm.setTargetDensity(Model.density);
					bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR, Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA), PorterDuff.Mode.SRC_ATOP);
					button.setBackgroundDrawable(bm);
				}
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.rightMargin = Utils.dpToPxRounded(5.0F);
		button.setLayoutParams(lp);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});
		// The button is added only when the layout has a title bar.
		if(this.descriptor.getTitleBar()!=null) this.descriptor.getTitleBar().addView(button);
	}
}
