/*
 * A ListActivity that requests a retailer list and shows each retailer as a row with its name,
 * address and homepage. Tapping a row opens that homepage. onCreate takes link, template and the
 * tab flag from saved state or intent extras, sends the request, then builds the layout.
 * _requestHandler uses descriptor, so replies must be handled after onCreate finishes. The handler
 * fills dataProvider from the cached ParserGetRetailerList and calls render, which builds a new
 * ATRetailerListAdapter. That adapter reads the activity's dataProvider and mInflater directly.
 * Background and home button are reapplied on resume and configuration change, and cleared on
 * stop.
 */
package com.mivevex.app.view.retailerList;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetRetailerList;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATRetailerVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATDescriptorBase;
import com.mivevex.app.view.descriptors.ATListWithTitleDescriptor;
import com.mivevex.app.view.descriptors.ATRetailerRowDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller Class for The List
 * 
 * 
 */
public class ATRetailerListViewController extends ListActivity implements IATView {

	private LayoutInflater mInflater;

	private Controller controller = Controller.getInstance();

	private LoadingController requestLoader;
	private Skin skin = Skin.getInstance();
	private Model model = Model.getInstance();
	/**
	 * The handler replaces this list outright, and the adapter indexes into it by row position.
	 */
	public ArrayList<ATRetailerVO> dataProvider = new ArrayList<ATRetailerVO>();
	/**
	 * This is true only when the activity is launched as a tab, and it changes what the back key
	 * does.
	 */
	private Boolean activityIsTab = false;
	private String link = "";
	private String template = "";
	private ATRetailerVO vo = null;
	private ATListWithTitleDescriptor descriptor = null;
	private SmartImageLoader _imageLoader;
	private Button homeButton;

	/**
	 * onStop calls this directly. It needs descriptor, which onCreate sets.
	 */
	public void clearAllImages() {
		descriptor.getSubviewHolder().setBackgroundResource(0);
		removeHomeButton();
	}
	
	public void removeHomeButton()
    {
        if(homeButton != null && descriptor != null){
            descriptor.getTitleBar().removeView(homeButton);
            homeButton = null;
        }
    }

	/**
	 * This runs from onCreate, onResume and onConfigurationChanged. Removing the old home button
	 * before adding a new one keeps a single button.
	 */
	public void setAllImages() {

		getListView().invalidateViews();
		getListView().invalidate();
		
		final ListView background = getListView();
         // The background bitmap arrives through the handler. A null bitmap leaves the list
         // background unchanged.
         skin.getBackgroundImage(this, new SmartImageLoaderHandler(){
             public void run(){
                 if(bitmap != null) background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
             }
         });
        
		// 0x000000 is 0, fully transparent, which turns off the list's cache-colour optimisation
		// so the bitmap background shows while scrolling.
		getListView().setCacheColorHint(0x000000);
		controller.configureListView(getListView());
		
		removeHomeButton();
		homeButton = controller.addHomeButton(this, descriptor.getTitleBar());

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
		DDCallLater delayedCall = new DDCallLater();
		delayedCall.clearImages(this, 1000);
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        // This clears right away, on top of the delayed clearing that onPause scheduled.
        clearAllImages();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// In tab mode, back quits through the controller and reports the key as handled. Otherwise
		// the default handling decides.
		if (keyCode == KeyEvent.KEYCODE_BACK && activityIsTab) {
			controller.quit();
			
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
		// Saves the values that onCreate reads back from LINK, TEMPLATE and IS_TAB.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	/**
	 * Native onCreate function
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestLoader = new LoadingController(this);
		_imageLoader = SmartImageLoader.getSharedInstance(ATRetailerListViewController.this);
		if (savedInstanceState != null) {
			// Bundle.getString returns null for a missing key, so this path can leave link or
			// template null instead of empty.
			link = savedInstanceState.getString(ExtrasKeys.LINK);
			template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			// Only the key's presence counts, so any stored IS_TAB entry restores the flag as true
			// whatever its value.
			activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey(ExtrasKeys.LINK)) {
					link = extras.getString(ExtrasKeys.LINK);
				}
				if (extras.containsKey(ExtrasKeys.TEMPLATE)) {
					template = extras.getString(ExtrasKeys.TEMPLATE);
				}
				// As with saved state, the mere presence of IS_TAB marks the activity as a tab.
				if (extras.containsKey(ExtrasKeys.IS_TAB)) {
					activityIsTab = true;
				}
			}
		}

