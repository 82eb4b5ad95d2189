/*
 * Shows a skinned, filterable list of news feed items fetched through the shared Controller, and
 * manages the bitmaps its rows use across the activity lifecycle. onCreate builds the layout,
 * reads link, template and tab flag from saved state or intent extras, and sends a request whose
 * Handler takes a parser from the model's parser cache, copies its item list into dataProvider and
 * calls render. render installs an ATNewsFeedListAdapter, whose getView styles each row, starts
 * thumbnail and indicator loads and records the ImageViews it fills in imageViews. clearAllImages
 * blanks those views on stop and setAllImages restores skin images on resume, while
 * forceLoadingOfVisibleImages reloads thumbnails for on-screen rows after scrolling stops or a
 * filter result is published.
 */
package com.mivevex.app.view.newsfeedlist;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.mivevex.app.view.descriptors.ATFeedListRowDescriptor;
import com.mivevex.app.view.descriptors.ATListWithTitleDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;

public class ATNewsFeedListViewController extends ListActivity implements IForcedImageLoader, IATView {
	/**
	 * Wraps the inflated view_list layout and gives access to the title bar, title, error text and
	 * subview holder; it is set in onCreate before setAllImages, which reads it.
	 */
	private ATListWithTitleDescriptor descriptor;
	private Handler requestHandler;
	protected ImageButton filterButton = null;
	protected ImageButton clearButton = null;
	/**
	 * Full, unfiltered item list set by the request handler; the filter reads it as its source,
	 * while adapter.list may hold only a filtered subset of it.
	 */
	public ArrayList<ATNewsFeedListItem> dataProvider;
	public Context context = null;
	private LoadingController requestLoader;
	private SmartImageLoader imageLoader;
	/**
	 * Link and template start empty and are either restored from saved state or read from intent
	 * extras, then passed to sendRequest and saved again in onSaveInstanceState.
	 */
	private String link = "";
	private String template = "";
	private Model model;
	private Controller controller;
	private Skin skin;
	/**
	 * Kept so the previous home button can be removed before the controller adds another one,
	 * which keeps a single button in the title bar.
	 */
	private Button homeButton;
	private Boolean activityIsTab = false;
	private LayoutInflater mInflater;
	/**
	 * ImageViews given a bitmap or drawable by getView or forceLoadingOfVisibleImages, so
	 * clearAllImages can blank them; recycled rows are added again on each getView, so entries can
	 * repeat until the list is replaced.
	 */
	public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

	/**
	 * Drops the background of the subview holder, clears background and bitmap of every tracked
	 * view, starts a fresh tracking list and removes the home button; onStop calls it.
	 */
	public void clearAllImages() {
		this.descriptor.getSubviewHolder().setBackgroundResource(0);
		for (ImageView img : this.imageViews) {
			img.setBackgroundDrawable(null);
			img.setImageBitmap(null);
		}
		this.imageViews = new ArrayList<ImageView>();
		this.removeHomeButton();
	}

	public void removeHomeButton() {
		if (this.homeButton != null && this.descriptor != null) {
			this.descriptor.getTitleBar().removeView(this.homeButton);
			this.homeButton = null;
		}
	}

