/*
 * Shows a titled list of catalogue entries fetched from the server, and opens the tapped entry's
 * own template. onCreate reads the link, template and tab flag from saved state or intent extras,
 * then passes them to the controller's sendRequest. The reply reaches _requestHandler, which
 * either shows an error or fetches a ParserGetMore from the model's parser cache by the returned
 * hash and calls render. render builds an ATMoreListAdapter whose rows record their indicator
 * images in imageViews. setAllImages restores the background and home button on create, resume,
 * rotation and render, while onPause schedules clearAllImages and onStop runs it to drop them
 * again.
 */
package com.mivevex.app.view.moreList;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.mivevex.app.core.parser.ParserGetMore;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATCatalogueListVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATListRowDescriptor;
import com.mivevex.app.view.descriptors.ATListWithTitleDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;
import java.util.List;

public class ATMoreListViewController extends ListActivity implements IATView {

	/**
	 * Wraps the inflated view_list layout; it is created in onCreate and read by the image, title
	 * and error updates that follow.
	 */
	private ATListWithTitleDescriptor descriptor;

	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	private Model model = Model.getInstance();

	private Button homeButton;
	/**
	 * True when the screen was opened with the IS_TAB extra; Back then quits the app instead of
	 * closing this screen.
	 */
	private Boolean activityIsTab = false;

	private String link = "";
	private String template = "";
	private LoadingController requestLoader;
	private LayoutInflater mInflater;

	public ArrayList<ATCatalogueListVO> dataProvider;
	/**
	 * Indicator image views handed out by the adapter; clearAllImages strips their backgrounds and
	 * starts a new list, so views bound again later are collected afresh.
	 */
	public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

	/**
	 * Frees bitmap backgrounds while the screen is hidden: the holder background, each tracked row
	 * indicator, and the home button, which setAllImages adds back.
	 */
	public void clearAllImages() {
		descriptor.getSubviewHolder().setBackgroundResource(0);
		for (ImageView img : imageViews) {
			img.setBackgroundDrawable(null);
		}
		imageViews = new ArrayList<ImageView>();

		if (homeButton != null && descriptor != null) {
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
	}
    
	public void removeHomeButton() {
		if (homeButton != null && descriptor != null) {
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
		
	}
	
	public void setAllImages() {

		// Invalidating the list makes visible rows bind again through getView, which requests
		// their indicator bitmaps again after a clear.
		getListView().invalidateViews();
		getListView().invalidate();
		getListView().setCacheColorHint(0);
		controller.configureListView(this.getListView());

		final RelativeLayout background = descriptor.getSubviewHolder();
		skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if (bitmap != null) {
					background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
				}
			}
		});

		// Any earlier home button is removed first, so repeated calls from resume, rotation and
		// render keep one button instead of stacking them.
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

	@Override
	protected void onResume() {
		super.onResume();
		controller.currentActivity = this;
		controller.showQuitAppInfo(this, activityIsTab);
		setAllImages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DDCallLater delayedCall = new DDCallLater();
		// Clearing is deferred through DDCallLater with a delay of 1000 instead of done here;
		// onStop clears at once.
		delayedCall.clearImages(this, 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		clearAllImages();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && activityIsTab) {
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the link, template and tab flag so that a recreated activity can send the same
		// request again from onCreate.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestLoader = new LoadingController(this);

		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_list, null);
		setContentView(view);
		descriptor = new ATListWithTitleDescriptor(view);

		this.getListView().setCacheColorHint(0);
		skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());
		// Runs before any data arrives, so the background and home button show while the request
		// is pending; render calls it again.
		setAllImages();