		// The template names the request and the link is its path. Both stay empty strings when
		// neither source supplied them.
		controller.sendRequest(this, template, link, _requestHandler,
				requestLoader);

		

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This local variable shadows the field set just above. The adapter's getView uses the
		// field.
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = mInflater.inflate(R.layout.view_list, null);
		setContentView(layout);
		descriptor = new ATListWithTitleDescriptor(layout);
		descriptor.getTitleBar().setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));

		setAllImages();
	}

	/**
	 * Each call wraps the current dataProvider in a new adapter, so a replaced list only shows
	 * after render runs again.
	 */
	public void render() {
		
		ATRetailerListAdapter adapter = new ATRetailerListAdapter(this,
                R.layout.row_retailer, R.layout.row_retailer, dataProvider);

		getListView().setDivider(null);
		getListView().setDividerHeight(0);

		setListAdapter(adapter);
		getListView().setTextFilterEnabled(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The homepage of the tapped retailer is opened through the GET_LINK_HOMEPAGE template
		// with no extra parameter.
		vo = (ATRetailerVO) l.getItemAtPosition(position);
		Controller.getInstance().navigateToTemplate(this, Template.GET_LINK_HOMEPAGE, "", vo.homepage);
		
	}

	private Handler _requestHandler = new Handler() {

		public void handleMessage(Message m) {
			requestLoader.stop();

			Bundle data = m.getData();
			if (data != null) {

				// Look for error in data object
				String error = data.getString(ATVSRRequest.ERROR);
				if (error != null) {
					// No connection shows the error text and keeps the list as it is. Other errors
					// hide the text, a parse error raises an alert and stops, and anything else
					// goes on to the result lookup.
					if (error.equals(ATAppSettings.NO_CONNECTION)) {
						descriptor.getErrorText().setVisibility(
		                        TextView.VISIBLE);
						descriptor.getErrorText().setText(
						                Translate.__("No Internet Connection!"));

						return;
					} else {
						descriptor.getErrorText().setVisibility(
		                        TextView.INVISIBLE);

						if (error.equals(ATAppSettings.PARSE_ERROR)) {
							controller.makeAlert(Translate.__("error_message"),
							                Translate.__("error_title"), null);
							return;
						}
					}
				}

				String hash = data.getString(ATVSRRequest.RESULT);

				// The cached entry is cast straight to the retailer parser; without one, the list
				// stays as it is.
				ParserGetRetailerList parser = (ParserGetRetailerList) model.parserCache
						.get(hash);
				
				if (parser != null) {
                // Only the reference is swapped. The render call below builds the adapter over
                // this new list.
                dataProvider = parser.dataProvider;
                
                descriptor.getTitle().setText(parser.title);
                skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());
				}
				
				render();
			}
		}

	};

	/**
	 * The row layout id is passed both as resource and as text view id. Because getView is fully
	 * overridden, ArrayAdapter's own text binding never runs.
	 */
	public class ATRetailerListAdapter extends ArrayAdapter<ATRetailerVO> {

		private int itemRenderer = 0;

		public ATRetailerListAdapter(Context context, int resource,
                int textViewResourceId, List<ATRetailerVO> objects) {
			super(context, resource, textViewResourceId, objects);
			itemRenderer = resource;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			ATDescriptorBase holder = null;
		
			// This reads the activity's dataProvider rather than the adapter's own list. They are
			// the same list as long as render ran after the last replacement.
			ATRetailerVO vo = dataProvider.get(position);

			// ##############################
			// ### Make Holder
			// ##############################
			
			if (convertView == null) {
				// New rows are inflated from itemRenderer, and their descriptor is stored as the
				// view tag so recycled rows can reuse it.
				convertView = mInflater.inflate(itemRenderer, null);
				holder = new ATRetailerRowDescriptor(convertView);
				if (convertView != null) {
					convertView.setTag(holder);
				}
			}
			
			// ##############################
			// ### Set Holder
			// ##############################
			
			if (convertView != null) {

				// A recycled row already carries its ATRetailerRowDescriptor in its tag.
				holder = (ATRetailerRowDescriptor) convertView.getTag();
			}
			
			ATRetailerRowDescriptor descriptor = null;
            if(convertView != null) {
                
                descriptor = (ATRetailerRowDescriptor) convertView.getTag();
            }
            
            String color = Skin.COLOR_2;
            String alpha = Skin.COLOR_2_ALPHA;
            
            // Rows alternate colours: position 0 gets COLOR_4, position 1 gets COLOR_2, position 2
            // gets COLOR_4 again.
            if (position % 2 == 0) {
                color = Skin.COLOR_4;
                alpha = Skin.COLOR_4_ALPHA;
            }
            
            if (descriptor != null) {
                RelativeLayout subviewHolder = descriptor.getSubviewHolder();
                subviewHolder.setBackgroundColor(skin.getColorByKey(color, alpha));
            }
            
            if (descriptor != null) {
                TextView title = descriptor.getTitle();
                title.setText(vo.name);

                skin.styleListText(title);
            }
            
            if (descriptor != null) {
                TextView text = descriptor.getText();
                // The address and homepage share one text view, on two lines.
                text.setText(vo.address + "\n" + vo.homepage);

                skin.styleText(text);
            }
            
          View border = holder.getBorder();
          // Because of this check, the row layout need not contain a border view.
          if(border != null){
              border.setBackgroundColor(skin.getColorByKey(Skin.LINE_COLOR));
          }
          
            return convertView;
		}
	}
}