	/**
	 * Invalidates the list, reapplies the controller's list setup, loads the skin background
	 * asynchronously and replaces the home button; onCreate, onResume, onConfigurationChanged and
	 * render all call it.
	 */
	public void setAllImages() {
		this.getListView().invalidateViews();
		this.getListView().invalidate();
		// A zero cache color hint is transparent, so the list does not paint a solid color over
		// the background image while scrolling.
		this.getListView().setCacheColorHint(0x000000);
		this.controller.configureListView(this.getListView());
		final RelativeLayout background = this.descriptor.getSubviewHolder();
		skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
			public void run() {
				// A null bitmap leaves whatever background the holder already had.
				if (this.bitmap != null) {
					background
							.setBackgroundDrawable(ATNewsFeedListViewController.this.skin
									.resizeBitmap(this.bitmap));
				}
			}
		});
		this.controller.configureListView(this.getListView());
		// Removing first means repeated calls still leave exactly one home button.
		this.removeHomeButton();
		this.homeButton = this.controller.addHomeButton(this, this.descriptor
				.getTitleBar());
	}

	protected void onStart() {
		super.onStart();
		// Both onStart and onResume point the controller at this activity, so it always refers to
		// whichever instance is in front.
		this.controller.currentActivity = this;
	}

	protected void onResume() {
		super.onResume();
		this.controller.currentActivity = this;
		this.setAllImages();
	}

	protected void onPause() {
		super.onPause();
		DDCallLater delayedCall = new DDCallLater();
		// Image clearing on pause is handed to DDCallLater with a 1000 argument, while onStop
		// clears immediately.
		delayedCall.clearImages(this, 1000);
	}

	protected void onStop() {
		super.onStop();
		this.clearAllImages();
	}

	protected void onDestroy() {
		super.onDestroy();
		this.destroyContent();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When launched as a tab, Back quits through the controller and consumes the event;
		// otherwise the default Back handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.activityIsTab) {
			this.controller.quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a rotation the skin images and home button are rebuilt, then a DDCallLater call is
		// scheduled with a 1000 argument.
		this.setAllImages();
		this.getListView().invalidateViews();
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.callLater(this, 1000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving these lets onCreate restore link, template and tab flag without the intent
		// extras.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	protected void onCreate(Bundle savedInstanceState) {
		// The singletons are fetched before setAllImages runs below, since it uses controller and
		// skin.
		this.model = Model.getInstance();
		this.controller = Controller.getInstance();
		this.skin = Skin.getInstance();
		this.context = this;
		this.requestLoader = new LoadingController(this);
		this.imageLoader = SmartImageLoader.getSharedInstance(this);
		super.onCreate(savedInstanceState);
		this.mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_list, null);
		this.setContentView(view);
		// The descriptor must exist before setAllImages, which reads its subview holder and title
		// bar.
		this.descriptor = new ATListWithTitleDescriptor(view);
		this.descriptor.getTitleBar().setBackgroundColor(
				this.skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,
						Skin.NAVIGATIONBAR_COLOR_ALPHA));
		this.getListView().setCacheColorHint(0x000000);
		// Called before the request is sent, so background and home button show while loading.
		this.setAllImages();
		// try to obtain parameters from somewhere...
		if (savedInstanceState != null) {
			this.link = savedInstanceState.getString(ExtrasKeys.LINK);
			this.template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// The tab flag becomes true whenever the key is present, whatever boolean was stored,
			// matching the extras branch below which also tests only presence.
			this.activityIsTab = savedInstanceState
					.containsKey(ExtrasKeys.IS_TAB);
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
				// The scroll listener is attached only in this branch, when there is no saved
				// state and the intent carries extras.
				getListView().setOnScrollListener(_scrollListener);
			}
		}
		this.requestHandler = new Handler() {
			public void handleMessage(Message msg) {
				// The loader is stopped first, so the loading indicator ends on every outcome,
				// including early returns.
				ATNewsFeedListViewController.this.requestLoader.stop();
				String connectionResult = null;
				Bundle bundle = msg.getData();
				if (bundle != null) {
					String error = bundle.getString(ATVSRRequest.ERROR);
					if (error != null) {
						// NO_CONNECTION shows the error text and returns without touching the
						// list; any other error hides the text.
						if (error.equals(ATAppSettings.NO_CONNECTION)) {
							ATNewsFeedListViewController.this.descriptor
									.getErrorText().setVisibility(
											RelativeLayout.VISIBLE);
							ATNewsFeedListViewController.this.descriptor
									.getErrorText().setText(
											Translate
													.__("No Internet Connection!"));
							return;
						} else {
							ATNewsFeedListViewController.this.descriptor
									.getErrorText().setVisibility(
											RelativeLayout.INVISIBLE);
						}
						// PARSE_ERROR shows an alert and returns; any other error value falls
						// through and reads RESULT as on success.
						if (error.equals(ATAppSettings.PARSE_ERROR)) {
							ATNewsFeedListViewController.this.controller
									.makeAlert(Translate
											.__("error_message"),
											Translate
													.__("error_title"),
											null);
							return;
						}
					}
					connectionResult = bundle.getString(ATVSRRequest.RESULT);
				}
				// The RESULT string is used as a key into model.parserCache, and the cached parser
				// supplies both the title and the items.
				ParserGetNewsViewerHtml parser = (ParserGetNewsViewerHtml) ATNewsFeedListViewController.this.model.parserCache
						.get(connectionResult);
				TextView title = ATNewsFeedListViewController.this.descriptor
						.getTitle();
				ATNewsFeedListViewController.this.skin
						.styleTitleBar(ATNewsFeedListViewController.this.descriptor
								.getTitleBar(), title);
				title.setText(parser.title);
				ATNewsFeedListViewController.this.dataProvider = parser.dataProvider;
				ATNewsFeedListViewController.this.render();
			}
		};
		// Sent last, once the handler that receives the reply exists.
		this.controller.sendRequest(ATNewsFeedListViewController.this,
				this.template, this.link, this.requestHandler,
				this.requestLoader);
	}

	/**
	 * Releases adapter, inflater and buttons only if an adapter was created, so nothing is cleared
	 * when render never ran.
	 */
	private void destroyContent() {
		if (this.adapter != null) {
			this.adapter.destroy();
			this.adapter = null;
			this.mInflater = null;
			this.filterButton = null;
			this.clearButton = null;
		}
	}

	public void render() {
		this.getListView().setDivider(null);
		this.getListView().setDividerHeight(0);
		// Enabling the text filter lets typed keys drive the adapter's getFilter.
		this.getListView().setTextFilterEnabled(true);
		// Each render builds a new adapter over the current dataProvider rather than updating the
		// old one.
		this.adapter = new ATNewsFeedListAdapter(this.dataProvider);
		this.setListAdapter(this.adapter);
		// re-style view
		this.setAllImages();
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.callLater(this, 1);
	}

	public ATNewsFeedListAdapter adapter;
	private Boolean once = false;

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// adapter.list is the filtered list when a filter is active, so the position matches the
		// row shown; the first link of the item becomes the detail target.
		ATNewsFeedListItem vo = this.adapter.list.get(position);
		this.controller.navigateToTemplate(this, Template.GET_NEWS_FEED_DETAIL,
				"", vo.links.get(0));
	}

	public class ATNewsFeedListAdapter extends BaseAdapter implements Filterable {
		public ArrayList<ATNewsFeedListItem> list = null;

		public ATNewsFeedListAdapter(ArrayList<ATNewsFeedListItem> dataProvider) {
			super();
			this.list = dataProvider;
		}

		/**
		 * Empty; destroyContent calls it before dropping the adapter.
		 */
		public void destroy() {

		}

		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {
			return this.list.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, and hasStableIds defers to BaseAdapter.
			return position;
		}

		public boolean hasStableIds() {
			return super.hasStableIds();
		}

		public boolean isEnabled(int position) {
			// Rows whose template is ABC_ID are not clickable; areAllItemsEnabled returning false
			// makes the ListView ask isEnabled per row.
			return !this.list.get(position).template
					.equals(Template.ABC_ID);
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ATNewsFeedListItem vo = this.list.get(position);
			// A row layout is inflated only for a new view and tagged with its descriptor, so
			// recycled views reuse the lookups.
			if (convertView == null) {
				convertView = ATNewsFeedListViewController.this.mInflater
						.inflate(R.layout.row_feed, null);
				ATFeedListRowDescriptor holder = new ATFeedListRowDescriptor(
						convertView);
				if (convertView != null) {
					convertView.setTag(holder);
				}
			}
			String colorKey = Skin.COLOR_2;
			String alphaKey = Skin.COLOR_2_ALPHA;
			// Rows alternate colors: positions 0, 2, 4 use COLOR_4, positions 1, 3, 5 use COLOR_2.
			if (position % 2 == 0) {
				colorKey = Skin.COLOR_4;
				alphaKey = Skin.COLOR_4_ALPHA;
			}
			ATFeedListRowDescriptor holder = null;
			if (convertView != null) {
				holder = (ATFeedListRowDescriptor) convertView.getTag();
			}
			ImageView logo = null;
			if (holder != null) {
				logo = holder.getFeedImage();
				// calculatedImageSize gives width and height in dp, converted to pixels for the
				// thumbnail's layout params.
				int[] imageSize = vo.calculatedImageSize();
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						Utils.dpToPxRounded(imageSize[0]), Utils
								.dpToPxRounded(imageSize[1]));
				logo.setLayoutParams(lp);
			}
			if (holder != null) {
				RelativeLayout bg = holder.getSubviewHolder();
				bg.setBackgroundColor(ATNewsFeedListViewController.this.skin
						.getColorByKey(colorKey, alphaKey));
				TextView title = holder.getTitle();
				ATNewsFeedListViewController.this.skin.styleListText(title);
				title.setTextSize(12);
				String txt;
				// An empty name shows only the text; otherwise name and text are joined by a
				// newline.
				if (vo.name.equals("")) {
					txt = vo.text;
				} else {
					txt = vo.name + "\n" + vo.text;
				}
				int threshold = 100;
				// Text longer than 100 characters is cut: a 130-character string shows its first
				// 100 plus "...", while exactly 100 shows whole.
				if (txt.length() > threshold) {
					title.setText(txt.substring(0, threshold) + "...");
				} else {
					title.setText(txt);
				}
				if (Model.isTablet) {
					// Tablets override the 12 set above with 14.
					title.setTextSize(14);
				}
			}
			ImageView img = null;
			if (holder != null) {
				img = holder.getIndicator();
				// Homepage-link rows get the accessory image rotated by -90 degrees; all other
				// rows get it colorized without rotation.
				if (vo.template.equals(Template.GET_LINK_HOMEPAGE)) {
					final ImageView image = img;
					ATNewsFeedListViewController.this.skin
							.getDensityBitmapRotated(Skin.ACCESSORY,
									Skin.TABLEVIEW,
									ATNewsFeedListViewController.this,
									new SmartImageLoaderHandler() {
										public void run() {
											if (this.bitmap != null) {
												Matrix matrix = new Matrix();
												matrix.postRotate(-90);
												// On OutOfMemoryError the memory cache is cleared
												// and the rotation retried once; if that also fails,
												// this.bitmap keeps the unrotated image and that is
												// shown.
												try {
													this.bitmap = Bitmap
															.createBitmap(
																	this.bitmap,
																	0,
																	0,
																	this.bitmap
																			.getWidth(),
																	this.bitmap
																			.getHeight(),
																	matrix,
																	true);
												} catch (OutOfMemoryError e) {
													ATNewsFeedListViewController.this.imageLoader
															.clearMemoryCache();
													try {
														this.bitmap = Bitmap
																.createBitmap(
																		this.bitmap,
																		0,
																		0,
																		this.bitmap
																				.getWidth(),
																		this.bitmap
																				.getHeight(),
																		matrix,
																		true);
													} catch (OutOfMemoryError e1) {
														e1.printStackTrace();
													}
												}
												BitmapDrawable bm = new BitmapDrawable(
														this.bitmap);
												bm
														.setTargetDensity(Model.density);
												// SRC_ATOP keeps the bitmap's alpha and replaces its
												// color with ACCESSORY_COLOR, tinting the shape
												// only.
												bm
														.setColorFilter(
																Skin
																		.getInstance()
																		.getColorByKey(
																				Skin.ACCESSORY_COLOR),
																PorterDuff.Mode.SRC_ATOP);
												image.setBackgroundDrawable(bm);
											}
										}
									});
					// Tracked so clearAllImages can drop the indicator drawable.
					ATNewsFeedListViewController.this.imageViews.add(image);
				} else {
					final ImageView image = holder.getIndicator();
					ATNewsFeedListViewController.this.skin
							.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW,
									ATNewsFeedListViewController.this,
									new SmartImageLoaderHandler() {
										public void run() {
											if (this.bitmap != null) {
												BitmapDrawable bm = new BitmapDrawable(
														this.bitmap);
												bm
														.setTargetDensity(Model.density);
												bm
														.setColorFilter(
																Skin
																		.getInstance()
																		.getColorByKey(
																				Skin.ACCESSORY_COLOR),
																PorterDuff.Mode.SRC_ATOP);
												image.setBackgroundDrawable(bm);
											}
										}
									});
					ATNewsFeedListViewController.this.imageViews.add(image);
				}
			}
			if (logo != null) {
				Bitmap cachedBitmap = ATNewsFeedListViewController.this.imageLoader
						.getBitmapFromMemCache(ATNewsFeedListViewController.this.controller
								.MD5(vo.completeURL()));
				// A cached bitmap is shown at once. A null result clears any image left over from
				// a recycled row before the asynchronous load starts. A failed load falls back to
				// the placeholder. The view is tagged with its URL, so that a late load for an item
				// it showed before is not drawn.
				logo.setImageBitmap(cachedBitmap);
				logo.setTag(vo.completeURL());
				if (cachedBitmap == null) {
					final ImageView image = logo;
					final String url = vo.completeURL();
					ATNewsFeedListViewController.this.imageLoader.getImageBitmap(
									Utils.getURLFromString(vo.completeURL()),
									null, new SmartImageLoaderHandler() {
									public void run() {
									if (!url.equals(image.getTag())) {
									return;
									}
									if (this.bitmap == null) {
									this.bitmap = ATNewsFeedListViewController.this.imageLoader
									.getResourcesBitmap(
									ATNewsFeedListViewController.this
									.getResources(),
									R.drawable.placeholder);
									}
									image.setImageBitmap(this.bitmap);
									}
									});
					// Only thumbnails with a pending load are tracked; a cache hit sets the bitmap
					// without adding the view.
					ATNewsFeedListViewController.this.imageViews.add(image);
				}
			}
			// An empty URL hides thumbnail and indicator with GONE; a non-empty one sets them
			// visible again, since a recycled row may have been hidden.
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
				// The row border takes the skin's line color.
				border.setBackgroundColor(ATNewsFeedListViewController.this.skin
						.getColorByKey(Skin.LINE_COLOR));
			}
			return convertView;
		}

		public Filter getFilter() {
			// A new Filter is built per call; by the Filter contract performFiltering runs on a
			// worker thread and publishResults on the UI thread.
			return new Filter() {
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// The adapter's list is replaced by the result; an empty result invalidates
					// the data set, otherwise it is marked changed.
					ATNewsFeedListAdapter.this.list = (ArrayList<ATNewsFeedListItem>) results.values;
					if (results.count > 0) {
						ATNewsFeedListAdapter.this.notifyDataSetChanged();
					} else {
						ATNewsFeedListAdapter.this.notifyDataSetInvalidated();
					}
					// Visible rows may now show different items, so their thumbnails are reloaded.
					ATNewsFeedListViewController.this.forceLoadingOfVisibleImages();
				}
				protected FilterResults performFiltering(
						CharSequence constraint) {
					FilterResults results = new FilterResults();
					// An empty constraint restores the full dataProvider list itself, not a copy.
					if (constraint.length() == 0) {
						results.values = ATNewsFeedListViewController.this.dataProvider;
						results.count = ATNewsFeedListViewController.this.dataProvider
								.size();
					} else {
						ArrayList<ATNewsFeedListItem> mlist = new ArrayList<ATNewsFeedListItem>();
						for (ATNewsFeedListItem vo : ATNewsFeedListViewController.this.dataProvider) {
							// Keeps items whose name starts with the query ignoring case and whose
							// URL is not empty; query "ne" matches "News" but not "N" or "Anew".
							if (vo.name.length() >= constraint.length()) {
								String name = vo.name.subSequence(0,
										constraint.length()).toString()
										.toUpperCase();
								String query = constraint.toString()
										.toUpperCase();
								if (name.equals(query) && !vo.completeURL().equals("")) {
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
		}
	}

	/**
	 * Thumbnails for on-screen rows are reloaded only when scrolling settles to idle; onScroll
	 * does nothing.
	 */
	private AbsListView.OnScrollListener _scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view,
				int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				ATNewsFeedListViewController.this.forceLoadingOfVisibleImages();
				break;
			default:
			}
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Walks adapter positions first through last while pairing each with child index 0, 1, 2,
	 * because getChildAt counts visible children, not adapter positions.
	 */
	public void forceLoadingOfVisibleImages() {
		if (this.adapter != null) {
			if (this.adapter.list != null) {
				if (this.adapter.list.size() != 0) {
					int first = this.getListView().getFirstVisiblePosition();
					int last = this.getListView().getLastVisiblePosition();
					// A negative last position, as before layout, is replaced by the model's
					// prerenderImages count.
					if (last < 0) {
						last = this.model.prerenderImages;
					}
					// The loop is inclusive, so last may equal the list size; that index is
					// skipped by the check below, e.g. 5 items and last 8 gives last 5 and i = 5
					// loads nothing.
					if (last > this.adapter.list.size()) {
						last = this.adapter.list.size();
					}
					int viewIndex = 0;
					for (int i = first; i <= last; i++) {
						// A fresh descriptor is built around the child to find its thumbnail view
						// instead of reading the row's tag.
						RelativeLayout obj = (RelativeLayout) this
								.getListView().getChildAt(viewIndex);
						if (obj != null) {
							ATFeedListRowDescriptor desc = new ATFeedListRowDescriptor(
									obj);
							ImageView img = desc.getFeedImage();
							if (i < this.adapter.list.size()) {
								ATNewsFeedListItem vo = this.adapter.list.get(i);
								Bitmap cachedBitmap = this.imageLoader
										.getBitmapFromMemCache(Controller
												.getInstance().MD5(
														vo.completeURL()));
								img.setImageBitmap(cachedBitmap);
								if (cachedBitmap == null) {
									final ImageView image = img;
									this.imageLoader
											.getImageBitmap(
													Utils
															.getURLFromString(vo
																	.completeURL()),
													null,
													new SmartImageLoaderHandler() {
														public void run() {
															if (this.bitmap == null) {
																this.bitmap = ATNewsFeedListViewController.this.imageLoader
																		.getResourcesBitmap(
																				ATNewsFeedListViewController.this
																						.getResources(),
																				R.drawable.placeholder);
															}
															image
																	.setImageBitmap(this.bitmap);
														}
													});
									this.imageViews.add(image);
								}
							}
						}
						viewIndex++;
					}
				}
			}
		}
	}
}
