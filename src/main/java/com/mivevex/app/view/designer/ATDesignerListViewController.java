/*
 * Shows a searchable, filterable list of designers that is fetched from the server and styled from
 * the shared skin. onCreate builds the views and reads the link, template and tab flag from saved
 * state or the intent, then sends a request whose reply arrives in _requestHandler. That handler
 * looks up the parsed result in the model's parser cache, sets the title and calls render, which
 * puts a new ATDesignerAdapter on the list. Typing in the search field narrows the adapter locally
 * by name prefix. The group and item filter dialogs store their choice in the singleton Model and
 * re-request the list with another link. Skin bitmaps are dropped in onStop and reloaded by
 * setAllImages on resume or rotation.
 */
package com.mivevex.app.view.designer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetDesignerList;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATDesignerVO;
import com.mivevex.app.model.voFilter.ATFilterVO;
import com.mivevex.app.model.voFilter.ATListFilterVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATDesignerListRowDescriptor;
import com.mivevex.app.view.descriptors.ATListWithTitleAndSearchBarDescriptor;
import com.bugsense.trace.BugSenseHandler;
import com.dorvotec.app.R;

import java.util.ArrayList;

public class ATDesignerListViewController extends ListActivity implements IATView {

	/**
	 * Wraps the inflated view_list_searchbar layout and gives access to its title bar, search
	 * field, buttons and error text.
	 */
	private ATListWithTitleAndSearchBarDescriptor	descriptor;
	/**
	 * Used by the adapter to inflate each row.
	 */
	private LayoutInflater							mInflater;
	/**
	 * Drives the search button's toggle: when true, the next press clears the search text instead
	 * of applying it.
	 */
	private Boolean 								isFiltering = false;
	private ImageButton								filterButton = null;
	private ImageButton								clearButton = null;
	private LoadingController 						requestLoader;
	/**
	 * Base request link and template, restored on re-creation so the same list can be fetched
	 * again.
	 */
	private String 									link = "";
	private String 									template = "";
	private Model 									model = Model.getInstance();
	private Controller 								controller = Controller.getInstance();
	private Skin 									skin = Skin.getInstance();
	/**
	 * Set when the launching intent or saved state contains the IS_TAB key, whatever its value.
	 */
	private Boolean 								activityIsTab = false;
	public ArrayList<ATDesignerVO> 					dataProvider;
	/**
	 * Every indicator view handed out by getView, kept so clearAllImages can strip their bitmaps.
	 * The same recycled view may be added more than once.
	 */
	public ArrayList<ImageView> 					imageViews = new ArrayList<ImageView>();
	public ATDesignerAdapter 						adapter;
	private SmartImageLoader 						_imageLoader;
	/**
	 * Receives each list request's reply, from both onCreate and filterDesigner, on the thread
	 * that created the activity.
	 */
	private Handler _requestHandler = new Handler() {
		public void handleMessage(Message msg) {

			// The loader is stopped before any branch, so it never stays visible after an error
			// return.
			requestLoader.stop();

			Bundle bundle = msg.getData();
			if(bundle != null) {
				String error = bundle.getString(ATVSRRequest.ERROR);

				if(error != null) {

					// With no connection, the error text is shown (0 is VISIBLE) and the current
					// list is left untouched. For any other error the text is hidden (4 is
					// INVISIBLE).
					if(error.equals(ATAppSettings.NO_CONNECTION)){
						// Set error text
						descriptor.getErrorText().setVisibility(0);
						descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
						return;
					} else {
						// Hide error text
						descriptor.getErrorText().setVisibility(4);
					}
					
					// A parse error only raises an alert. Errors other than these two fall through
					// and are treated like a result.
					if(error.equals(ATAppSettings.PARSE_ERROR)){
						controller.makeAlert(Translate.__("error_message"),Translate.__("error_title"),null);
						return;
					}
				}
			}



			// The result is a key into model.parserCache, where the request code left a
			// ParserGetDesignerList.
			String hash = null;
			if(bundle != null) hash = bundle.getString(ATVSRRequest.RESULT);

			ParserGetDesignerList parser = (ParserGetDesignerList) model.parserCache.get(hash);

			TextView title = descriptor.getTitle();
			skin.styleTitleBar(descriptor.getTitleBar(),descriptor.getTitle());
			title.setText(parser.title);

			// Replaces the full data set. The text filter and the new adapter both read from
			// dataProvider.
			dataProvider = parser.dataProvider;
			render();

		}
	};

