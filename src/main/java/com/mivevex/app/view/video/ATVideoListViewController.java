/*
 * Shows a list of video items for a link and template. On create it builds a skinned title bar and
 * list, restores the link, template and tab flag from saved state or intent extras, and asks the
 * shared controller to send a request whose reply arrives in a handler. That handler stops the
 * loading indicator and shows an error text or alert on failure. Otherwise it takes the title and
 * items from the model's parser cache and renders them through an adapter with alternating row
 * colours. Background and indicator images are set on resume and cleared on stop, with a delayed
 * clear scheduled on pause; tapping a row navigates to that item's template and link.
 */
package com.mivevex.app.view.video;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.IATParser;
import com.mivevex.app.core.parser.ParserGetVideoList;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.video.ATVideoListItem;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATListRowDescriptor;
import com.mivevex.app.view.descriptors.ATListWithTitleDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;
import java.util.List;

public class ATVideoListViewController extends ListActivity implements IATView {

	private String link = "";

	private String template = "";

	private Controller controller = Controller.getInstance();

	private Skin skin = Skin.getInstance();
	private Model model = Model.getInstance();

	/**
	 * Backing list for the adapter. It is replaced by the parser's list when a reply arrives, so
	 * render must build a new adapter to show the new data.
	 */
	public ArrayList<ATVideoListItem> dataProvider = new ArrayList<ATVideoListItem>();

	private Boolean activityIsTab = false;
	/**
	 * Indicator views collected by the adapter so clearAllImages can drop their drawables. One
	 * entry is added on every getView call until the list is cleared.
	 */
	public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

	private LoadingController requestLoader;
	private ATListWithTitleDescriptor descriptor;

	private LayoutInflater mInflater;

	public void clearAllImages() {

		// Resource id 0 removes the background, releasing the skin image set in setAllImages.
		descriptor.getSubviewHolder().setBackgroundResource(0);

		for (ImageView img : imageViews) {
			img.setBackgroundDrawable(null);
		}
		imageViews = new ArrayList<ImageView>();

		// The home button is removed here as well, so setAllImages can add a fresh one without
		// duplicating it.
		if (homeButton != null && descriptor != null) {
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
	}

	private Button homeButton;

	public void removeHomeButton() {
		if (homeButton != null && descriptor != null) {
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
	}

	public void setAllImages() {
		getListView().invalidateViews();
		getListView().invalidate();

		// A transparent cache colour hint lets the skinned background show through while the list
		// scrolls.
		getListView().setCacheColorHint(0x00000000);
		controller.configureListView(getListView());

		final RelativeLayout background = descriptor.getSubviewHolder();

		// The background bitmap loads asynchronously, and the handler applies it only when a
		// bitmap was delivered.
		skin.getBackgroundImage(ATVideoListViewController.this,
				new SmartImageLoaderHandler() {

					@Override
					public void run() {
						if (bitmap != null) {
							background
									.setBackgroundDrawable(skin
											.resizeBitmap(bitmap));
						}
					}
				});

		// Any earlier home button is removed first, because this method runs on create, on every
		// resume, on configuration changes and after each render.
		if (homeButton != null && descriptor != null) {
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}

		homeButton = controller.addHomeButton(this, descriptor.getTitleBar());

	}

	protected void onStart() {
		super.onStart();
		controller.currentActivity = this;
	}

	protected void onResume() {
		super.onResume();
		controller.currentActivity = this;
		setAllImages();
	}

	protected void onPause() {
		super.onPause();

		DDCallLater delayedCall = new DDCallLater();
		// Asks DDCallLater to clear this screen's images later, passing 1000 as the delay.
		delayedCall.clearImages(this, 1000);
	}

	protected void onStop() {
		super.onStop();
		clearAllImages();
	}

	// To allow Device Key
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back quits through the controller only when this screen was opened with the tab flag;
		// otherwise normal back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && activityIsTab) {
			controller.quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setAllImages();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestLoader = new LoadingController(this);

		mInflater = (LayoutInflater) ATVideoListViewController.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View contentView = inflater.inflate(R.layout.view_list, null);
		this.setContentView(contentView);

		descriptor = new ATListWithTitleDescriptor(contentView);

		descriptor.getTitleBar().setBackgroundColor(
				skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,
						Skin.NAVIGATIONBAR_COLOR_ALPHA));

		descriptor.getTitle().setTextColor(
				skin.getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR,
						Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA));

		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		getListView().setCacheColorHint(0x00000000);
		// This runs before the link and template are read; it depends only on the descriptor and
		// list view, which already exist.
		setAllImages();

		if (savedInstanceState != null) {
			this.link = savedInstanceState.getString(ExtrasKeys.LINK);
			this.template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// Only the key's presence is tested, not the value stored under it.
			this.activityIsTab = savedInstanceState
					.containsKey(ExtrasKeys.IS_TAB);
		} else {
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

		// The reply is delivered to _requestHandler, which also stops requestLoader.
		controller.sendRequest(this, this.template, this.link,
				this._requestHandler, this.requestLoader);

	}