		if (savedInstanceState != null) {
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// Only the presence of IS_TAB counts, as in the extras branch below; its stored value
			// is not read.
			activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);

		} else {

			Bundle extras = this.getIntent().getExtras();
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

		// The reply comes back on _requestHandler; requestLoader is passed along so the handler
		// can stop it.
		controller.sendRequest(this, template, link, _requestHandler,
				requestLoader);
	}

	private Handler _requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Stopped first so the loader ends on every outcome, errors included.
			requestLoader.stop();
			String error;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				error = bundle.getString(ATVSRRequest.ERROR);
				if (error != null) {
					// NO_CONNECTION shows the error text and leaves the list untouched; other
					// errors hide that text, and PARSE_ERROR shows an alert instead of rendering.
					if (error.equals(ATAppSettings.NO_CONNECTION)) {
						descriptor.getErrorText().setVisibility(TextView.VISIBLE);
						descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
						return;
					} else {
						descriptor.getErrorText().setVisibility(TextView.INVISIBLE);
						if (error.equals(ATAppSettings.PARSE_ERROR)) {
							controller.makeAlert(Translate
									.__("error_message"), Translate
									.__("error_title"), null);
							return;
						}

					}
				}
			}

			// Any other error, or no error, falls through to reading the cached parse result keyed
			// by the RESULT hash.
			String hash = null;
			if (bundle != null) {
				hash = bundle.getString(ATVSRRequest.RESULT);
			}

			ParserGetMore parser = (ParserGetMore) model.parserCache.get(hash);
			TextView title = descriptor.getTitle();
			title.setText(parser.title);
			
			// render reads dataProvider, so it must be assigned before the call.
			dataProvider = parser.dataProvider;
			render();
		}
	};

	public void render() {
		// row_standard is passed as both the row layout and the text view id; the adapter keeps
		// the first as itemRenderer and inflates it in its own getView.
		ATMoreListAdapter adapter = new ATMoreListAdapter(this,R.layout.row_standard, R.layout.row_standard, dataProvider);
		this.getListView().setDivider(null);
		this.getListView().setDividerHeight(0);
		setListAdapter(adapter);
		this.getListView().setTextFilterEnabled(true);
		setAllImages();
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position,
			long id) {
		// Items are the ATCatalogueListVO entries of dataProvider; each entry's own template and
		// link choose the next screen.
		ATCatalogueListVO item = (ATCatalogueListVO) listView
				.getItemAtPosition(position);
		if (item != null) {
			controller.navigateToTemplate(this, item.template, "", item.link);
		}
	}

 
	/**
	 * Binds catalogue entries to row views, reusing convertView and caching each row's
	 * ATListRowDescriptor in its tag.
	 */
	public class ATMoreListAdapter extends ArrayAdapter<ATCatalogueListVO> {
		private int itemRenderer = 0;

		public ATMoreListAdapter(Context context, int resource,
				int textViewResourceId, List<ATCatalogueListVO> objects) {
			super(context, resource, textViewResourceId, objects);
			itemRenderer = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ATCatalogueListVO vo = getItem(position);
			if (convertView == null) {
				// A fresh row gets its descriptor stored as the tag; recycled rows read it back
				// below.
				convertView = mInflater.inflate(itemRenderer, null);
				ATListRowDescriptor descriptor = new ATListRowDescriptor(
						convertView);
				if (convertView != null) {
					convertView.setTag(descriptor);
				}
			}

			String colorKey = Skin.COLOR_2;
			String alphaKey = Skin.COLOR_2_ALPHA;

			// Rows alternate colours: even positions such as 0 and 2 use COLOR_4, and odd ones
			// such as 1 and 3 keep COLOR_2.
			if ((position % 2) == 0) {
				colorKey = Skin.COLOR_4;
				alphaKey = Skin.COLOR_4_ALPHA;
			}

			ATListRowDescriptor descriptor = null;
			
			if (convertView != null) {
				descriptor = (ATListRowDescriptor) convertView.getTag();
			}
			

			if (descriptor != null) {
				RelativeLayout bg = descriptor.getSubviewHolder();
				bg.setBackgroundColor(skin.getColorByKey(colorKey, alphaKey));
			}
			

			if (descriptor != null) {
				TextView title = descriptor.getTitle();
				title.setText(vo.name);
				skin.styleListText(title);
			}

			if (descriptor!=null) {
				// The bitmap arrives asynchronously, so image is final for the callback; it is
				// scaled to Model.density and tinted with ACCESSORY_COLOR.
				final ImageView image = descriptor.getIndicator();
				skin.getColorizedBitmap(Skin.ACCESSORY, Skin.TABLEVIEW,
						ATMoreListViewController.this,
						new SmartImageLoaderHandler() {
							public void run() {
								if (bitmap != null) {
									BitmapDrawable bm = new BitmapDrawable(bitmap);
									bm.setTargetDensity(Model.density);
									bm.setColorFilter(skin.getColorByKey(Skin.ACCESSORY_COLOR),PorterDuff.Mode.SRC_ATOP);
									image.setBackgroundDrawable(bm);
								}
							}
						});
				// Recorded so clearAllImages can strip the bitmap later; a recycled row is added
				// again on each bind, so the list can hold the same view more than once.
				imageViews.add(image);
			}
			 
			if (descriptor != null) {
				View border = descriptor.getBorder();
				border.setBackgroundColor(skin.getColorByKey(Skin.LINE_COLOR));
			}
			
			return convertView;
		}
	}  

}
