/*
 * Shows a project as a swipeable image gallery with an info panel and an optional product
 * thumbnail that links to another template. onCreate reads the link, template, tab flag and target
 * image from saved state or intent extras, then sends a request through the shared Controller.
 * _requestHandler receives the reply, fetches the parsed project, product and gallery list from
 * the model's parser cache, and calls render to build the gallery and the info panel. Lifecycle
 * callbacks then release bitmaps (onPause, onStop, onDestroy) and rebuild them through
 * setAllImages (onResume, configuration change).
 */
package com.mivevex.app.view.project;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.DDGallery;
import com.mivevex.app.component.IDDImgLoadCallback;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetProject;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATProjectDetailVO;
import com.mivevex.app.model.vo.ATProjectGalleryVO;
import com.mivevex.app.model.vo.ATProjectProductVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATProjectDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;

/**
 * Acts as its own click listener: taps on the gallery toggle the title bar, the info view and the
 * product item. Through IATView it exposes setAllImages and clearAllImages for loading and
 * releasing images.
 */
public class ATProjectViewController extends Activity implements
		OnClickListener, IATView {

	private DDGallery gallery;

	/**
	 * Position of the shown gallery image. render sets it from jumpToImage, and setCurrentIndex
	 * clamps gallery changes to 0 through dataProvider.size() - 1.
	 */
	private int currentImageIndex = 0;
	private ATProjectDetailVO project = null;

	/**
	 * Gallery entries from the parsed reply. It stays null until _requestHandler runs, so
	 * setAllImages only touches it once gallery exists.
	 */
	private ArrayList<ATProjectGalleryVO> dataProvider = null;
	/**
	 * Optional product reference. When null, render hides the product item and unhooks its click
	 * listener.
	 */
	private ATProjectProductVO product = null;

	public ATProjectDescriptor descriptor = null;

	private LoadingController requestLoader;

	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	private Model model = Model.getInstance();
	private SmartImageLoader _imageLoader;

	private Boolean activityIsTab = false;
	private String link = "";
	private String template = "";
	/**
	 * Substring compared against each gallery URL in render to choose the first image; the empty
	 * string means start at image 0.
	 */
	private String jumpToImage = "";

	private Button homeButton;

	protected LayoutInflater mInflater;

	/**
	 * Forwards product-item taps to loadProduct, which opens the product's own template and link.
	 */
	private OnClickListener _productListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			loadProduct();
		}

	};

	/**
	 * Runs on the main thread with the reply to controller.sendRequest and stops the loading
	 * indicator before any branch is taken.
	 */
	private Handler _requestHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			requestLoader.stop();

			Bundle bundle = msg.getData();

			// The reply data is only read when the bundle carries an ERROR entry. A connection
			// error shows the error text, and a parse error shows an alert. Any other ERROR value
			// hides the error text and loads the result.
			if (bundle != null) {
				// obbiamo errori?

				final String error = bundle.getString(ATVSRRequest.ERROR);

				if (error != null) {

					// errore di connessione
					if (error.equals(ATAppSettings.NO_CONNECTION)) {

						descriptor.getErrorText().setVisibility(View.VISIBLE);
						descriptor.getErrorText().setText(
								Translate.__("No Internet Connection!"));

					} else {

						// Hidden here so that a connection error shown by an earlier reply goes
						// away.
						descriptor.getErrorText().setVisibility(
								View.INVISIBLE);

						// errore di parsing

						if (error.equals(ATAppSettings.PARSE_ERROR)) {

							controller.makeAlert(
									Translate.__("error_message"),
									Translate.__("error_title"), null);

						} else {
							// RESULT holds a key into model.parserCache, not the data itself. The
							// cached parser supplies product, project and dataProvider, which
							// render reads, so these assignments must happen first.
							String hash = bundle.getString(ATVSRRequest.RESULT);

							ParserGetProject parser = (ParserGetProject) model.parserCache
									.get(hash);

							product = parser.product;
							project = parser.project;
							dataProvider = parser.dataProvider;

							render();
						}

					}

				}

			}

		}

	};

	private View.OnClickListener _infoButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			openCloseInfo();
		}
	};

	/**
	 * True while the info view is expanded. openCloseInfo flips it and picks the layout from its
	 * previous value.
	 */
	private Boolean infoOpen = false;

	/**
	 * Built in render. setAllImages passes it back to gallery.create so a recreated gallery can
	 * load bitmaps per index again.
	 */
	IDDImgLoadCallback callback;

	/**
	 * Releases what setAllImages set: the holder background, the home button, the info icon, the
	 * product bitmap and the gallery's contents. The gallery object is kept so setAllImages can
	 * call create on it again.
	 */
	@Override
	public void clearAllImages() {

		descriptor.getSubviewHolder().setBackgroundResource(0);

		removeHomeButton();

		if (descriptor != null) {

			descriptor.getInfoButton().setBackgroundResource(
					0);
		}

		descriptor.getProductImage().setImageBitmap(null);

		if (gallery != null) {
			gallery.destroy();
		}

	}

	/**
	 * Removes the home button from the title bar and drops the reference. setAllImages calls it
	 * before adding a new one, so repeated resumes or rotations never stack buttons.
	 */
	public void removeHomeButton() {

		if (homeButton != null && descriptor!= null) {

			descriptor.getTitleBar().removeView(
					homeButton);

			homeButton = null;
		}

	}

	/**
	 * Reapplies the images that clearAllImages removed. In onCreate no reply has arrived yet, so
	 * product and gallery are null and only the background, home button and info icon are set.
	 * After render, it also reloads the product thumbnail and recreates the gallery at
	 * currentImageIndex.
	 */
	@Override
	public void setAllImages() {

		descriptor.getSubviewHolder().setBackgroundColor(
				skin.getColorByKey(Skin.IMAGEVIEW_BACKGROUND_COLOR));

		removeHomeButton();

		homeButton = controller.addHomeButton(this, descriptor.getTitleBar());

		if (descriptor != null) {
			descriptor.getInfoButton()
					.setBackgroundResource(R.drawable.infoicon);

			if (product != null) {

				final ImageView image = descriptor.getProductImage();
				image.setBackgroundColor(Color.WHITE);

				// Shows the memory-cached thumbnail at once, which may be null. The asynchronous
				// load below then replaces it.
				image.setImageBitmap(_imageLoader.getBitmapFromMemCache(Controller
						.getInstance().MD5(product.completeURL())));

				_imageLoader.getImageBitmap(
						Utils.getURLFromString(product.completeURL()),
						null, new SmartImageLoaderHandler() {

							@Override
							public void run() {

								if (bitmap != null) {

									image.setImageBitmap(bitmap);

									float maxImageWidth = 65;

									if (Model.isTablet) {
										maxImageWidth = 130;
									}

									// Scales the thumbnail to a fixed width of 65 dp (130 on
									// tablets) and keeps the aspect ratio. Example: a 260x130
									// bitmap on a phone gives factor 0.25 and a size of 65x32 dp,
									// since 32.5 truncates to 32. The size is then converted to
									// pixels.
									float factor = maxImageWidth
											/ bitmap.getWidth();

									int width = (int) (bitmap.getWidth() * factor);
									int height = (int) (bitmap.getHeight() * factor);

									ImageView img = descriptor.getProductImage();

									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img
											.getLayoutParams();
									
									if (params != null) {
										params.width = Utils
												.dpToPxRounded(width);
										params.height = Utils
												.dpToPxRounded(height);
									}

									img.setLayoutParams(params);

								}

							}

						});

			}

		}

		// Recreates the gallery at the remembered index after onStop or clearAllImages destroyed
		// its contents.
		if (gallery != null) {
			gallery.create(callback, dataProvider.size(), currentImageIndex);

		}

	}

	@Override
	protected void onStart() {

		super.onStart();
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
		// Passes this activity and 1000 to DDCallLater.clearImages. onResume calls setAllImages to
		// restore whatever has been cleared by then.
		DDCallLater delayedCall = new DDCallLater();

		delayedCall.clearImages(this, 1000);

	}

	@Override
	protected void onStop() {

		// Clears the images at once, without waiting for the call scheduled in onPause. It also
		// drops the home button reference and the info and product drawables.
		super.onStop();
		clearAllImages();

		if (homeButton != null) {

			homeButton.setBackgroundDrawable(null);
			homeButton = null;

		}

		descriptor.getInfoButton().setBackgroundResource(0);
		descriptor.getProductImage().setBackgroundDrawable(null);

		if (gallery != null) {
			gallery.destroy();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// destroyContent then unbinds the view tree's drawables and removes its child views.
		destroyContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled;

		// When the activity is hosted as a tab, Back quits through the controller and the event
		// counts as handled. Otherwise the default behaviour applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && activityIsTab) {

			controller.quit();
			handled = true;

		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setAllImages();

	}

	/**
	 * Reads a dimension resource in pixels and truncates it to an int.
	 */
	public int convertDimension(int value) {
		Resources r = getResources();

		return (int) r.getDimension(value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestLoader = new LoadingController(this);
		// Shared loader. Both its memory cache and its asynchronous fetch are keyed by URL, with
		// the cache lookup using the MD5 of the URL.
		_imageLoader = SmartImageLoader.getSharedInstance(this);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_project, null);
		setContentView(view);

		// Must be created before setAllImages and before the reply arrives, since every UI step
		// reads views through it.
		descriptor = new ATProjectDescriptor(view);

		descriptor.getTitleBar().setBackgroundColor(
				skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,
						Skin.NAVIGATIONBAR_COLOR_ALPHA));

		setAllImages();

		// Saved state takes priority over the intent. The keys match what onSaveInstanceState
		// writes.
		if (savedInstanceState != null) {
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// Only the key's presence matters, which is why onSaveInstanceState writes IS_TAB only
			// when it is true.
			activityIsTab = savedInstanceState
					.containsKey(ExtrasKeys.IS_TAB) ? true : false;

			if (savedInstanceState.containsKey(ExtrasKeys.IMAGE)) {
				jumpToImage = savedInstanceState.getString(ExtrasKeys.IMAGE);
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

				if (extras.containsKey(ExtrasKeys.IMAGE)) {
					jumpToImage = extras.getString(ExtrasKeys.IMAGE);
				}

			}

		}

		// Starts the asynchronous load. Its outcome arrives in _requestHandler, which calls
		// render.
		controller.sendRequest(this, template, link, _requestHandler,
				requestLoader);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putString(ExtrasKeys.TEMPLATE, template);
		outState.putString(ExtrasKeys.LINK, link);

		if (activityIsTab) {
			outState.putBoolean(ExtrasKeys.IS_TAB, true);
		}

		// jumpToImage is skipped when null, so a restored activity without it falls back to its
		// default of "".
		if (jumpToImage != null) {
			outState.putString(ExtrasKeys.IMAGE, jumpToImage);
		}

		super.onSaveInstanceState(outState);

	}

	/**
	 * Builds the content after a successful reply. It needs project, dataProvider and product to
	 * be set, and it assumes project is non-null whenever dataProvider is.
	 */
	private void render() {

		convertDimension(R.dimen.margin_default);
		currentImageIndex = 0;

		// The gallery calls getBitmapByIndex for each slot it needs. Each call shows the cached
		// bitmap for that URL first, then the downloaded one when the fetch succeeds.
		// currentPictureChanged routes swipes to setCurrentIndex.
		callback = new IDDImgLoadCallback() {

			@Override
			public void getBitmapByIndex(final int imageIndex, final ImageView image) {

				ATProjectGalleryVO vo = dataProvider.get(imageIndex);

				gallery.setBitmapByIndex(imageIndex,
						_imageLoader.getBitmapFromMemCache(Controller
								.getInstance().MD5(vo.completeURL())));

				_imageLoader.getImageBitmap(
						Utils.getURLFromString(vo.completeURL()), null,
						new SmartImageLoaderHandler() {

							@Override
							public void run() {

								if (bitmap != null) {

									gallery.setBitmapByIndex(imageIndex, bitmap);

								}

							}

						});

			}

			@Override
			public void currentPictureChanged(int index) {

				setCurrentIndex(index);
			}

		};

		if (dataProvider != null) {

			descriptor.getTitle().setText(
					currentImageIndex + 1 + " " + Translate.__("of") + " "
							+ dataProvider.size());

			skin.styleTitleBar(descriptor.getTitleBar(),
					descriptor.getTitle());

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// The loop does not stop at the first match, so the last matching entry wins. For URLs
			// a/p1, a/p2, b/p2 and target p2, the index becomes 2.
			if (!jumpToImage.equals("")) {
				int count = 0;

				for (ATProjectGalleryVO g : dataProvider) {

					if (g.completeURL().contains(jumpToImage)) {
						currentImageIndex = count;
					}

					count++;
				}

			}

			// Inserted at child index 0 of the holder, so it sits beneath the info view and the
			// product item.
			gallery = new DDGallery(this);
			gallery.create(callback, dataProvider.size(), currentImageIndex);
			gallery.setLayoutParams(lp);
			gallery.setOnClickListener(this);

			descriptor.getSubviewHolder().addView(gallery, 0);

			descriptor.getInfoView().setBackgroundColor(
					skin.getColorByKey(Skin.IMAGEVIEW_INFO_BACKGROUND_COLOR,
							Skin.IMAGEVIEW_INFO_BACKGROUND_ALPHA));
			descriptor.getInfoView().setOnClickListener(
					_infoButtonClickListener);

			// check length

			String projectString = project.name;

			// Long names are cut to MAX_CHARS_IN_INFOVIEW_PER_LINE characters plus "...". For
			// example, with a limit of 10, "Harbour Pavilion" becomes "Harbour Pa...".
			if (projectString.length() > ATAppSettings.MAX_CHARS_IN_INFOVIEW_PER_LINE) {
				projectString = projectString.subSequence(0,
						ATAppSettings.MAX_CHARS_IN_INFOVIEW_PER_LINE)
						+ "...";
			}

			descriptor.getInfoViewTitle().setText(
					projectString);
			skin.styleTitle(descriptor.getInfoViewTitle());

			descriptor.getInfoViewBorder().setVisibility(View.VISIBLE);
			descriptor.getScroller().setVisibility(View.VISIBLE);

			if (product != null) {

				final ImageView image = descriptor.getProductImage();
				image.setBackgroundColor(Color.WHITE);

				image.setImageBitmap(_imageLoader.getBitmapFromMemCache(Controller
						.getInstance().MD5(product.completeURL())));

				_imageLoader.getImageBitmap(
						Utils.getURLFromString(product.completeURL()),
						null, new SmartImageLoaderHandler() {

							@Override
							public void run() {

								if (bitmap != null) {

									image.setImageBitmap(bitmap);

									float maxImageWidth = 65;

									if (Model.isTablet) {
										maxImageWidth = 130;
									}

									float factor = maxImageWidth
											/ bitmap.getWidth();

									int width = (int) (bitmap.getWidth() * factor);
									int height = (int) (bitmap.getHeight() * factor);

									ImageView img = descriptor.getProductImage();

									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img
											.getLayoutParams();
									
									if (params != null) {
										params.width = Utils
												.dpToPxRounded(width);
										params.height = Utils
												.dpToPxRounded(height);
									}

									img.setLayoutParams(params);

								}

							}

						});

				descriptor.getProductItem().setBackgroundColor(
						skin.getColorByKey(Skin.PROJECT_BACKGROUND_COLOR,
								Skin.PROJECT_BACKGROUND_ALPHA));

				descriptor.getProductTitle().setText(
						Translate.__("Product reference"));

				skin.styleText(descriptor.getProductTitle());
				descriptor.getProductTitle().setTextColor(
						skin.getColorByKey(Skin.PROJECT_TITLE_COLOR));

				descriptor.getProductItem().setOnClickListener(
						_productListener);

			} else {

				// Without a product, taps on the hidden item do nothing. onClick and openCloseInfo
				// also keep it hidden.
				descriptor.getProductItem().setVisibility(
						View.INVISIBLE);
				descriptor.getProductItem().setOnClickListener(
						null);

			}

			updateInfoViewDescription();

		}

	}

	/**
	 * Requires product to be non-null. This holds because _productListener is only attached when
	 * render found a product.
	 */
	private void loadProduct() {

		controller.navigateToTemplate(this, product.template, "",
				product.link);

	}

	/**
	 * Builds up to three lines for the info panel: subtitle, profile, and "Photographer: name" for
	 * the current image, each truncated like the title. If there is no photographer, a blank line
	 * takes its place. Example: subtitle "Villa", empty profile and photographer "Rossi" give
	 * "Villa\nPhotographer: Rossi\n".
	 */
	private void updateInfoViewDescription() {

		String description = "";

		int maxChars = ATAppSettings.MAX_CHARS_IN_INFOVIEW_PER_LINE;

		if (!project.sub_title.equals("")) {
			String subtitle = project.sub_title;

			if (subtitle.length() > maxChars) {
				subtitle = subtitle.subSequence(0, maxChars) + "...";
			}

			description = description + subtitle + "\n";
		}

		if (!project.profile.equals("")) {
			String projectString = project.profile;

			if (projectString.length() > maxChars) {
				projectString = projectString.subSequence(0, maxChars) + "...";
			}

			description = description + projectString + "\n";
		}

		// Relies on currentImageIndex being a valid index into dataProvider, where it has an
		// image. render and setCurrentIndex set it before calling this.
		ATProjectGalleryVO vo = dataProvider.isEmpty() ? null : dataProvider.get(currentImageIndex);

		if (vo != null && !vo.photographer.equals("")) {
			String photographerString = vo.photographer;

			if (photographerString.length() > maxChars) {
				photographerString = photographerString.subSequence(0, maxChars)
						+ "...";
			}

			description = description + Translate.__("Photographer") + ": "
					+ photographerString + "\n";
		} else {
			description = description + "\n";
		}

		descriptor.getInfoViewDescription().setText(
				description);
		descriptor.getInfoViewText().setText(project.text);
		skin.styleText(descriptor.getInfoViewText());

		skin.styleText(descriptor.getInfoViewDescription());

		descriptor.getInfoButton().setVisibility(View.VISIBLE);

	}

	/**
	 * Final teardown from onDestroy. An exception from any step stops the remaining steps and is
	 * discarded, so the gallery may still be set if unbinding fails first.
	 */
	private void destroyContent() {

		try {
			unbindDrawables(descriptor.getSubviewHolder());

			gallery.destroy();
			gallery = null;
			currentImageIndex = 0;

			descriptor.getInfoButton().setBackgroundResource(
					0);

			if (homeButton != null) {

				homeButton.setBackgroundDrawable(null);
				homeButton = null;

			}

		} catch (Exception e) {

		}

	}

	/**
	 * Walks the tree depth-first and detaches each background drawable's callback. Each group's
	 * children are emptied only after all of them have been visited.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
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
	 * Clamps the gallery's index into range, e.g. with 5 images, 7 becomes 4 and -2 becomes 0. It
	 * then refreshes the "n of total" title, the description and the product image for that
	 * position.
	 */
	private void setCurrentIndex(int index) {

		currentImageIndex = index;

		if (currentImageIndex <= 0) {
			currentImageIndex = 0;
		}

		if (currentImageIndex >= dataProvider.size() - 1) {
			currentImageIndex = dataProvider.size() - 1;
		}

		descriptor.getTitle().setText(
				currentImageIndex + 1 + " " + Translate.__("of") + " "
						+ dataProvider.size());

		updateInfoViewDescription();
		updateProductImage();
	}

	@Override
	public void onClick(View v) {

		// The title bar's visibility decides the state. Showing restores the product item only
		// when a product exists, while hiding always hides it.
		if (descriptor.getTitleBar().getVisibility() == View.INVISIBLE) {

			descriptor.getTitleBar().setVisibility(
					View.VISIBLE);
			descriptor.getInfoView().setVisibility(
					View.VISIBLE);

			if (product != null) {
				descriptor.getProductItem().setVisibility(
						View.VISIBLE);
			}

		} else {
			descriptor.getTitleBar().setVisibility(
					View.INVISIBLE);
			descriptor.getInfoView().setVisibility(
					View.INVISIBLE);
			descriptor.getProductItem().setVisibility(
					View.INVISIBLE);

		}
	}

	/**
	 * Toggles the info view between a short strip at the bottom and an expanded panel. While the
	 * panel is open, gallery taps are ignored and the product item is hidden.
	 */
	@SuppressWarnings("deprecation")
	private void openCloseInfo() {

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptor
				.getInfoView().getLayoutParams();

		// Gives the title bar an id so the open layout can use RelativeLayout.BELOW to place the
		// info view under it.
		descriptor.getTitleBar().setId(999);

		if (infoOpen) {
			infoOpen = false;

			layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// The closed strip's height comes from project_info_height and it is pinned to the
			// bottom edge.
			layoutParams.height = getResources().getDimensionPixelOffset(
					R.dimen.project_info_height);

			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			gallery.setOnClickListener(this);

			if (product != null) {
				descriptor.getProductItem().setVisibility(
						View.VISIBLE);
			}

		} else {

			infoOpen = true;
			layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// On phones the open panel fills everything below the title bar. On tablets the
			// parameters are replaced by a bottom-aligned panel half the screen's height, e.g. 600
			// px on a 1200 px display.
			layoutParams.addRule(RelativeLayout.BELOW, 999);

			if (Model.isTablet) {

				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics displayMetrics = new DisplayMetrics();

				display.getMetrics(displayMetrics);

				// on tablets the open info view covers the lower half of the screen
				layoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						displayMetrics.heightPixels / 2);

				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			} else {

				layoutParams.addRule(RelativeLayout.BELOW, 999);

			}

			// Removing the listener stops gallery taps from hiding the chrome while the expanded
			// panel is showing.
			gallery.setOnClickListener(null);

			descriptor.getProductItem().setVisibility(
					View.INVISIBLE);

		}

		descriptor.getInfoView().setLayoutParams(layoutParams);

	}

	/**
	 * Loads the current gallery entry's product URL into the product image. It has no cache
	 * pre-fill and no resizing, unlike the thumbnail loaded in render, and it expects
	 * currentImageIndex to be a valid index into dataProvider.
	 */
	public void updateProductImage() {
		ATProjectGalleryVO vo = dataProvider.get(currentImageIndex);

		final ImageView image = descriptor.getProductImage();

		_imageLoader.getImageBitmap(
				Utils.getURLFromString(vo.completeProductURL()), null,
				new SmartImageLoaderHandler() {

					@Override
					public void run() {

						if (bitmap != null) {

							image.setImageBitmap(bitmap);

						}

					}

				});

	}

}