	/**
	 * Releases the bitmaps held by the background, the row indicators, the home button and the
	 * three title-bar buttons to free memory while the activity is stopped. setAllImages puts them
	 * back.
	 */
	@Override
	public void clearAllImages() {

		descriptor.getSubviewHolder().setBackgroundResource(0);


		for (ImageView img : imageViews) {
			img.setBackgroundDrawable(null);
			img.setImageBitmap(null);
		}

		// A new list is started so later getView calls collect only views that still need
		// clearing.
		imageViews = new ArrayList<ImageView>();


		removeHomeButton();



		filterButton.setImageDrawable(null);
		clearButton.setImageDrawable(null);
		descriptor.getButton().setImageDrawable(null);


	}

	private Button homeButton;
	/**
	 * Removes the home button added by setAllImages. The null check lets this run twice, or before
	 * onCreate has built the descriptor.
	 */
	public void removeHomeButton(){
		if(homeButton != null && descriptor != null){
			descriptor.getTitleBar().removeView(homeButton);
			homeButton = null;
		}
	}


	/**
	 * Reapplies every skin image. Each bitmap arrives through a SmartImageLoaderHandler callback
	 * and is tinted with the navigation-bar tint colour before it is set. Called from onCreate,
	 * onResume, onConfigurationChanged and render.
	 */
	@Override
	public void setAllImages() {

		getListView().invalidateViews();
		getListView().invalidate();
		getListView().setCacheColorHint(Color.TRANSPARENT);
		controller.configureListView(getListView());

		final RelativeLayout background = descriptor.getSubviewHolder();
		skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if(bitmap != null){
					background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
				}
			}
		});

		// The old home button is removed first so that repeated calls do not stack several home
		// buttons in the title bar.
		removeHomeButton();
		homeButton = controller.addHomeButton(this,descriptor.getTitleBar());

		// The button is captured in a final local so the callback sets the image on the button
		// that existed when the request was made.
		final ImageButton filterImageButton = filterButton;
		skin.getColorizedBitmap(Skin.FILTER,Skin.ICONS,this,new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if(bitmap != null){
					BitmapDrawable bm = new BitmapDrawable(bitmap);
					bm.setTargetDensity(Model.density);
					bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR,Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),PorterDuff.Mode.SRC_ATOP);
					filterImageButton.setImageDrawable(bm);
				}
			}
		});

		final ImageButton clearImageButton = clearButton;
		skin.getColorizedBitmap(Skin.CLOSE,Skin.ICONS,this,new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if(bitmap != null){
					BitmapDrawable bm = new BitmapDrawable(bitmap);
					bm.setTargetDensity(Model.density);
					bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR,Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),PorterDuff.Mode.SRC_ATOP);
					clearImageButton.setImageDrawable(bm);
				}
			}
		});

		final ImageButton searchImageButton = descriptor.getButton();
		skin.getColorizedBitmap(Skin.SEARCH,Skin.TABBAR,this,new SmartImageLoaderHandler() {
			@Override
			public void run() {
				if(bitmap != null){
					BitmapDrawable bm = new BitmapDrawable(bitmap);
					bm.setTargetDensity(Model.density);
					bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR,Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),PorterDuff.Mode.SRC_ATOP);
					searchImageButton.setImageDrawable(bm);
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The controller keeps the activity in the foreground so it can use it for dialogs and
		// navigation.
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
		DDCallLater delayedCall = new DDCallLater();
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves link, template and the tab flag so onCreate can rebuild the same request after the
		// process or activity is re-created.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The loader and the shared image loader are set up before super.onCreate.
		requestLoader = new LoadingController(this);
		_imageLoader = SmartImageLoader.getSharedInstance(this);

		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_list_searchbar, null);
		setContentView(view);
		descriptor = new ATListWithTitleAndSearchBarDescriptor(view);



		descriptor.getTitleBar().setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,Skin.NAVIGATIONBAR_COLOR_ALPHA));

		getListView().setCacheColorHint(Color.TRANSPARENT);

		filterButton = descriptor.getFilterButton();
		if(filterButton != null){
			filterButton.setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,Skin.NAVIGATIONBAR_COLOR_ALPHA));
			filterButton.setOnClickListener(_filterClick);
		}

		clearButton = descriptor.getClearButton();
		if(clearButton != null){
			clearButton.setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,Skin.NAVIGATIONBAR_COLOR_ALPHA));
			// Clearing calls filterDesigner with null, which resets the model's filter choice and
			// reloads the base link.
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterDesigner(null);
				}
			});
		}


		descriptor.getSearchBar().setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,Skin.NAVIGATIONBAR_COLOR_ALPHA));
		ImageButton button = descriptor.getButton();
		button.setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR,Skin.NAVIGATIONBAR_COLOR_ALPHA));


		// Works as a toggle. Example: with "ma" typed and isFiltering false, a press sets
		// isFiltering to true. The next press clears the text and sets it back to false. Either
		// way the adapter is refiltered with the current text.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isFiltering) {
					isFiltering = false;
					// setText also fires the TextWatcher below, so the list is filtered for the
					// empty text here as well as by the explicit call.
					descriptor.getTextInput().setText("");
				} else {
					isFiltering = (descriptor.getTextInput().getText().length() > 0);
				}
				updateSearchButton();
				if (adapter != null) adapter.getFilter().filter(descriptor.getTextInput().getText());
			}
		});

		descriptor.getTextInput().setHint(Translate.__("Search"));
		descriptor.getTextInput().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Each edit swaps the search or close icon and refilters locally. No network request is
		// made.
		descriptor.getTextInput().addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				updateSearchButton();
				if (adapter != null) adapter.getFilter().filter(s);
			}
		});






		// Saved state takes priority over the intent. The tab flag is set by the key's presence
		// only.
		if(savedInstanceState != null) {
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
		} else {
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				if(extras.containsKey(ExtrasKeys.LINK)) link = extras.getString(ExtrasKeys.LINK);
				if(extras.containsKey(ExtrasKeys.TEMPLATE)) template = extras.getString(ExtrasKeys.TEMPLATE);
				if(extras.containsKey(ExtrasKeys.IS_TAB)) activityIsTab = true;
			}
		}

		// The request is sent last, once every view it will touch has been found and styled.
		setAllImages();
		controller.sendRequest(this,template,link,_requestHandler,requestLoader);

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// When this list is shown as a tab, Back quits through the controller instead of just
		// finishing this activity.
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
		setAllImages();
	}

	/**
	 * Shows the close icon while the search field has text and the search icon when it is empty.
	 * This matches the toggle in the search button's click listener.
	 */
	public void updateSearchButton() {
		int length = descriptor.getTextInput().getText().length();
		try {
			if (length > 0) {
				final ImageView image = descriptor.getButton();
				skin.getColorizedBitmap(Skin.CLOSE,Skin.ICONS,this,new SmartImageLoaderHandler() {
					@Override
					public void run() {
						if(bitmap != null){
							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR,Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),PorterDuff.Mode.SRC_ATOP);
							image.setImageDrawable(bm);
						}
					}
				});

			} else {
				final ImageView image = descriptor.getButton();
				skin.getColorizedBitmap(Skin.SEARCH,Skin.TABBAR,this,new SmartImageLoaderHandler() {
					@Override
					public void run() {
						if(bitmap != null){
							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR,Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA),PorterDuff.Mode.SRC_ATOP);
							image.setImageDrawable(bm);
						}
					}
				});
			}
		} catch (Error e) {
			Exception ex = new Exception(e.getLocalizedMessage());
			BugSenseHandler.sendExceptionMessage("Bitmap Heap", "Bitmap out of memory", ex);
			e.printStackTrace();
		}
	}

	/**
	 * Resets the singleton Model's filter state so the next instance of this screen starts
	 * unfiltered. -1 means nothing is selected in the filter dialogs.
	 */
	private void destroyContent(){
		model.designerFilters = new ArrayList<ATListFilterVO>();
		model.designerGroupFilter = -1;
		model.designerItemFilter = -1;

		// The views and inflater are released only if an adapter was ever created, meaning a
		// result arrived.
		if(adapter != null){
			adapter.destroy();
			adapter = null;
			mInflater = null;
			filterButton = null;
			clearButton = null;
		}
	}

	/**
	 * Builds a fresh adapter on every result. After a filter request, any text typed in the search
	 * field is not applied to the new list.
	 */
	public void render() {

		adapter = new ATDesignerAdapter(dataProvider);
		setListAdapter(adapter);
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		getListView().setTextFilterEnabled(true);

		setAllImages();

		// The filter button appears only when the model holds filter groups. The clear button is
		// shown only while a group/item filter is in force.
		if(model.designerFilters.size() > 0){
			filterButton.setVisibility(0);
			if(model.designerIsFiltering) clearButton.setVisibility(0);
			else clearButton.setVisibility(4);
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Reads from adapter.list, which is the text-filtered list, so the position matches the
		// row that was tapped.
		ATDesignerVO vo = adapter.list.get(position);

		// Rows with the ABC_ID template are drawn as section headers and disabled, so a tap on
		// them leads nowhere.
		if(!vo.template.equals(Template.ABC_ID)){
			controller.navigateToTemplate(this, vo.template, "", vo.link);
		}

	}



	private View.OnClickListener _filterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showFilter();
		}
	};


	/**
	 * Opens two dialogs in turn: first the filter groups, then the items of the chosen group. The
	 * item choice is passed to filterDesigner. Cancelling either dialog resets the filter. The
	 * dialogs are not shown without a connection.
	 */
	public void showFilter(){

		if(!controller.hasNetConnection(controller.applicationContext)){
			controller.makeAlert(Translate.__("No Internet Connection!"),"",null,this);
		} else {

			CharSequence[] items = new CharSequence[model.designerFilters.size()];
			for(int i = 0; i < items.length; i++){
				ATListFilterVO f = model.designerFilters.get(i);
				items[i] = f.title;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ATDesignerListViewController.this);
			builder.setTitle(Translate.__("Designer filter"));
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					resetFilter();
				}
			});
			// A checked index of -1 shows the list with nothing checked.
			builder.setSingleChoiceItems(items, model.designerGroupFilter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// The clear button is shown as soon as a group is picked, before an item is
					// chosen.
					clearButton.setVisibility(0);

					final ATListFilterVO filter = model.designerFilters.get(which);

					// Switching to another group drops the old item index, because it belongs to a
					// different item list.
					if(model.designerGroupFilter != which)
						model.designerItemFilter = -1;

					model.designerGroupFilter = which;

					CharSequence[] items = new CharSequence[filter.items.size()];
					for(int i = 0; i < filter.items.size(); i++){
						ATFilterVO f = filter.items.get(i);
						items[i] = f.name;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(ATDesignerListViewController.this);
					builder.setTitle(filter.title);
					builder.setCancelable(true);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							resetFilter();
						}
					});
					builder.setSingleChoiceItems(items, model.designerItemFilter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {


							model.designerItemFilter = which;
							dialog.dismiss();

							// The group is read back from the model, where the outer click stored
							// it.
							ATListFilterVO filter = model.designerFilters.get(model.designerGroupFilter);
							ATFilterVO f = filter.items.get(which);

							filterDesigner(f);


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

	/**
	 * After this runs, both dialogs open with no row checked and the clear button is hidden.
	 */
	public void resetFilter(){
		// A filter in force is dropped from the list too.
		if (model.designerIsFiltering) {
			filterDesigner(null);
		}
		model.designerGroupFilter = -1;
		model.designerItemFilter = -1;
		model.designerIsFiltering = false;
		clearButton.setVisibility(4);
	}

	/**
	 * Requests the list for a chosen filter item, or for the base link when filter is null.
	 * Example: link_prefix "p/" and link "7" give the request link "p/7". The reply goes through
	 * the same handler and render as the first load.
	 */
	public void filterDesigner(ATFilterVO filter){
		String requestLink = link;

		if(filter != null){
			requestLink = filter.link_prefix + filter.link;
			model.designerIsFiltering = true;
		} else {
			model.designerGroupFilter = -1;
			model.designerItemFilter = -1;
			model.designerIsFiltering = false;
		}

		controller.sendRequest(this,template,requestLink,_requestHandler,requestLoader);
	}
	/**
	 * Shows the designers and narrows them by name prefix. list starts as the dataProvider it was
	 * given and is replaced by each filter result.
	 */
	public class ATDesignerAdapter extends BaseAdapter implements Filterable {

		public ArrayList<ATDesignerVO> list = null;

		public ATDesignerAdapter(ArrayList<ATDesignerVO> dataProvider) {
			list = dataProvider;	
		}

		/**
		 * Has no body. destroyContent calls it before dropping the adapter.
		 */
		public void destroy(){ 
		}


		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * The position is used as the id, so ids change whenever the filter changes the list.
		 */
		public long getItemId(int position) {
			return position;
		}
		@Override
		public boolean hasStableIds() {
			return super.hasStableIds();
		}

		/**
		 * Section-header rows cannot be selected or clicked. areAllItemsEnabled returns false so
		 * the ListView asks each row.
		 */
		public boolean isEnabled(int position) {
			return !list.get(position).template.equals(Template.ABC_ID);
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ATDesignerListRowDescriptor holder = null;
			ATDesignerVO vo = list.get(position);


			// Rows are inflated only when there is no recycled view. Their descriptor is kept in
			// the view's tag for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_standard, null);
				holder = new ATDesignerListRowDescriptor(convertView);

				if (convertView != null) convertView.setTag(holder);
			}

			// Workout which color we need
			String c = Skin.COLOR_2;
			String a = Skin.COLOR_2_ALPHA;
			// Rows alternate colours by position: position 0 gets COLOR_4, position 1 gets
			// COLOR_2, and so on.
			if ((position % 2) == 0) {
				c = Skin.COLOR_4;
				a = Skin.COLOR_4_ALPHA;
			}


			
			if (convertView != null) holder = (ATDesignerListRowDescriptor) convertView.getTag();
			RelativeLayout bg = holder.getSubviewHolder();
			bg.setBackgroundColor(skin.getColorByKey(c,a));
			TextView title = holder.getTitle();
			title.setText(vo.name);

			skin.styleListText(title);

			// Header rows override the alternating colour and text colour, and hide the indicator.
			// Other rows make the indicator visible again, because a recycled view may have had it
			// hidden.
			if (vo.template.equals(Template.ABC_ID)) {
				c = Skin.TABLEVIEW_SECTION_HEADER_BACKGROUND_COLOR;
				a = Skin.TABLEVIEW_SECTION_HEADER_BACKGROUND_ALPHA;
				bg.setBackgroundColor(skin.getColorByKey(c,a));
				title.setTextColor(skin.getColorByKey(Skin.TABLEVIEW_SECTION_HEADER_TEXT_COLOR));
				holder.getIndicator().setVisibility(4);
			} else {
				holder.getIndicator().setVisibility(0);
			}

			ImageView img = holder.getIndicator();

			// Rows with GET_LINK_HOMEPAGE get the accessory image turned by -90 degrees. All other
			// rows get it unrotated.
			if (vo.template.equals(Template.GET_LINK_HOMEPAGE)) {

			    final ImageView image = img;
				skin.getDensityBitmapRotated(Skin.ACCESSORY,Skin.TABLEVIEW,ATDesignerListViewController.this,new SmartImageLoaderHandler() {
					@Override
					public void run() {
						if(bitmap != null){

							Matrix matrix = new Matrix();
							matrix.postRotate(-90);
							try {
								// If the copy runs out of memory, the shared memory cache is
								// cleared and the copy is tried once more. If it fails again, the
								// indicator is left without an image.
								bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
							} catch (OutOfMemoryError e ) {
								

								_imageLoader.clearMemoryCache();

								try { 
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
								} catch (OutOfMemoryError ee ) {
									ee.printStackTrace();
									return;
								}
							}

							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR),PorterDuff.Mode.SRC_ATOP);
							image.setBackgroundDrawable(bm);
						}
					}
				});

			    // The indicator is recorded so clearAllImages can free its bitmap later.
			    imageViews.add(img);

			} else {
				final ImageView image = img;
				skin.getColorizedBitmap(Skin.ACCESSORY,Skin.TABLEVIEW,ATDesignerListViewController.this,new SmartImageLoaderHandler() {
					@Override
					public void run() {
						if(bitmap != null){
							BitmapDrawable bm = new BitmapDrawable(bitmap);
							bm.setTargetDensity(Model.density);
							bm.setColorFilter(Skin.getInstance().getColorByKey(Skin.ACCESSORY_COLOR),PorterDuff.Mode.SRC_ATOP);
							image.setBackgroundDrawable(bm);
						}
					}
				});
			    imageViews.add(img);
			}

			View border = holder.getBorder();
			if(border != null){
				border.setBackgroundColor(skin.getColorByKey(Skin.LINE_COLOR));
			}

			return convertView;
		}

		/**
		 * Returns a new Filter on each call. Android runs performFiltering off the UI thread and
		 * publishResults on it.
		 */
		public Filter getFilter() {
			return new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// An empty result invalidates the data set instead of only notifying a change.
					list = (ArrayList<ATDesignerVO>)results.values;							
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();

					// An empty query restores the full dataProvider itself, not a copy.
					if (constraint.length() == 0) {
						results.values = dataProvider;
						results.count =dataProvider.size();
					} else {
						ArrayList<ATDesignerVO> mlist = new ArrayList<ATDesignerVO>();

						for (ATDesignerVO vo : dataProvider) {
							// Case-insensitive prefix match. Example: the query "ma" keeps "Marc",
							// because "MA" equals "MA". Names shorter than the query, such as "M",
							// are skipped before substring is called.
							if (vo.name.length() >= constraint.length()) {
								String name = vo.name.subSequence(0, constraint.length()).toString().toUpperCase();
								String query = constraint.toString().toUpperCase();
								if (name.equals(query)) {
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
}
