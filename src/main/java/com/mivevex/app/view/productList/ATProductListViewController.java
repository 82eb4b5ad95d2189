/*
 * Shows a grid of product thumbnails fetched page by page, with an optional two-level filter
 * dialog. onCreate reads the link and template from the saved state or the intent and calls
 * filterProducts, which builds a paged request link and sends it through the controller.
 * _requestHandler takes the parsed result from model.parserCache, replaces or extends dataProvider
 * and calls render, which installs a new ImageAdapter. The filter choice, current page, scroll
 * position and loading flags live on the shared Model singleton, and loadMoreProducts, showFilter
 * and the handler work together through them. Thumbnails load into tracked ImageViews, which
 * clearAllImages empties in onStop and setAllImages and forceLoadingOfVisibleImages refill in
 * onResume.
 */
package com.mivevex.app.view.productList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.IForcedImageLoader;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetProductList;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATProductVO;
import com.mivevex.app.model.voFilter.ATFilterVO;
import com.mivevex.app.model.voFilter.ATListFilterVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATGridWithTitleAndFilterDescriptor;
import com.mivevex.app.view.descriptors.ATMoreProductDescriptor;
import com.mivevex.app.view.descriptors.ATProductThumbDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Serves as the grid's own item-click listener, which render attaches after each new adapter.
 */