	public void render() {

		ATVideoListAdapter adapter = new ATVideoListAdapter(this,
				R.layout.row_standard, R.layout.row_standard, dataProvider);
		setListAdapter(adapter);
		getListView().setDivider(null);
		getListView().setDividerHeight(0);

		getListView().setTextFilterEnabled(true);

		// An empty or missing list makes the error text visible; a non-empty list does not hide it
		// again here.
		if (dataProvider == null || dataProvider.size() <= 0) {
			descriptor.getErrorText().setVisibility(View.VISIBLE);
		}
		setAllImages();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		final ATVideoListItem vo = (ATVideoListItem) l
				.getItemAtPosition(position);
		if (vo != null) {
			// Navigation uses the tapped item's own template and link, with an empty string as the
			// middle argument.
			controller.navigateToTemplate(this, vo.template, "", vo.link);
		}

	}

	public class ATVideoListAdapter extends ArrayAdapter<ATVideoListItem> {

		private int itemRenderer = 0;

		public ATVideoListAdapter(Context context, int rendererID,
				int textViewResourceId, List<ATVideoListItem> objects) {
			super(context, rendererID, textViewResourceId, objects);
			itemRenderer = rendererID;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ATVideoListItem vo = getItem(position);

			final ImageView image;

			// A new row is inflated only when no recycled view is passed in, and its descriptor is
			// stored as the tag so recycled rows reuse it.
			if (convertView == null) {
				convertView = mInflater.inflate(itemRenderer, null);
				ATListRowDescriptor holder = new ATListRowDescriptor(
						convertView);
				if (convertView != null) {
					convertView.setTag(holder);
				}
			}

			String bgColor = Skin.COLOR_2;
			String bgAlpha = Skin.COLOR_2_ALPHA;

			// Even positions use colour 4 and odd positions colour 2, so rows 0, 2 and 4 share one
			// shade and rows 1 and 3 share the other.
			if (position % 2 == 0) {
				bgColor = Skin.COLOR_4;
				bgAlpha = Skin.COLOR_4_ALPHA;
			}

			ATListRowDescriptor holder = null;

			if (convertView != null) {
				holder = (ATListRowDescriptor) convertView.getTag();
			}

			if (holder != null) {
				RelativeLayout bg = holder.getSubviewHolder();
				bg.setBackgroundColor(skin.getColorByKey(bgColor, bgAlpha));
			}

			if (holder != null) {
				final TextView title = holder.getTitle();
				title.setText(vo.name);
				title.setEllipsize(TextUtils.TruncateAt.END);
				title.setSingleLine();

				skin.styleListText(title);

			}

			if (holder != null) {
				image = holder.getIndicator();
				// The accessory bitmap arrives asynchronously and is tinted with the accessory
				// colour using SRC_ATOP, so only its opaque pixels take on the colour.
				skin.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW,
						ATVideoListViewController.this,
						new SmartImageLoaderHandler() {
							@Override
							public void run() {
								if (this.bitmap != null) {
									BitmapDrawable bm = new BitmapDrawable(
											this.bitmap);
									bm.setTargetDensity(Model.density);
									bm.setColorFilter(Skin.getInstance()
											.getColorByKey(Skin.ACCESSORY_COLOR),
											PorterDuff.Mode.SRC_ATOP);
									image.setBackgroundDrawable(bm);
								}
							}
						});
				// Recorded so clearAllImages can detach this indicator's drawable later.
				imageViews.add(image);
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

	}

	private Handler _requestHandler = new Handler() {
		// wait here for data
		public void handleMessage(Message msg) {

			// The loading indicator is stopped first, so it ends on every outcome, including
			// errors.
			requestLoader.stop();

			String errorMessage = null;
			Bundle bundle = msg.getData();

			if (bundle != null) {
				errorMessage = bundle.getString(ATVSRRequest.ERROR);
			}

			if (errorMessage != null) {
				// A lost connection shows the inline error text and returns without rendering the
				// list.
				if (errorMessage.equals(ATAppSettings.NO_CONNECTION)) {
					descriptor.getErrorText().setVisibility(View.VISIBLE);
					descriptor.getErrorText().setText(
							Translate.__("No Internet Connection!"));
					return;
				}

				// Other errors hide the error text. A parse error raises an alert and returns,
				// while any other error value falls through and still renders.
				descriptor.getErrorText().setVisibility(View.INVISIBLE);

				if (errorMessage.equals(ATAppSettings.PARSE_ERROR)) {
					controller.makeAlert(Translate.__("error_message"),
							Translate.__("error_title"), null);
					return;
				}

			}

			String hashId = null;

			if (bundle != null) {
				hashId = bundle.getString(ATVSRRequest.RESULT);
			}

			// Get the data

			IATParser _parser = model.parserCache.get(hashId);
			// The result string is the key into the model's parser cache. When the cached entry is
			// not a video-list parser, the title and items stay unchanged.
			if (_parser instanceof ParserGetVideoList) {

				final ParserGetVideoList parser = (ParserGetVideoList) model.parserCache
						.get(hashId);

				TextView title = descriptor.getTitle();
				title.setText(parser.title);

				skin.styleTitleBar(descriptor.getTitleBar(),
						descriptor.getTitle());

				// The parser's list object becomes the data provider directly.
				dataProvider = parser.dataProvider;

			}

			// Every path that reaches this point renders, so an empty result shows the error text.
			render();

		}
	};

}
