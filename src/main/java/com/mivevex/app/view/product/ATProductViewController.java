/*
 * Shows a swipeable picture gallery for one product family, with an "n of total" title, a bottom
 * toolbar built from the shared model and an info panel that can be expanded. onCreate restores
 * link, template, tab flag and a jump-to-image hint from saved state or intent extras, sends a
 * request through the Controller singleton and inflates the layout. The reply reaches
 * _requestHandler, which takes the parser from model.parserCache, fills dataProvider and family,
 * and calls render to build the gallery, toolbar and info panel. Lifecycle callbacks rebuild
 * images in setAllImages and release them in clearAllImages and destroyContent. Model, Controller
 * and Skin are shared singletons.
 */
package com.mivevex.app.view.product;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.DDGallery;
import com.mivevex.app.component.IDDImgLoadCallback;
import com.mivevex.app.component.ToolbarButton;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetFamily;
import com.mivevex.app.core.parser.ParserGetProduct;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATFamilyVO;
import com.mivevex.app.model.vo.ATProductGalleryVO;
import com.mivevex.app.model.vo.ATToolbarVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATProductDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;

public class ATProductViewController extends Activity implements OnClickListener, IATView {

	/**
	 * Zero-based index of the picture on screen; render and destroyContent reset it to 0, and
	 * setCurrentIndex clamps it to the list.
	 */
	public int currentImageIndex = 0;
	/**
	 * Both family and dataProvider stay null until _requestHandler runs, so anything reading them
	 * must run after render.
	 */
	public ATFamilyVO family = null;
	private ArrayList<ATProductGalleryVO> dataProvider = null;
	public ATProductDescriptor descriptor = null;
	private Model model = Model.getInstance();
	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	/**
	 * When true, the back key quits through the controller instead of finishing this screen.
	 */
	private Boolean activityIsTab = false;
	public String link = "";
	private String template = "";
	/**
	 * A substring matched against each image's complete URL in render to choose the starting
	 * picture; an empty value means start at the first picture.
	 */
	private String jumpToImage = "";
	
	private SmartImageLoader _imageLoader;
	
	protected LayoutInflater mInflater;
	
	private LoadingController requestLoader;
	
	private DDGallery gallery;
	
	private IDDImgLoadCallback callback;
	