public class ATProductListViewController extends Activity implements
		AdapterView.OnItemClickListener, IForcedImageLoader, IATView {
	private GridView gridView;
	private LoadingController requestLoader;
	private LayoutInflater mInflater;
	private ImageAdapter adapter;
	private SmartImageLoader _imageLoader;

	private ImageButton filterButton = null;
	private ImageButton clearButton = null;
	public Context context = null;

	private Controller controller = Controller.getInstance();
	private Model model = Model.getInstance();
	private Skin skin = Skin.getInstance();
	/**
	 * True when the IS_TAB key was present in the intent or saved state; Back then quits through
	 * the controller instead of closing only this screen.
	 */
	private Boolean activityIsTab = false;
	/**
	 * Base request path from the intent or saved state; filterProducts uses it whenever no filter
	 * is passed, before the page suffix is appended.
	 */
	private String link = "";
	/**
	 * Passed unchanged to every sendRequest and kept across state saves.
	 */
	private String template = "";
	/**
	 * Every ImageView that got a thumbnail or flag drawable, so clearAllImages can release them;
	 * getView and forceLoadingOfVisibleImages both append, so the same view can appear more than
	 * once.
	 */
	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Products shown, in grid order; adapter positions index straight into it, and when
	 * showMoreProductsCell is set its last entry is drawn as the "more products" cell.
	 */
	public ArrayList<ATProductVO> dataProvider;
	private Button homeButton;
	private ATGridWithTitleAndFilterDescriptor descriptor;

	/**
	 * Undoes what setAllImages and the thumbnail loaders set up: background, home button, the
	 * bitmaps and drawables of every tracked view, and both title-bar icons. The list is replaced
	 * rather than cleared, so views added afterwards start a fresh list.
	 */
	@Override
	public void clearAllImages() {
		descriptor.getSubviewHolder().setBackgroundResource(0);

		removeHomeButton();

		Iterator<ImageView> i = imageViews.iterator();
		ImageView img;

		while (i.hasNext()) {
			img = i.next();
			img.setImageBitmap(null);
			img.setBackgroundDrawable(null);
		}
		imageViews = new ArrayList<ImageView>();

		filterButton.setImageDrawable(null);
		clearButton.setImageDrawable(null);
	}

	/**
	 * Does nothing when there is no button, so callers remove before adding to keep at most one
	 * home button in the title bar.
	 */
	public void removeHomeButton() {
		if (homeButton != null && descriptor != null) {
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
	}

	/**
	 * Restores what clearAllImages removed: refreshes the grid and reapplies the controller's grid
	 * setup with the scroll listener, then asks the skin for the background and the close and
	 * filter icons, each applied in its callback only when a bitmap arrives.
	 */
	public void setAllImages() {
		if (gridView != null) {
			gridView.setCacheColorHint(0);
			gridView.invalidateViews();
			gridView.invalidate();
			controller.configureGridView(gridView, _scrollListener);
		}

		final RelativeLayout background = descriptor.getSubviewHolder();
		skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if (bitmap != null) {
					background.setBackgroundDrawable(skin
							.resizeBitmap(bitmap));
				}
			}
		});

		removeHomeButton();
		homeButton = controller.addHomeButton(this, descriptor.getTitleBar());

		// The button is captured in a final local, so the callback uses the button that was
		// current when the icon was requested, even if the field is nulled later.
		final ImageButton button = clearButton;
		skin.getColorizedBitmap(Skin.CLOSE, Skin.ICONS, this,
				new SmartImageLoaderHandler() {
					@Override
					public void run() {
						if (bitmap != null) {
							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							// The tint is applied with SRC_ATOP, so only the icon's drawn pixels
							// take the navigation bar tint colour and transparent areas stay
							// transparent.
							bm.setColorFilter(Skin.getInstance()
									.getColorByKey(
											Skin.NAVIGATIONBAR_TINT_COLOR,
											Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),
									PorterDuff.Mode.SRC_ATOP);
							button.setImageDrawable(bm);
						}
					}
				});

		final ImageButton filterImageButton = filterButton;
		skin.getColorizedBitmap(Skin.FILTER, Skin.ICONS, this,
				new SmartImageLoaderHandler() {
					@Override
					public void run() {
						if (bitmap != null) {
							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(Skin.getInstance()
									.getColorByKey(
											Skin.NAVIGATIONBAR_TINT_COLOR,
											Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),
									PorterDuff.Mode.SRC_ATOP);
							filterImageButton.setImageDrawable(bm);
						}
					}
				});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The controller keeps the foreground activity; it is set on both start and resume so it
		// is current again after returning from another screen.
		controller.currentActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();

		controller.currentActivity = this;
		// Reloads the background, icons and visible thumbnails that onStop released.
		setAllImages();
		forceLoadingOfVisibleImages();

		// setAllImages has just added a home button; removing first keeps the title bar at one.
		removeHomeButton();
		homeButton = controller.addHomeButton(this, descriptor.getTitleBar());
	}

	@Override
	protected void onPause() {
		super.onPause();
		DDCallLater delayedCall = new DDCallLater();
		// Hands the activity to DDCallLater.clearImages with 1000; onStop clears the images itself
		// as well.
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
		// Resets the shared filter state so the next product list starts unfiltered.
		destroyContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In tab mode Back quits through the controller; otherwise the default handling closes
		// this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && activityIsTab) {
			controller.quit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// After a rotation or size change, the column width is recomputed on the model and pushed
		// to the grid before the cells and images are redrawn, then a DDCallLater call with 1000
		// follows.
		controller.calculateColumnWidth();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		gridView.setColumnWidth(Model.columnWidth);
		gridView.invalidateViews();

		setAllImages();

		gridView.invalidateViews();

		DDCallLater delayedCall = new DDCallLater();
		delayedCall.callLater(this, 1000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned first because showFilter builds its dialogs from this context.
		context = this;

		super.onCreate(savedInstanceState);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// requestLoader is stopped by _requestHandler on every reply; _imageLoader is the shared
		// loader whose memory cache getView and forceLoadingOfVisibleImages read.
		requestLoader = new LoadingController(this);
		_imageLoader = SmartImageLoader.getSharedInstance(this);

		// Must run before any view is sized from Model.columnWidth.
		controller.calculateColumnWidth();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_grid_filter, null);
		setContentView(view);
		descriptor = new ATGridWithTitleAndFilterDescriptor(view);

		skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());

		gridView = descriptor.getGrid();
		filterButton = descriptor.getFilterButton();
		// The filter and clear buttons may be missing from the layout, so listeners are attached
		// only when they are found.
		if (filterButton != null) {
			filterButton.setBackgroundColor(skin.getColorByKey(
					Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
			filterButton.setOnClickListener(_filterClick);
		}

		clearButton = descriptor.getClearButton();
		if (clearButton != null) {
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing drops the loading-more flag, so filterProducts restarts at page 1
					// with the base link.
					model.productIsLoadingMore = false;
					filterProducts(null);
				}
			});
		}

		controller.configureGridView(gridView, _scrollListener);

		// Saved state takes precedence over the intent; after a restore the tab flag is true
		// whenever the IS_TAB key exists, whatever value it holds.
		if (savedInstanceState != null) {
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			activityIsTab = savedInstanceState
					.containsKey(ExtrasKeys.IS_TAB);
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				if (bundle.containsKey(ExtrasKeys.LINK)) {
					link = bundle.getString(ExtrasKeys.LINK);
				}

				if (bundle.containsKey(ExtrasKeys.TEMPLATE)) {
					template = bundle.getString(ExtrasKeys.TEMPLATE);
				}

				if (bundle.containsKey(ExtrasKeys.IS_TAB)) {
					activityIsTab = true;
				}
			}
		}

		// Re-applies a filter still recorded on the shared model: for example group 0, item 2
		// requests productFilters[0].items[2]; an item index of -1 or no group falls back to the
		// base link.
		if (model.productGroupFilter > -1) {
			if (model.productItemFilter > -1) {
				ATListFilterVO filter = model.productFilters
						.get(model.productGroupFilter);
				ATFilterVO f = filter.items.get(model.productItemFilter);
				filterProducts(f);
			} else {
				filterProducts(null);
			}
		} else {
			filterProducts(null);
		}

		setAllImages();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The activity is reused for the new intent: shared filter state is reset and the current
		// list redrawn, while link and template keep their current values.
		destroyContent();
		// destroyContent let go of the views; render takes them again from the descriptor.
		gridView = descriptor.getGrid();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		filterButton = descriptor.getFilterButton();
		clearButton = descriptor.getClearButton();
		render();
	}

	/**
	 * Resets the model's filter list and sets the group and item choice to -1, meaning none; the
	 * adapter and view references are dropped only when an adapter exists.
	 */
	private void destroyContent() {
		model.productFilters = new ArrayList<ATListFilterVO>();
		model.productGroupFilter = -1;
		model.productItemFilter = -1;

		if (adapter != null) {
			adapter.destroy();
			adapter = null;
			gridView = null;
			mInflater = null;
			filterButton = null;
			clearButton = null;
		}
	}

	/**
	 * Builds the request link and sends it; the reply arrives in _requestHandler. A filter
	 * replaces the base link with its prefix plus its own link and turns filtering on; null clears
	 * the group and item choice.
	 */
	public void filterProducts(ATFilterVO filter) {
		String requestLink = link;
		if (filter != null) {
			requestLink = filter.link_prefix + filter.link;
			model.productIsFiltering = true;
		} else {
			model.productGroupFilter = -1;
			model.productItemFilter = -1;
			model.productIsFiltering = false;
		}

		// A "load more" keeps the page counter that loadMoreProducts just raised; any other
		// request starts again at page 1.
		if (!model.productIsLoadingMore) {
			model.currentPage = 1;
		}

		// For example base link L on page 3 becomes L/page/3/perpage/ followed by the
		// articles-per-page setting.
		requestLink += "/page/" + model.currentPage + "/perpage/"
				+ ATAppSettings.MIVEVEX_SETTING_ARTICLES_PER_PAGE;

		controller.sendRequest(this, template, requestLink, _requestHandler,
				requestLoader);
	}

	/**
	 * Offers a two-step choice: a dialog of filter groups, then one of the chosen group's items.
	 * Only picking an item sends a request; cancelling either dialog resets the choice without
	 * reloading.
	 */
	public void showFilter() {
		if (!controller.hasNetConnection(controller.applicationContext)) {
			controller.makeAlert(Translate.__("No Internet Connection!"), "",
					null, this);
			return;
		} else {
			ATListFilterVO f;
			// Titles follow the order of model.productFilters, so a clicked index is also the
			// index into that list.
			CharSequence[] items = new CharSequence[model.productFilters
					.size()];

			for (int i = 0; i < items.length; i++) {
				f = model.productFilters.get(i);
				items[i] = f.title;
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(Translate.__("Product filter"));
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					resetFilter();
				}
			});
			// The current group index preselects a row; -1 leaves none checked.
			builder.setSingleChoiceItems(items, model.productGroupFilter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// The clear button shows as soon as a group is picked, before any item
							// is chosen.
							clearButton.setVisibility(View.VISIBLE);

							ATListFilterVO filter = model.productFilters
									.get(which);
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							ATFilterVO f;
							CharSequence[] items = new CharSequence[filter.items
									.size()];

							// A different group drops the old item index, which points into the
							// old group's list; picking the same group keeps its item preselected.
							if (model.productGroupFilter != which) {
								model.productItemFilter = -1;
							}

							model.productGroupFilter = which;

							for (int i = 0; i < filter.items.size(); i++) {
								f = filter.items.get(i);
								items[i] = f.name;
							}

							builder.setTitle(filter.title);
							builder.setCancelable(true);
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									resetFilter();
								}
							});
							builder.setSingleChoiceItems(items,
									model.productItemFilter,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The item index is stored before the request so
											// loadMoreProducts and onCreate can rebuild the same
											// filter.
											model.productItemFilter = which;

											dialog.dismiss();
											ATListFilterVO filter = model.productFilters
													.get(model.productGroupFilter);
											ATFilterVO f = filter.items
													.get(which);
											filterProducts(f);
										}
									});
							final AlertDialog alert = builder.create();
							alert.show();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Clears the choice and hides the clear button but sends no request, so the grid keeps its
	 * current products until the next load.
	 */
	public void resetFilter() {
		model.productGroupFilter = -1;
		model.productItemFilter = -1;
		model.productIsFiltering = false;

		clearButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Raises the page and sets the loading-more flag before re-sending the current request, so
	 * filterProducts keeps the page and _requestHandler appends instead of replacing. For example,
	 * on page 1 with group 0, item 1 chosen, page 2 of that item's link is requested.
	 */
	private void loadMoreProducts() {
		model.productIsLoadingMore = true;
		model.currentPage++;

		if (model.productGroupFilter > -1) {
			if (model.productItemFilter > -1) {
				ATListFilterVO filter = model.productFilters
						.get(model.productGroupFilter);
				ATFilterVO f = filter.items.get(model.productItemFilter);
				filterProducts(f);
			} else {
				filterProducts(null);
			}
		} else {
			filterProducts(null);
		}
	}

	private Button.OnClickListener _filterClick = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			showFilter();
		}
	};

	private AbsListView.OnScrollListener _scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// render sets this flag after an append; the first scroll callback that follows loads
			// the visible thumbnails once and clears it.
			if (model.forceLoadingAfterAppendingMoreProducts) {
				forceLoadingOfVisibleImages();
				model.forceLoadingAfterAppendingMoreProducts = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			// Thumbnails are forced only once scrolling stops, not during touch scrolling or
			// flinging.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				forceLoadingOfVisibleImages();
				break;
			}
		}
	};

	private Handler _requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Stopped first so the loading indicator ends on errors as well as on success.
			requestLoader.stop();

			Bundle data = msg.getData();

			ParserGetProductList parser;

			if (data != null) {
				String error = data.getString(ATVSRRequest.ERROR);

				if (error != null) {
					// No connection shows the inline error text and keeps the current grid; a
					// parse error shows an alert; any other error hides the text and the result is
					// still read.
					if (error.equals(ATAppSettings.NO_CONNECTION)) {
						descriptor.getErrorText().setVisibility(View.VISIBLE);
						descriptor.getErrorText().setText(
								Translate.__("No Internet Connection!"));
						return;
					} else {
						descriptor.getErrorText().setVisibility(View.INVISIBLE);
						if (error.equals(ATAppSettings.PARSE_ERROR)) {
							controller.makeAlert(
									Translate.__("error_message"),
									Translate.__("error_title"), null);
							return;
						}
					}
				}

				// The reply carries only a key; the parsed list is taken from model.parserCache.
				final String hash = data.getString(ATVSRRequest.RESULT);
				parser = (ParserGetProductList) model.parserCache.get(hash);

				final TextView title = descriptor.getTitle();
				title.setText(parser.title);

				skin.styleTitleBar(descriptor.getTitleBar(),
						descriptor.getTitle());

				if (dataProvider == null) {
					dataProvider = new ArrayList<ATProductVO>();
				}

				// When appending, the last entry, drawn as the "more products" cell, is dropped
				// before the new page is added, so n entries become n-1 plus the new products;
				// otherwise the list starts over.
				if (model.productIsLoadingMore) {
					dataProvider.remove(dataProvider.size() - 1);
				} else {
					dataProvider = new ArrayList<ATProductVO>();
				}

				if (parser.dataProvider != null) {
					for (final ATProductVO product : parser.dataProvider) {
						dataProvider.add(product);
					}
				}

				render();
				// Cleared only after render, which reads the flag to restore the scroll position.
				model.productIsLoadingMore = false;
			}
		}
	};

	/**
	 * Replaces the adapter on every call, rebuilding the grid from dataProvider; a null or empty
	 * list gives an empty adapter.
	 */
	private void render() {
		if (dataProvider != null && dataProvider.size() > 0) {
			Iterator<ATProductVO> i = dataProvider.iterator();
			ATProductVO product = null;
			String[] imageList = new String[dataProvider.size()];
			int index = 0;

			// One URL per product, so that getCount equals dataProvider.size() even where a URL
			// holds a comma.
			while (i.hasNext()) {
				product = i.next();
				imageList[index++] = product.image_host + product.image;
			}

			adapter = new ImageAdapter(this, imageList);
			gridView.setAdapter(adapter);
		} else {
			adapter = new ImageAdapter(this, new String[] {});
			gridView.setAdapter(adapter);
		}

		gridView.setOnItemClickListener(this);

		// After an append the grid jumps back to the first visible position saved in onItemClick,
		// and the scroll listener is told to force one thumbnail load.
		if (model.productIsLoadingMore) {
			model.forceLoadingAfterAppendingMoreProducts = true;
			gridView.setSelection(model.scrollIndex);
			gridView.computeScroll();
		}

		// The buttons are only touched when filters exist; with none they keep their earlier
		// visibility.
		if (model.productFilters != null && model.productFilters.size() > 0) {
			filterButton.setVisibility(View.VISIBLE);
			if (model.productIsFiltering) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.INVISIBLE);
			}
		}

		// Ends with DDCallLater.callLater, here with 1, as onConfigurationChanged does with 1000.
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.callLater(this, 1);
	}

	/**
	 * Loads thumbnails and "new" flags for the cells on screen, which getView may have filled
	 * before their bitmaps were available. Grid child j is taken to show position first + j.
	 */
	public void forceLoadingOfVisibleImages() {
		if (dataProvider == null || dataProvider.size() == 0) {
			return;
		}

		int first, last, i, j;
		GridView grid = gridView;

		first = grid.getFirstVisiblePosition();
		last = grid.getLastVisiblePosition();

		// Before layout the grid reports a negative last position; model.prerenderImages is then
		// the end of the range, capped at the list size.
		if (last < 0) {
			last = model.prerenderImages;
		}
		if (last > dataProvider.size()) {
			last = dataProvider.size();
		}

		ATProductVO vo;
		ImageView img;

		RelativeLayout child;

		j = 0;
		for (i = first; i <= last; i++) {
			// A position without a child view is skipped, but j still advances.
			child = (RelativeLayout) (grid.getChildAt(j));
			if (child != null) {
				// the "more products" cell has no thumbnail to load
				if (model.showMoreProductsCell && i == dataProvider.size() - 1) {
					continue;
				}
				ATProductThumbDescriptor desc = new ATProductThumbDescriptor(
						child);
				img = desc.getImage();

				vo = dataProvider.get(i);
				final ImageView image = img;

				// The memory-cache bitmap, keyed by the MD5 of the complete URL, is shown at once
				// over whatever the reused cell held; the loader's callback then sets the fetched
				// bitmap when it arrives.
				img.setImageBitmap(_imageLoader
						.getBitmapFromMemCache(controller.MD5(vo
								.completeURL())));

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
				imageViews.add(img);

				final ImageView newFlag = desc.getNewFlag();

				// Flagged products get the skin's "new" badge; others have any badge left from a
				// reused cell removed.
				if (vo.is_new) {
					skin.getColorizedBitmap(Skin.NEW_FLAG, Skin.TABLEVIEW,
							this, new SmartImageLoaderHandler() {
								@Override
								public void run() {
									if (bitmap != null) {
										BitmapDrawable bm = new BitmapDrawable(
												bitmap);
										bm.setTargetDensity(Model.density);
										newFlag.setBackgroundDrawable(bm);
									}
								}
							});
				} else {
					newFlag.setBackgroundDrawable(null);
				}
				imageViews.add(newFlag);
			}
			j++;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Saved so render can scroll back here after the next page arrives.
		model.scrollIndex = gridView.getFirstVisiblePosition();

		// A tap at position currentPage × articles-per-page loads more; for example with 20 per
		// page on page 2, position 40. Any other tap opens that product's template with its link.
		if (model.showMoreProductsCell
				&& position == model.currentPage
						* ATAppSettings.MIVEVEX_SETTING_ARTICLES_PER_PAGE) {
			loadMoreProducts();
		} else {
			ATProductVO vo = dataProvider.get(position);
			controller.navigateToTemplate(this, vo.template, "", vo.link);
		}
	}

	/**
	 * Count and items come from the URL array built in render, while getView reads products from
	 * dataProvider at the same position; they line up because render builds one URL per product.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Activity activity;
		private String[] list = null;

		public ImageAdapter(Activity hostActivity, String[] urls) {
			if (urls == null || urls.length == 0) {
				list = new String[] {};
			}
			activity = hostActivity;
			list = urls;
			if (urls != null) {
				imgList = new ImageView[urls.length];
			}
		}

		public void destroy() {

		}

		public int getCount() {
			return list.length;
		}

		public Object getItem(int position) {
			return list[position];
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return super.hasStableIds();
		}

		protected ImageView[] imgList = null;

		/**
		 * When showMoreProductsCell is set the last position becomes the "more products" cell,
		 * always inflated anew from row_more, showing the translated prompt above that entry's
		 * name. Other cells reuse convertView only when its tag is a thumbnail descriptor, so a
		 * recycled "more" cell is never used for a product.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ATProductVO vo = dataProvider.get(position);

			if (model.showMoreProductsCell
					&& position == dataProvider.size() - 1) {
				convertView = mInflater.inflate(R.layout.row_more, null);
				ATMoreProductDescriptor desc = new ATMoreProductDescriptor(
						convertView);

				if (convertView != null) {
					convertView.setTag(desc);
				}

				desc.getSubviewHolder().setBackgroundColor(0);

				ImageView img = desc.getImage();
				img.setImageBitmap(null);
				img.setLayoutParams(new RelativeLayout.LayoutParams(
						Model.columnWidth, Model.columnWidth));

				TextView title = desc.getTitle();
				title.setSingleLine(false);
				skin.styleProductThumbFooter(title);
				title.setHeight(Model.columnWidth);
				title.setWidth(Model.columnWidth);
				title.invalidate();
				title.setText(Html.fromHtml(Translate.__("Show more products")
						+ "<br>" + vo.name));
			} else {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.thumb_product,
							null);
					ATProductThumbDescriptor holder = new ATProductThumbDescriptor(
							convertView);
					if (convertView != null) {
						convertView.setTag(holder);
					}
				}

				if (convertView != null
						&& !(convertView.getTag() instanceof ATProductThumbDescriptor)) {
					convertView = mInflater.inflate(R.layout.thumb_product,
							null);
					ATProductThumbDescriptor holder = new ATProductThumbDescriptor(
							convertView);
					if (convertView != null) {
						convertView.setTag(holder);
					}
				}

				if (convertView != null) {
					ATProductThumbDescriptor holder = (ATProductThumbDescriptor) convertView
							.getTag();
					TextView title = holder.getTitle();
					skin.styleProductThumbFooter(title);
					title.setText(Html.fromHtml(vo.name));
					title.invalidate();
					title.computeScroll();

					// Empty names get a transparent title background, set after the skin has
					// styled the footer.
					if (vo.name.equals("")) {
						title.setBackgroundColor(0);
					}

					final ImageView img = holder.getImage();
					// The thumbnail sits on white and is sized square to Model.columnWidth further
					// down.
					img.setBackgroundColor(0xffffffff);
					img.setImageBitmap(_imageLoader.getBitmapFromMemCache(controller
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

					// Tracked so clearAllImages can release the bitmap and badge on stop.
					imageViews.add(img);

					img.setLayoutParams(new RelativeLayout.LayoutParams(
							Model.columnWidth, Model.columnWidth));

					final ImageView newFlag = holder.getNewFlag();

					if (vo != null && vo.is_new) {
						skin.getColorizedBitmap(Skin.NEW_FLAG, Skin.TABLEVIEW,
								ATProductListViewController.this,
								new SmartImageLoaderHandler() {
									@Override
									public void run() {
										if (bitmap != null) {
											BitmapDrawable bm = new BitmapDrawable(
													bitmap);
											bm.setTargetDensity(Model.density);
											newFlag.setBackgroundDrawable(bm);
										}
									}
								});
					} else {
						newFlag.setBackgroundDrawable(null);
					}

					imageViews.add(newFlag);
				}
			}

			return convertView;
		}
	}

}
