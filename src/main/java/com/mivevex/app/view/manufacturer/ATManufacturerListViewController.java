/*
 * Shows a server-supplied list of manufacturers with a prefix search box and a two-step filter
 * dialog. onCreate takes link, template and the tab flag from saved state or intent extras, styles
 * and wires the bars, then calls controller.sendRequest with _requestHandler. That handler looks
 * up the parsed response in model.parserCache, stores its list in dataProvider and calls render,
 * which builds a new ATManufacturerAdapter. Search text runs through the adapter's Filter. A
 * filter choice sends a new request through filterManufacturer, and its answer comes back through
 * the same handler. Images are loaded in setAllImages and dropped in clearAllImages, and the
 * model's manufacturer filter fields are shared state.
 */
package com.mivevex.app.view.manufacturer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.IForcedImageLoader;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetManufacturerList;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATManufacturerVO;
import com.mivevex.app.model.voFilter.ATFilterVO;
import com.mivevex.app.model.voFilter.ATListFilterVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATListWithTitleAndSearchBarDescriptor;
import com.mivevex.app.view.descriptors.ATManufacturerListRowDescriptor;
import com.bugsense.trace.BugSenseHandler;
import com.dorvotec.app.R;

import java.util.ArrayList;

public class ATManufacturerListViewController extends ListActivity implements IForcedImageLoader, IATView {

	/**
	 * Created in onCreate before the first request is sent; _requestHandler stops it first on
	 * every response.
	 */
	private LoadingController requestLoader;
	/**
	 * Flipped only by the search button: true means the next click empties the box, false means
	 * the next click checks whether there is text.
	 */
	private Boolean isFiltering = false;
	/**
	 * Row inflater for the adapter's getView; destroyContent nulls it only when an adapter was
	 * built.
	 */
	private LayoutInflater mInflater;
	private ImageButton filterButton = null;
	private ImageButton clearButton = null;

	private ATListWithTitleAndSearchBarDescriptor descriptor;

	/**
	 * Receives the answer to every sendRequest made here, both the first load and each
	 * filterManufacturer call. A NO_CONNECTION error shows the error text and keeps the current
	 * list. Any other error hides that text, and PARSE_ERROR then shows an alert and stops. Other
	 * errors, or none, go on to the parser lookup.
	 */
	private Handler _requestHandler = new Handler() {

		public void handleMessage(Message msg) {

			requestLoader.stop();

			Bundle bundle = msg.getData();
			if (bundle != null) {
				String error = bundle.getString(ATVSRRequest.ERROR);
				if (error != null) {

					// no connection
					if (error.equals(ATAppSettings.NO_CONNECTION)) {
						descriptor.getErrorText().setVisibility(View.VISIBLE);
						descriptor.getErrorText().setText(
								Translate.__("No Internet Connection!"));
						return;
					} else {
						descriptor.getErrorText()
								.setVisibility(View.INVISIBLE);
					}

					if (error.equals(ATAppSettings.PARSE_ERROR)) {
						controller.makeAlert(Translate.__("error_message"),
								Translate.__("error_title"), null);
						return;
					}
				}
			}

			// Stays null when the message carries no bundle; the string is used as the key for the
			// parser object in model.parserCache.
			String result = null;
			if (bundle != null) {
				result = bundle.getString(ATVSRRequest.RESULT);
			}

			ParserGetManufacturerList p = (ParserGetManufacturerList) model.parserCache
					.get(result);

			TextView title = descriptor.getTitle();
			skin.styleTitleBar(descriptor.getTitleBar(), title);
			title.setText(p.title);

			// The whole list is replaced; render builds a new adapter over it, so later searches
			// filter this new list.
			dataProvider = p.dataProvider;

			render();
		}
	};

	/**
	 * Full unfiltered list; the adapter's list can be a filtered subset, but performFiltering
	 * always reads from here.
	 */
	public ArrayList<ATManufacturerVO> dataProvider;

	public ATManufacturerAdapter adapter;

	public Context context = null;
	private String link = "";
	private String template = "";

	private Model model = Model.getInstance();
	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	private Boolean activityIsTab = false;