	/**
	 * Stops the loader first on every reply. NO_CONNECTION shows the error text and renders
	 * nothing; PARSE_ERROR hides that text, alerts and returns; any other error hides the text and
	 * still falls through to parsing and render. A null bundle does nothing beyond stopping the
	 * loader.
	 */
	private Handler _requestHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			requestLoader.stop();
			Bundle bundle = msg.getData();
			if(bundle != null) {
				String error = bundle.getString(ATVSRRequest.ERROR);
				if(error != null) {
					if(error.equals(ATAppSettings.NO_CONNECTION)) {
						descriptor.getErrorText().setVisibility(View.VISIBLE);
						descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
						return;
					} else {
						descriptor.getErrorText().setVisibility(View.INVISIBLE);
						if(error.equals(ATAppSettings.PARSE_ERROR)) {
							controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
							return;
						} 
					} 
				}
				
				String hash = bundle.getString(ATVSRRequest.RESULT);
				ParserGetProduct parser;
				ParserGetFamily familyParser;
				// The cached result is either a product parser or a family parser
				try {
					// If the cached object is not a ParserGetProduct, the failed cast lands in the
					// catch, which reads the same hash as a ParserGetFamily.
					parser = (ParserGetProduct)model.parserCache.get(hash);
					dataProvider = parser.dataProvider;
					family = parser.family;
				} catch(Exception e) {
					familyParser= (ParserGetFamily)model.parserCache.get(hash);
					dataProvider = familyParser.dataProvider;
					family = familyParser.family;
				}
				render();
			}
		}
	};
 
	private TableRow row;
	private Button homeButton;
	protected TableLayout toolbar;
	
	/**
	 * Each toolbar button carries its ATToolbarVO, whose template and link pick the next screen.
	 */
	private OnClickListener _toolBarClickListener =  new OnClickListener() {
        public void onClick(View v) {
        	ToolbarButton b = (ToolbarButton)v;
        	if(b != null) {
	        	ATToolbarVO vo = b.vo;
	        	controller.navigateToTemplate(ATProductViewController.this, vo.template, "", vo.link);
        	}
        }
	}; 
	
	private OnClickListener _infoButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
        	openCloseInfo();
        }
	}; 
	
	/**
	 * Toggled only by openCloseInfo; false means the info panel has its short, closed height.
	 */
	private Boolean infoOpen = false;

	/**
	 * Loops over model.toolbar.size(), not the row's child count; share entries are skipped when
	 * building, so getChildAt can return null past the last child, hence the null check.
	 * Backgrounds are dropped before the views are removed.
	 */
	private void cleanToolbar() {
		for(int i = 0 ; i < model.toolbar.size() ; i++) {
			ToolbarButton b = (ToolbarButton)row.getChildAt(i);
			
			if( b != null ) {
				b.setBackgroundDrawable(null);
			}
		}
		row.removeAllViews();
	}
	@Override
	public void clearAllImages() {
		descriptor.getSubviewHolder().setBackgroundResource(0);
		
		removeHomeButton();
		if(descriptor != null) {
			descriptor.getInfoButton().setBackgroundResource(0);
		}
		if(gallery != null) {
			gallery.destroy();
		}
		cleanToolbar();
	}
	
	/**
	 * Nulling homeButton lets this run repeatedly, and setAllImages calls it first so only one
	 * home button is ever attached.
	 */
	public void removeHomeButton() {
		if(homeButton != null && descriptor != null) {
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
	}
	
	@Override
	public void setAllImages() {
		descriptor.getSubviewHolder().setBackgroundColor(skin.getColorByKey(Skin.IMAGEVIEW_BACKGROUND_COLOR));

		removeHomeButton();
		
		homeButton = controller.addHomeButton(this, descriptor.getTitleBar());

		if(gallery != null) {
			gallery.create(callback, dataProvider.size(), currentImageIndex);
		}

		renderToolbar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		controller.currentActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set in both onStart and onResume so the controller refers to this activity whenever it
		// is in the foreground.
		controller.currentActivity = this;
		setAllImages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DDCallLater delayedCall = new DDCallLater();
		// Passes this activity and 1000 to DDCallLater, which performs the image clearing.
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
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean handled = false;
		if ( keyCode == KeyEvent.KEYCODE_BACK && activityIsTab) {
			handled = true;
			controller.quit();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Spreads the buttons across the display width. Example: width 480, four entries and itemWidth
	 * 60 give ((480 - 240) / 4) + 1 = 61, halved to 30 pixels on each side. The divisor counts
	 * every model entry, including share entries that renderToolbar leaves out. The early return
	 * avoids dividing by zero when the toolbar is empty.
	 */
	private void calculateToolbarDimensions() {
		if(model.toolbar.size() == 0) {
			return;
		}
		Display display = ((WindowManager)this.controller.applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int itemWidth = this.getResources().getDimensionPixelOffset(R.dimen.toolbar_icon);
		int margin = (( display.getWidth() - ( model.toolbar.size() * (itemWidth) ) ) / model.toolbar.size() ) + 1;
		margin = margin / 2;
		
		if(row != null) {
			for(int i = 0 ; i < row.getChildCount() ; i++)
			{
				ToolbarButton btn = (ToolbarButton)row.getChildAt(i);
				
				if(btn != null) {
					TableRow.LayoutParams layout = (TableRow.LayoutParams)btn.getLayoutParams();
					if(layout != null) {
						// Each button gets the same left and right margin and a fixed top margin
						// of 5 pixels.
						layout.setMargins(margin, 5, margin, 0);
						btn.setLayoutParams(layout);
					}
				}
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
         // setAllImages already calls renderToolbar, so the toolbar is built twice on a
         // configuration change.
         setAllImages();
         renderToolbar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the same keys onCreate reads back on recreation; the current image index itself
		// is not saved, only jumpToImage.
		ExtrasKeys.save(outState, link, template, activityIsTab);
		outState.putString(ExtrasKeys.IMAGE, jumpToImage);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestLoader = new LoadingController(this);
		_imageLoader = SmartImageLoader.getSharedInstance(this);
		
		if( savedInstanceState != null ) {
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// The tab flag is restored from whether the key is present, not from its value.
			activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
			if(savedInstanceState.containsKey(ExtrasKeys.IMAGE)) {
				jumpToImage = savedInstanceState.getString(ExtrasKeys.IMAGE);
			}
		} else {
			Bundle extras = getIntent().getExtras();

            if( extras != null ) {
            	if(extras.containsKey(ExtrasKeys.LINK)) {
            		link = extras.getString(ExtrasKeys.LINK);
            	}
            	if(extras.containsKey(ExtrasKeys.TEMPLATE)) {
            		template = extras.getString(ExtrasKeys.TEMPLATE);
            	}
            	if(extras.containsKey(ExtrasKeys.IS_TAB)) {
            		activityIsTab = true;
            	}
            	if(extras.containsKey(ExtrasKeys.IMAGE)) {
            		jumpToImage = extras.getString(ExtrasKeys.IMAGE);
            	}
            }
		}
		
		// Sends the request before the layout is inflated; the handler reads descriptor, which is
		// assigned further down in this method.
		controller.sendRequest(this, template, link, _requestHandler, requestLoader);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LayoutInflater viewInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = viewInflater.inflate(R.layout.view_product, null);
        setContentView(view);
        
        descriptor = new ATProductDescriptor(view);
		descriptor.getTitleBar().setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
        // At this point there is no data yet: this adds the home button and the toolbar, while the
        // gallery step is skipped.
        setAllImages();
	}
	
	/**
	 * Clears and refills the first row of the bottom bar from model.toolbar, skipping GET_SHARE
	 * entries. Each button is 30dp square, and its icon loads asynchronously, tinted with
	 * SRC_ATOP. Margins are applied once all buttons are in the row.
	 */
	public void renderToolbar() {
		if(model == null || model.toolbar == null) {
			return;
		}
		
		toolbar = descriptor.getBottomBar();
		row = (TableRow) toolbar.getChildAt(0);
		row.removeAllViews();
		toolbar.setBackgroundColor(skin.getColorByKey(Skin.TOOLBAR_COLOR, Skin.TOOLBAR_COLOR_ALPHA));

		for( final ATToolbarVO tool : model.toolbar) {
			if(tool.template.equals(Template.GET_SHARE)) {
				continue;
			}
			
			TableRow.LayoutParams layout = new TableRow.LayoutParams(Utils.dpToPxRounded(30), Utils.dpToPxRounded(30));

			final ToolbarButton btn = new ToolbarButton(this, tool);

			// The icon may arrive after the button is already shown; a null bitmap leaves the
			// button without a background.
			skin.getBitmapForToolbar(tool.template, Skin.ICONS, this, new SmartImageLoaderHandler() {
				@Override
				public void run() {
					if(bitmap != null) {
						BitmapDrawable bm = new BitmapDrawable(bitmap);
						bm.setTargetDensity(Model.density);
						bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.TOOLBAR_TINT_COLOR, Skin.TOOLBAR_TINT_COLOR_ALPHA), PorterDuff.Mode.SRC_ATOP);
						btn.setBackgroundDrawable(bm);
					}
				}
			});
			
			btn.setOnClickListener(_toolBarClickListener);
			btn.setLayoutParams(layout);
	
			row.addView(btn);
		}

		calculateToolbarDimensions();
	}
	
	/**
	 * Builds the callback the gallery uses for each index. It first shows any bitmap in the memory
	 * cache, keyed by the MD5 of the image URL, then starts a load and replaces the picture when a
	 * non-null bitmap arrives. Swipes go through setCurrentIndex.
	 */
	private void render() {
		currentImageIndex = 0;
		
		callback = new IDDImgLoadCallback() {
			public void getBitmapByIndex(final int imageIndex, ImageView imageView)  {
				ATProductGalleryVO vo = dataProvider.get(imageIndex);
				gallery.setBitmapByIndex(imageIndex, _imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(vo.completeURL())));
				
				_imageLoader.getImageBitmap(Utils.getURLFromString(vo.completeURL()), null, new SmartImageLoaderHandler() {
					@Override
					public void run() {
						if(bitmap != null) {
							gallery.setBitmapByIndex(imageIndex, bitmap);
						}
					}
					
				});
			}
			public void currentPictureChanged(int newIndex) {
				setCurrentIndex(newIndex);
			}
		};

		// The title is written before the jump search below, so it reads "1 of N" here even when
		// the starting index changes.
		descriptor.getTitle().setText((currentImageIndex + 1) + " " + 
				Translate.__("of")
				+ " " + dataProvider.size());
		
		skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());
		
		
		// There is no break, so the last matching URL wins. For example, if images 2 and 5 both
		// contain the text, the gallery opens at 5.
		if(!jumpToImage.equals("")) {
			int count = 0;
			for(ATProductGalleryVO g: dataProvider) {
				if(g.completeURL().contains(jumpToImage)) {
					currentImageIndex = count;
				}
				count++;
			}
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		gallery = new DDGallery(this);
		gallery.create(callback, dataProvider.size(), currentImageIndex);
		gallery.setLayoutParams(lp);
		gallery.setOnClickListener(this);
		// Inserted at child index 0 of the holder, so it is drawn before, and therefore beneath,
		// the holder's other children.
		descriptor.getSubviewHolder().addView(gallery, 0);
		
		toolbar = descriptor.getBottomBar();
		row = (TableRow) toolbar.getChildAt(0);
		toolbar.setBackgroundColor(skin.getColorByKey(Skin.TOOLBAR_COLOR, Skin.TOOLBAR_COLOR_ALPHA));
		renderToolbar();

		descriptor.getInfoView().setBackgroundColor(skin.getColorByKey(Skin.IMAGEVIEW_INFO_BACKGROUND_COLOR, Skin.IMAGEVIEW_INFO_BACKGROUND_ALPHA));
		descriptor.getInfoViewTitle().setText(family.name);

		skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());
		
		descriptor.getInfoViewBorder().setVisibility(View.VISIBLE);
		descriptor.getScroller().setVisibility(View.VISIBLE);
		
		updateInfoViewDescription();
	}
	
	/**
	 * Builds up to three lines, for manufacturer, designer and year, each cut to maxChars
	 * characters plus "...". For example, with maxChars 10, "Year: 1999-2005" becomes "Year:
	 * 1999...". A missing year still adds an empty line. Everything comes from family, so the text
	 * is the same for every picture. The panel is tappable and the info button visible only when
	 * family.text is not empty.
	 */
	private void updateInfoViewDescription(){
		String description = "";
		int maxChars = ATAppSettings.MAX_CHARS_IN_INFOVIEW_PER_LINE;
		
		if(!family.man_name.equals("")) {
			String manufacturerString = Translate.__("Manufacturer") + ": " + family.man_name;
			if(manufacturerString.length() > maxChars) {
				manufacturerString = manufacturerString.subSequence(0,maxChars) + "...";
			}
			description += manufacturerString + "\n";
		}
		
		if(!family.designerString().equals("")) {
			String designerString = Translate.__("Designer") + ": " + family.designerString();
			if(designerString.length() > maxChars) {
				designerString = designerString.subSequence(0,maxChars) + "...";
			}
			description += designerString + "\n";
		}
		
		if(!family.year.equals("")) {
			String yearString = Translate.__("Year") + ": " + family.year;
			if(yearString.length() > maxChars) {
				yearString = yearString.subSequence(0,maxChars) + "...";
			}
			description += yearString + "\n";
		} else {
			description += "\n";
		}
		
		descriptor.getInfoViewDescription().setText(description);
		descriptor.getInfoViewText().setText(family.text);
		
		if(family.text.equals("")) {
			descriptor.getInfoView().setOnClickListener(null);
		} else {
			descriptor.getInfoView().setOnClickListener(_infoButtonClickListener);
		}
		
		skin.styleText(descriptor.getInfoViewText());
		skin.styleText(descriptor.getInfoViewDescription());
		skin.styleTitle(descriptor.getInfoViewTitle());
		
		if(family.text.equals("")) {
			descriptor.getInfoButton().setVisibility(View.INVISIBLE);
		} else {
			descriptor.getInfoButton().setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Any exception, such as a null gallery, ends this quietly; if unbindDrawables throws, the
	 * gallery is not destroyed and the index is not reset.
	 */
	private void destroyContent() {
		try {
			unbindDrawables(descriptor.getSubviewHolder());
			gallery.destroy();
			gallery = null;
			currentImageIndex = 0;
		} catch(Exception e) {
			return;
		}
	}

	/**
	 * Walks the tree depth-first and detaches each background drawable's callback. Children are
	 * removed only after the loop, so getChildCount stays stable while recursing.
	 */
	private void unbindDrawables(View view) {
		if(view.getBackground() != null ) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
	
	/**
	 * Clamps to the list. With 5 images, 7 becomes 4 and -1 becomes 0. The title and info text are
	 * then refreshed.
	 */
	private void setCurrentIndex(int index) {
		currentImageIndex = index;
		if (currentImageIndex <= 0) {
			currentImageIndex = 0;
		}
		if (currentImageIndex >= dataProvider.size()-1) {
			currentImageIndex = dataProvider.size()-1;
		}
		descriptor.getTitle().setText((currentImageIndex+1) + " " + 
				Translate.__("of")
				+ " " + dataProvider.size());
		updateInfoViewDescription();
	}
	
	/**
	 * Tapping the gallery toggles the title bar, bottom bar and info view together; the bottom
	 * bar's visibility decides which way.
	 */
	public void onClick(View v) {
		if ( descriptor.getBottomBar().getVisibility() == View.INVISIBLE ) {
			descriptor.getTitleBar().setVisibility(View.VISIBLE);
			descriptor.getBottomBar().setVisibility(View.VISIBLE);
			descriptor.getInfoView().setVisibility(View.VISIBLE);
		} else {
			descriptor.getTitleBar().setVisibility(View.INVISIBLE);
			descriptor.getBottomBar().setVisibility(View.INVISIBLE);
			descriptor.getInfoView().setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The ids 999 and 666 are set so that the ABOVE and BELOW rules can refer to the bars. Closing
	 * gives the panel the product_info_height dimension above the bottom bar and makes gallery
	 * taps work again. Opening stretches the panel between the bars on phones, or to half the
	 * screen height above the bottom bar on tablets. Gallery taps are detached while the panel is
	 * open, so they do not hide the bars.
	 */
	private void openCloseInfo() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptor.getInfoView().getLayoutParams();
		descriptor.getTitleBar().setId(999);
		descriptor.getBottomBar().setId(666);
		if(infoOpen) {
			infoOpen = false;
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, this.getResources().getDimensionPixelOffset(R.dimen.product_info_height));
			p.addRule(RelativeLayout.ABOVE, 666);
			gallery.setOnClickListener(this);
			layoutParams = p;
		} else {
			infoOpen = true;
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			if(Model.isTablet) {
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics displayMetrics = new DisplayMetrics();
			    display.getMetrics(displayMetrics);
			    p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, displayMetrics.heightPixels / 2);
			} else {
				p.addRule(RelativeLayout.BELOW, 999);
			}
			p.addRule(RelativeLayout.ABOVE, 666);
			gallery.setOnClickListener(null);
			layoutParams = p;
		}
		descriptor.getInfoView().setLayoutParams(layoutParams);
	}
	
	/**
	 * Adds a 40dp share button to the title bar, aligned right, centred vertically and set in 5dp
	 * from the edge. Its icon uses the navigation bar tint, and a tap shares a URL built from
	 * family.pro_1st_id, so family must already be loaded.
	 */
	private void addShareButton() {
		final Button button = new Button(this);

		skin.getColorizedBitmap(Skin.SHARE, Skin.ICONS, this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if(bitmap != null) {
					BitmapDrawable bm = new BitmapDrawable(bitmap);
					bm.setTargetDensity(Model.density);
					bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR, Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA), PorterDuff.Mode.SRC_ATOP);
					button.setBackgroundDrawable(bm);
				}
			}
		});
		
		RelativeLayout.LayoutParams  lp = new RelativeLayout.LayoutParams (Utils.dpToPxRounded(40), Utils.dpToPxRounded(40));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = Utils.dpToPxRounded(5);
               
        button.setLayoutParams(lp);
        button.setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				Controller.getInstance().share("http://www.catalog.example/" + family.pro_1st_id);
			}
        });
        
        if(descriptor.getTitleBar() != null) {
        	descriptor.getTitleBar().addView(button);
        }
	}
}