	/**
	 * Each indicator and logo view handed out by getView is appended so clearAllImages can blank
	 * it; a recycled row's views can be added more than once.
	 */
	public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	private SmartImageLoader _imageLoader;

	/**
	 * Attached only in onCreate's intent-extras branch; it reloads logos once scrolling stops.
	 */
	private AbsListView.OnScrollListener _scrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {

			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				forceLoadingOfVisibleImages();
				break;

			default:
				break;
			}
		}

		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		}
	};

	/**
	 * Counterpart of setAllImages, called from onStop: drops the background, the bitmaps of every
	 * tracked view, the home button and the icons of the three bar buttons.
	 */
	@Override
	public void clearAllImages() {

		descriptor.getSubviewHolder().setBackgroundResource(0);
		for (ImageView i : imageViews) {
			i.setBackgroundDrawable(null);
			i.setImageBitmap(null);
		}

		// A fresh list, so views tracked before this call are no longer held here.
		imageViews = new ArrayList<ImageView>();
		removeHomeButton();
		filterButton.setImageDrawable(null);
		clearButton.setImageDrawable(null);
		descriptor.getButton().setImageDrawable(null);
	}

	private Button homeButton;

	/**
	 * Does nothing unless both the button and the descriptor exist; it detaches the button from
	 * the title bar and forgets it.
	 */
	public void removeHomeButton() {
		if (homeButton != null && descriptor != null) {
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
	}

	/**
	 * Reapplies list settings and loads the skin background and the filter, close and search
	 * icons. Each callback ignores a null bitmap and tints the icon with the navigation bar tint
	 * colour in SRC_ATOP mode. Called from onCreate, onResume, onConfigurationChanged and render.
	 */
	@Override
	public void setAllImages() {

		this.getListView().invalidateViews();
		this.getListView().invalidate();
		this.getListView().setCacheColorHint(android.graphics.Color.TRANSPARENT);
		controller.configureListView(this.getListView());

		final RelativeLayout background = descriptor.getSubviewHolder();
		skin.getBackgroundImage(this, new SmartImageLoaderHandler() {

			public void run() {
				if (bitmap != null) {
					background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
				}
			}
		});

		// Removing before adding keeps a single home button across repeated calls.
		removeHomeButton();
		homeButton = controller.addHomeButton(this, descriptor.getTitleBar());

		// Local final copies are what the callbacks capture, so they set the button that existed
		// when the call was made, even if the field is later nulled by destroyContent.
		final ImageButton filterImageButton = filterButton;
		skin.getColorizedBitmap(Skin.FILTER, Skin.ICONS, this,
				new SmartImageLoaderHandler() {

					public void run() {
						if (bitmap != null) {

							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(skin
									.getColorByKey(
											Skin.NAVIGATIONBAR_TINT_COLOR,
											Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),
									PorterDuff.Mode.SRC_ATOP);

							filterImageButton.setImageDrawable(bm);
						}
					}
				});

		final ImageButton clearImageButton = clearButton;
		skin.getColorizedBitmap(Skin.CLOSE, Skin.ICONS, this,
				new SmartImageLoaderHandler() {

					public void run() {
						if (bitmap != null) {
							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(skin
									.getColorByKey(
											Skin.NAVIGATIONBAR_TINT_COLOR,
											Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),
									PorterDuff.Mode.SRC_ATOP);

							clearImageButton.setImageDrawable(bm);
						}
					}
				});

		// Always the search icon here, whatever is in the box; updateSearchButton is what switches
		// it to the close icon.
		final ImageButton searchImageButton = descriptor.getButton();
		skin.getColorizedBitmap(Skin.SEARCH, Skin.TABBAR, this,
				new SmartImageLoaderHandler() {

					public void run() {

						if (bitmap != null) {
							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(skin
									.getColorByKey(
											Skin.NAVIGATIONBAR_TINT_COLOR,
											Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),
									PorterDuff.Mode.SRC_ATOP);

							searchImageButton.setImageDrawable(bm);
						}
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set on both start and resume so the controller points at whichever activity came to the
		// front last.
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
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.clearImages(this, 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Frees image memory while hidden; onResume loads it again through setAllImages.
		this.clearAllImages();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the model's shared filter selection and releases the adapter.
		this.destroyContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When opened as a tab, Back is consumed and handed to controller.quit instead of the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && activityIsTab) {
			controller.quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setAllImages();
		this.getListView().invalidateViews();
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.callLater(this, 1000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves link, template and the tab flag so that recreation reads them from saved state
		// instead of the intent extras.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These fields are set before super.onCreate.
		context = this;
		requestLoader = new LoadingController(this);
		_imageLoader = SmartImageLoader.getSharedInstance(this);

		super.onCreate(savedInstanceState);

		// mInflater is kept for adapter rows; the local inflater builds only the root layout.
		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_list_searchbar, null);
		this.setContentView(view);

		// The descriptor must exist before setAllImages, the button wiring or _requestHandler
		// touch any view.
		descriptor = new ATListWithTitleAndSearchBarDescriptor(view);
		this.getListView().setCacheColorHint(android.graphics.Color.TRANSPARENT);

		descriptor
				.getTitleBar()
				.setBackgroundColor(
						skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,
								Skin.NAVIGATIONBAR_COLOR_ALPHA));

		// FilterButton
		filterButton = descriptor.getFilterButton();
		// The filter and clear buttons are wired only when the descriptor returns them; render and
		// clearAllImages later use them without a null check.
		if (filterButton != null) {
			filterButton
					.setBackgroundColor(skin.getColorByKey(
							Skin.NAVIGATIONBAR_COLOR,
							Skin.NAVIGATIONBAR_COLOR_ALPHA));
			filterButton.setOnClickListener(_filterClick);
		}

		clearButton = descriptor.getClearButton();
		if (clearButton != null) {
			clearButton
					.setBackgroundColor(skin.getColorByKey(
							Skin.NAVIGATIONBAR_COLOR,
							Skin.NAVIGATIONBAR_COLOR_ALPHA));
			clearButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					// Drops any filter and asks again for the activity's own link.
					filterManufacturer(null);
				}
			});
		}

		descriptor.getSearchBar().setBackgroundColor(
				skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,
						Skin.NAVIGATIONBAR_COLOR_ALPHA));

		ImageButton button = descriptor.getButton();
		button.setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,
				Skin.NAVIGATIONBAR_COLOR_ALPHA));
		// With isFiltering true the click empties the box, and the TextWatcher then refilters with
		// empty text. Otherwise the flag becomes whether the box has text, for example "Au" gives
		// length 2 and true. Either way the list is refiltered with the current text.
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (isFiltering) {

					isFiltering = false;
					descriptor.getTextInput().setText("");

				} else {

					int t = descriptor.getTextInput().getText().length();
					isFiltering = t > 0 ? true : false;
				}

				updateSearchButton();
				if (adapter != null) {
					adapter.getFilter().filter(descriptor.getTextInput().getText());
				}
			}
		});

		descriptor.getTextInput().setHint(Translate.__("Search"));
		descriptor.getTextInput().setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		descriptor.getTextInput()
				.addTextChangedListener(new TextWatcher() {

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					// Each edit swaps the button icon by text length and refilters; before the
					// first response there is no adapter, so only the icon changes.
					public void afterTextChanged(Editable s) {

						updateSearchButton();

						if (adapter != null) {
							adapter.getFilter().filter(s);
						}
					}
				});

		if (savedInstanceState != null) {
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// Only the key's presence is tested, not its value, here and for the extras.
			activityIsTab = (savedInstanceState
					.containsKey(ExtrasKeys.IS_TAB)) ? true : false;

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

				// The scroll listener is attached only when extras were present.
				this.getListView().setOnScrollListener(_scrollListener);
			}
		}

		// Images first, then the request; the list appears once _requestHandler calls render.
		this.setAllImages();
		controller.sendRequest(this, template, link, _requestHandler,
				requestLoader);
	}

	/**
	 * Chooses the close icon when the box has text and the search icon when it is empty. Errors
	 * thrown while the icon is requested are reported through BugSense under the out-of-memory
	 * label and then swallowed.
	 */
	public void updateSearchButton() {
		int t = descriptor.getTextInput().getText().length();

		try {
			if (t > 0) {
				final ImageButton button = descriptor.getButton();
				skin.getColorizedBitmap(Skin.CLOSE, Skin.ICONS, this,
						new SmartImageLoaderHandler() {

							public void run() {
								if (bitmap != null) {
									BitmapDrawable bm = new BitmapDrawable(
											bitmap);
									bm.setTargetDensity(Model.density);
									bm.setColorFilter(
											skin.getColorByKey(
													Skin.NAVIGATIONBAR_TINT_COLOR,
													Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),
											PorterDuff.Mode.SRC_ATOP);

									button.setImageDrawable(bm);
								}
							}
						});

			} else {
				final ImageButton button = descriptor.getButton();
				skin.getColorizedBitmap(Skin.SEARCH, Skin.TABBAR, this,
						new SmartImageLoaderHandler() {

							public void run() {
								if (bitmap != null) {
									BitmapDrawable bm = new BitmapDrawable(
											bitmap);
									bm.setTargetDensity(Model.density);
									bm.setColorFilter(
											skin.getColorByKey(
													Skin.NAVIGATIONBAR_TINT_COLOR,
													Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),
											PorterDuff.Mode.SRC_ATOP);

									button.setImageDrawable(bm);
								}
							}
						});
			}

		} catch (Error e) {

			Exception ex = new Exception(e.getLocalizedMessage());
			BugSenseHandler.sendExceptionMessage("Bitmap Heap",
					"Bitmap out of memory", ex);
			e.printStackTrace();
		}
	}

	/**
	 * Puts the model's shared filter fields back to the no-selection state, so the next instance
	 * starts with an empty filter list and nothing preselected; -1 means no group or item chosen.
	 */
	private void destroyContent() {
		model.manufacturerFilters = new ArrayList<ATListFilterVO>();
		model.manufacturerGroupFilter = -1;
		model.manufacturerItemFilter = -1;

		// The views are released only when an adapter was built, that is, after at least one
		// render.
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
			mInflater = null;
			filterButton = null;
			clearButton = null;
		}
	}

	// render header and data
	public void render() {
		// Builds a fresh adapter over dataProvider on each response; the dividers are removed and
		// the skin supplies row borders.
		this.getListView().setDivider(null);
		this.getListView().setDividerHeight(0);
		this.getListView().setTextFilterEnabled(true);

		adapter = new ATManufacturerAdapter(dataProvider);
		this.setListAdapter(adapter);

		// The filter and clear buttons are shown or hidden only when the model holds filters; the
		// clear button is shown only while a filter is in force.
		if (model.manufacturerFilters.size() > 0) {
			filterButton.setVisibility(View.VISIBLE);
			if (model.manufacturerIsFiltering) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.INVISIBLE);
			}
		}
		this.setAllImages();

		DDCallLater delayedCall = new DDCallLater();
		delayedCall.callLater(this, 1);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The position indexes the adapter's possibly filtered list, not dataProvider.
		ATManufacturerVO vo = adapter.list.get(position);

		// ABC_ID rows are styled as section headers in getView and are not navigable; isEnabled
		// also makes them unclickable.
		if (!vo.template.equals(Template.ABC_ID)) {
			controller.navigateToTemplate(this, vo.template, "", vo.link);
		}
	}

	// Adapter for ATManufaturerVOs
	public class ATManufacturerAdapter extends BaseAdapter implements Filterable {
		public ArrayList<ATManufacturerVO> list = null;

		public ATManufacturerAdapter(ArrayList<ATManufacturerVO> dataProvider) {
			super();
			list = dataProvider;
		}

		public void destroy() {
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * The id is just the position, and hasStableIds keeps BaseAdapter's default of false.
		 */
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return super.hasStableIds();
		}

		@Override
		public boolean isEnabled(int position) {
			ATManufacturerVO vo = list.get(position);
			return !vo.template.equals(Template.ABC_ID);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Reported false so that ListView asks isEnabled for each row, which disables the
			// header rows.
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ATManufacturerVO vo = list.get(position);
			RelativeLayout bg;
			// Only freshly inflated rows get a new descriptor as their tag; recycled rows reuse
			// theirs.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_manufacturer, null);

				ATManufacturerListRowDescriptor holder = new ATManufacturerListRowDescriptor(
						convertView);

				if (convertView != null) {

					convertView.setTag(holder);

				}

			}

			String colorName = Skin.COLOR_2;
			String alphaName = Skin.COLOR_2_ALPHA;

			// Alternating stripes: position 0 uses COLOR_4, position 1 uses COLOR_2, and so on.
			if (position % 2 == 0) {
				colorName = Skin.COLOR_4;
				alphaName = Skin.COLOR_4_ALPHA;
			}

			bg = null;
			TextView title = null;

			// background
			ATManufacturerListRowDescriptor holder = null;
			if (convertView != null) {
				holder = (ATManufacturerListRowDescriptor) convertView.getTag();
			}
			if (holder != null) {

				bg = holder.getSubviewHolder();
				bg.setBackgroundColor(skin.getColorByKey(colorName, alphaName));

				// title

				title = holder.getTitle();
				title.setText(vo.name);
				skin.styleListText(title);
			}

			// Header rows override the stripe colour and the title text colour.
			if (vo.template.equals(Template.ABC_ID)) {
				colorName = Skin.TABLEVIEW_SECTION_HEADER_BACKGROUND_COLOR;
				alphaName = Skin.TABLEVIEW_SECTION_HEADER_BACKGROUND_ALPHA;

				if (bg != null) {

					bg.setBackgroundColor(skin.getColorByKey(colorName,
							alphaName));
				}
				if (title != null) {
					title.setTextColor(skin
							.getColorByKey(Skin.TABLEVIEW_SECTION_HEADER_TEXT_COLOR));
				}

			}

			ImageView img = null;
			if (holder != null) {
				// Indicator
				img = holder.getIndicator();

				// Homepage-link rows show the accessory image rotated by -90 degrees; all others
				// show it colourized without rotation.
				if (vo.template.equals(Template.GET_LINK_HOMEPAGE)) {
					final ImageView image = img;

					skin.getDensityBitmapRotated(Skin.ACCESSORY,
							Skin.TABLEVIEW,
							ATManufacturerListViewController.this,
							new SmartImageLoaderHandler() {
								public void run() {
									if (bitmap != null) {

										Matrix matrix = new Matrix();
										matrix.postRotate(-90);
										// On OutOfMemoryError the loader's memory cache is emptied
										// and the rotation retried once; if the retry also fails,
										// the indicator is left unchanged.
										try {
											bitmap = Bitmap.createBitmap(
													bitmap, 0, 0,
													bitmap.getWidth(),
													bitmap.getHeight(), matrix,
													true);
										} catch (OutOfMemoryError e) {
											_imageLoader.clearMemoryCache();
											try {
												bitmap = Bitmap
														.createBitmap(
																bitmap,
																0,
																0,
																bitmap.getWidth(),
																bitmap.getHeight(),
																matrix, true);
											} catch (OutOfMemoryError e1) {
												e1.printStackTrace();
												return;
											}
										}

										BitmapDrawable bm = new BitmapDrawable(
												bitmap);
										bm.setTargetDensity(Model.density);
										bm.setColorFilter(
												skin.getColorByKey(Skin.ACCESSORY_COLOR),
												PorterDuff.Mode.SRC_ATOP);

										image.setBackgroundDrawable(bm);
									}
								}
							});
				} else {
					final ImageView image = holder.getIndicator();

					skin.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW,
							ATManufacturerListViewController.this,
							new SmartImageLoaderHandler() {
								public void run() {
									if (bitmap != null) {
										BitmapDrawable bm = new BitmapDrawable(
												bitmap);
										bm.setTargetDensity(Model.density);
										bm.setColorFilter(
												skin.getColorByKey(Skin.ACCESSORY_COLOR),
												PorterDuff.Mode.SRC_ATOP);

										image.setBackgroundDrawable(bm);
									}
								}
							});
				}

				imageViews.add(img);
			}

			ImageView logo = null;

			if (holder != null) {
				// Logo
				logo = holder.getManufacturerImage();
				// First shows whatever the memory cache holds under the MD5 of completeURL, so the
				// row shows something at once.
				logo.setImageBitmap(_imageLoader
						.getBitmapFromMemCache(Controller.getInstance().MD5(
								vo.completeURL())));

			}
			// fallback
			final ImageView image = logo;
			// Then the image is requested by URL, and the view is replaced when a non-null bitmap
			// arrives.
			_imageLoader.getImageBitmap(
					Utils.getURLFromString(vo.completeURL()), null,
					new SmartImageLoaderHandler() {

						@Override
						public void run() {

							if (bitmap != null) {
								image.setImageBitmap(bitmap);
							}
						}
					});

			imageViews.add(logo);

			// An empty completeURL hides both the logo and the indicator; such rows are also never
			// returned by a non-empty search.
			if (!vo.completeURL().equals("")) {
				if (logo != null) {
					logo.setVisibility(View.VISIBLE);
				}
				if (img != null) {
					img.setVisibility(View.VISIBLE);
				}
			} else {
				if (logo != null) {
					logo.setVisibility(View.GONE);
				}
				if (img != null) {
					img.setVisibility(View.GONE);
				}
			}

			View border = null;
			if (holder != null) {
				border = holder.getBorder();
			}
			if (border != null) {
				border.setBackgroundColor(skin.getColorByKey(Skin.LINE_COLOR));

			}

			return convertView;
		}

		/**
		 * Builds a new Filter on each call; Android runs performFiltering off the UI thread and
		 * publishResults on it.
		 */
		public Filter getFilter() {
			Filter filter = new Filter() {

				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// A result of zero rows invalidates the list instead of only notifying a
					// change.
					list = (ArrayList<ATManufacturerVO>) results.values;
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}

					/**
					 * Reload visible images
					 */
					forceLoadingOfVisibleImages();
				}

				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// Empty text restores the full dataProvider. Otherwise the match is a
					// case-insensitive prefix match: "ab" matches "Abcd" because both give "AB".
					// Names shorter than the text are skipped, and rows with an empty completeURL
					// are left out.
					if (constraint.length() == 0) {
						results.values = dataProvider;
						results.count = dataProvider.size();
					} else {
						ArrayList<ATManufacturerVO> mlist = new ArrayList<ATManufacturerVO>();
						for (ATManufacturerVO vo : dataProvider) {
							if (vo.name.length() >= constraint.length()) {

								String name = vo.name
										.subSequence(0, constraint.length())
										.toString().toUpperCase();
								String query = constraint.toString()
										.toUpperCase();
								if (name.equals(query)
										&& !vo.completeURL().equals("")) {
									mlist.add(vo);
								}
							}
						}
						results.values = mlist;
						results.count = mlist.size();
					}

					return results;
				}
			};
			return filter;
		}
	}

	/**
	 * Refreshes the logos of the rows on screen from the cache and then from the loader. A
	 * negative last position, before layout, is replaced by model.prerenderImages, and the result
	 * is capped at the list size. For example, with 5 rows and a cap of 5, the loop runs from 0 to
	 * 5 and the i < size check skips 5.
	 */
	public void forceLoadingOfVisibleImages() {
		if (adapter != null && adapter.list != null
				&& adapter.list.size() != 0) {
			int firstVisible = this.getListView().getFirstVisiblePosition();
			int lastVisible = this.getListView().getLastVisiblePosition();
			if (lastVisible < 0) {
				lastVisible = model.prerenderImages;
			}
			if (lastVisible > adapter.list.size()) {
				lastVisible = adapter.list.size();
			}

			int viewIndex = 0;
			for (int i = firstVisible; i <= lastVisible; i++) {
				// Child index viewIndex holds position firstVisible + viewIndex; the row root is
				// cast to RelativeLayout and given a new descriptor instead of reading its tag.
				RelativeLayout obj = (RelativeLayout) this.getListView()
						.getChildAt(viewIndex);
				if (obj != null) {
					ATManufacturerListRowDescriptor desc = new ATManufacturerListRowDescriptor(
							obj);
					ImageView img = desc.getManufacturerImage();
					if (i < adapter.list.size()) {
						ATManufacturerVO vo = adapter.list.get(i);

						img.setImageBitmap(_imageLoader
								.getBitmapFromMemCache(Controller.getInstance()
										.MD5(vo.completeURL())));

						final ImageView image = img;
						_imageLoader.getImageBitmap(
								Utils.getURLFromString(vo.completeURL()), null,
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
				viewIndex++;
			}
		}
	}

	private View.OnClickListener _filterClick = new View.OnClickListener() {
		public void onClick(View v) {
			showFilter();
		}
	};

	/**
	 * Without a connection it only alerts. Otherwise a first dialog lists group titles with the
	 * current group checked, and picking one opens a second dialog of that group's items. Picking
	 * an item stores its index and calls filterManufacturer. Cancelling either dialog calls
	 * resetFilter.
	 */
	public void showFilter() {

		if (!controller.hasNetConnection(controller.applicationContext)) {
			controller.makeAlert(Translate.__("No Internet Connection!"), "",
					null, this);
		} else {

			CharSequence[] items = new CharSequence[model.manufacturerFilters
					.size()];

			for (int i = 0; i < items.length; i++) {
				ATListFilterVO f = model.manufacturerFilters.get(i);
				items[i] = f.title;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ATManufacturerListViewController.this);
			builder.setTitle(Translate.__("Manufacturer filter"));
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					resetFilter();
				}
			});

			builder.setSingleChoiceItems(items, model.manufacturerGroupFilter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// The clear button appears as soon as a group is picked; cancelling
							// the item dialog hides it again through resetFilter.
							clearButton.setVisibility(View.VISIBLE);

							ATListFilterVO filter = model.manufacturerFilters
									.get(which);

							// Changing group drops the old item index, since it points into
							// another group's items; the same group keeps its preselection.
							if (model.manufacturerGroupFilter != which) {
								model.manufacturerItemFilter = -1;
							}

							model.manufacturerGroupFilter = which;

							CharSequence[] items = new CharSequence[filter.items
									.size()];

							for (int i = 0; i < filter.items.size(); i++) {
								ATFilterVO f = filter.items.get(i);
								items[i] = f.name;
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(
									ATManufacturerListViewController.this);
							builder.setTitle(filter.title);
							builder.setCancelable(true);
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									resetFilter();
								}
							});

							builder.setSingleChoiceItems(items,
									model.manufacturerItemFilter,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {

											model.manufacturerItemFilter = which;

											dialog.dismiss();

											// The group is read again from the model's stored
											// index, not from the outer dialog's variable.
											ATListFilterVO filter = model.manufacturerFilters
													.get(model.manufacturerGroupFilter);

											ATFilterVO f = filter.items
													.get(which);

											filterManufacturer(f);
										}
									});

							AlertDialog alert = builder.create();
							alert.show();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void resetFilter() {
		// A filter in force is dropped from the list too.
		if (model.manufacturerIsFiltering) {
			filterManufacturer(null);
		}
		// These fields are cleared again here because they must also be reset when no filter was
		// in force and no request was sent.
		model.manufacturerGroupFilter = -1;
		model.manufacturerItemFilter = -1;
		model.manufacturerIsFiltering = false;
		clearButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * With a filter, the request goes to link_prefix followed by link, for example "p/" and "x"
	 * give "p/x", and the filter is marked as in force. With null it goes back to the activity's
	 * own link and clears the selection. Either way _requestHandler rebuilds the list from the
	 * response.
	 */
	public void filterManufacturer(ATFilterVO filter) {

		String requestLink = link;

		if (filter != null) {
			requestLink = filter.link_prefix + filter.link;
			model.manufacturerIsFiltering = true;
		} else {
			model.manufacturerGroupFilter = -1;
			model.manufacturerItemFilter = -1;
			model.manufacturerIsFiltering = false;
		}

		controller.sendRequest(this, template, requestLink, _requestHandler,
				requestLoader);
	}
}
