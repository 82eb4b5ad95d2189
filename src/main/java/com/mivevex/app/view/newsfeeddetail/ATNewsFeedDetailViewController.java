/*
 * Shows the detail page of one news feed item. onCreate inflates a scroll view under a title bar,
 * takes the link and template from the saved state or the intent extras, and sends a request
 * through the shared controller. _requestHandler gets the reply, looks up the parser stored in the
 * model's parser cache under the result string, sets the title and dataProvider, and calls render.
 * render builds the image, name, text and link buttons of the first item. Images and the home
 * button are set in setAllImages, which runs on create and on resume. clearAllImages removes them
 * on stop, and a delayed call started in onPause also clears them.
 */
package com.mivevex.app.view.newsfeeddetail;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.ResizableImageView;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.IATParser;
import com.mivevex.app.core.parser.ParserGetNewsFeedDetail;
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
import com.mivevex.app.view.descriptors.ATScrollDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;

public class ATNewsFeedDetailViewController extends Activity implements IATView
{
	protected RelativeLayout view;
	/**
	 * Becomes true when the IS_TAB key is merely present, in the extras or in the saved state; the
	 * value stored under that key is never read.
	 */
	protected Boolean activityIsTab	= false;
	/**
	 * render uses only element 0 of this list.
	 */
	public ArrayList<ATNewsFeedListItem> dataProvider;

	protected Model model = Model.getInstance();
	private Controller controller = Controller.getInstance();
	private Skin skin = Skin.getInstance();
	protected LayoutInflater mInflater;
	private SmartImageLoader _imageLoader;
	private LoadingController requestLoader;
	private ATScrollDescriptor descriptor;
	
	protected String link     = "";
	protected String template = "";
	
	private Button homeButton;
	/**
	 * Each render call adds its image view here, and clearAllImages blanks every view in the list.
	 * The shown code never removes entries.
	 */
	public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Toggle for the home button: the first click finds false, sets it to true and calls
	 * setAllImages; the next click clears the images.
	 */
	private Boolean once = false;

	@Override
	public void clearAllImages()
	{
		// Resource id 0 removes the skin background that setAllImages put on the subview holder.
		descriptor.getSubviewHolder().setBackgroundResource(0);
		for ( ImageView img : this.imageViews )
		{
			img.setBackgroundDrawable( null );
			img.setImageBitmap(null);
		}
		removeHomeButton();
	}
	
	public void removeHomeButton()
	{
		// Returning here makes repeated calls harmless when there is no button, or when the
		// descriptor has not yet been created.
		if(null == this.homeButton || null == descriptor)
		{
			return;
		}
		descriptor.getTitleBar().removeView(this.homeButton);
		this.homeButton = null;
	}
	
	@Override
	public void setAllImages()
	{
		final RelativeLayout background = descriptor.getSubviewHolder();
		skin.getBackgroundImage(this, new SmartImageLoaderHandler() {

			@Override
			public void run()
			{
				// A null bitmap leaves the current background as it is.
				if (bitmap != null) 
				{
					background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
				}
			}
		});
		
		// Removing the button first keeps the title bar to a single home button, since
		// setAllImages runs in both onCreate and onResume.
		removeHomeButton();
		if(null != descriptor.getTitleBar())
		{
			this.homeButton = controller.addHomeButton(this, descriptor.getTitleBar());
			if(null != homeButton)
			{
				this.homeButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(once)
						{
							once = false;
							clearAllImages();
						} else 
						{
							once = true;
							setAllImages();
						}
					}
				});
			}
		}
		// render returns at once until the request handler has filled dataProvider.
		this.render();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The controller's current activity is set again in onResume, so it points back here after
		// another activity has been in front.
		this.controller.currentActivity = this;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		this.controller.currentActivity = this;
		// Restores the background and the home button that onStop removed through clearAllImages.
		this.setAllImages();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.destroyContent();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		DDCallLater delayedCall = new DDCallLater();
		// Asks DDCallLater to clear this activity's images, passing 1000 as the delay.
		delayedCall.clearImages(this, 1000);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		this.clearAllImages();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves link, template and the tab flag, so that the savedInstanceState branch of onCreate
		// can rebuild the same request after the activity is recreated.
		ExtrasKeys.save(outState, link, template, activityIsTab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// This local shadows the field of the same name and is the inflater used for the layout
		// below.
		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.view_scrollview_titlebar, null);
		ATNewsFeedDetailViewController.this.setContentView(view);
		this._imageLoader = SmartImageLoader.getSharedInstance(this);
		
		// The descriptor must exist before setAllImages and the handler run, since both read its
		// title bar, subview holder and scroll view.
		descriptor = new ATScrollDescriptor(view);
		descriptor.getTitleBar().setBackgroundColor(skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
		descriptor.getTitle().setTextColor(skin.getColorByKey(Skin.NAVIGATIONBAR_TINT_COLOR, Skin.NAVIGATIONBAR_TINT_COLOR_ALPHA));
		this.setAllImages();
		
		if ( savedInstanceState != null)
		{
			this.link			= savedInstanceState.getString(ExtrasKeys.LINK);
			this.template		= savedInstanceState.getString(ExtrasKeys.TEMPLATE);
			this.activityIsTab	= savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
		} else {
			Bundle extras = this.getIntent().getExtras();
			
			if ( extras != null ) 
			{
				// When a key is missing, the field keeps its default of an empty string.
				if ( extras.containsKey(ExtrasKeys.LINK) )
				{
					this.link = extras.getString(ExtrasKeys.LINK);
				}

				if ( extras.containsKey(ExtrasKeys.TEMPLATE) )
				{
					this.template = extras.getString(ExtrasKeys.TEMPLATE);
				}

				if ( extras.containsKey(ExtrasKeys.IS_TAB) )
				{
					this.activityIsTab	= true;
				}
			}	
		}
		
		// Created before the request because _requestHandler calls stop on it in every branch.
		requestLoader = new LoadingController(this);
		
		controller.sendRequest(this, template, link, _requestHandler, requestLoader);
	}
	
	private Handler _requestHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Stopped first so the loading indicator ends even when an error branch below returns
			// early.
			requestLoader.stop();
			
			String errorMessage = null;
			Bundle bundle = msg.getData();

			if( bundle != null)
			{
				errorMessage = bundle.getString(ATVSRRequest.ERROR);
			}

			// Error strings other than the two checked here fall through, and the reply is treated
			// as a normal result.
			if(errorMessage != null)
			{
				if(errorMessage.equals(ATAppSettings.NO_CONNECTION))
				{
					descriptor.getErrorText().setVisibility(View.VISIBLE);
					descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
					return;
				} else if(errorMessage.equals(ATAppSettings.PARSE_ERROR))
				{
					controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
					return;
				}
			}

			String result = null;
			if(bundle != null) result = bundle.getString(ATVSRRequest.RESULT);

			// The result string is the key into the model's parser cache. With no bundle the key
			// is null.
			IATParser parser = model.parserCache.get(result);
			
			// If no ParserGetNewsFeedDetail is found, dataProvider is left as it was, and render
			// either draws the earlier data again or does nothing.
			if ( parser instanceof ParserGetNewsFeedDetail )
			{
				ParserGetNewsFeedDetail parserResult = (ParserGetNewsFeedDetail) parser;
				TextView title = descriptor.getTitle();
				skin.styleTitleBar(descriptor.getTitleBar(), title);
				title.setText( parserResult.title );
				dataProvider = parserResult.dataProvider;
			}
			
			render();
		}
	};
	
	public void render()
	{
		if (	this.dataProvider == null
			||  this.dataProvider.size() == 0
		){
			return;
		}
		
		ATNewsFeedListItem data = this.dataProvider.get(0);
		
		ScrollView sv = this.descriptor.getScrollview();
		// Clearing the scroll view lets each call replace its content instead of adding a second
		// copy.
		sv.removeAllViews();

		// content
		RelativeLayout.LayoutParams contentLayoutparams = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		RelativeLayout content			= new RelativeLayout(this);
		content.setLayoutParams(contentLayoutparams);
		// Ids are pre-incremented from 1, so the first view gets id 2. For an item with no name
		// and two links, the image gets 2, the text 3 and the buttons 4 and 5. The RIGHT_OF and
		// BELOW rules refer to these ids.
		int viewIndex					= 1;
		
		// image
		ResizableImageView image 		= new ResizableImageView(this);
		image.setId(++viewIndex);
		RelativeLayout.LayoutParams lp	= new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// On a tablet the image is a square, using size[0] for both width and height, and the
		// other views are placed to its right. Otherwise it fills the width and the other views
		// stack below it.
		if ( Model.isTablet)
		{
			int[] size = data.calculatedDetailImageSize();
			lp = new RelativeLayout.LayoutParams( Utils.dpToPxRounded(size[0]), Utils.dpToPxRounded(size[0]));
		}
		lp.leftMargin	= Utils.dpToPxRounded(12);
		lp.rightMargin	= Utils.dpToPxRounded(5);
		lp.topMargin	= Utils.dpToPxRounded(12);
		image.setLayoutParams( lp );
		
		final ImageView fImage = image;
		
		_imageLoader.getImageBitmap(Utils.getURLFromString(data.completeURL()), null, new SmartImageLoaderHandler() {

			@Override
			public void run()
			{
				// When the loader delivers no bitmap, the placeholder drawable is shown instead.
				if (bitmap == null)
				{
					bitmap = _imageLoader.getResourcesBitmap(getResources(), R.drawable.placeholder);
				}
				
				fImage.setImageBitmap(bitmap);
			}
		});
		
		// Added so that clearAllImages can release this bitmap later.
		imageViews.add(image);
		
		content.addView(image);
		
		// name
		TextView name = null;
		// With an empty name no view is made, and the text below anchors directly to the image.
		if ( !data.name.equals("") )
		{
			name = new TextView(this);
			name.setId(++viewIndex);
			lp = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin	= Utils.dpToPxRounded(5);
			lp.rightMargin	= Utils.dpToPxRounded(12);
			lp.topMargin	= Utils.dpToPxRounded(12);
			if (Model.isTablet)
			{
				lp.addRule(RelativeLayout.RIGHT_OF, image.getId());
			} else {
				lp.addRule(RelativeLayout.BELOW, image.getId());
			}
			name.setLayoutParams(lp);
			name.setText(data.name);
			name.setTypeface(skin.getFont());
			name.setTextSize(18);
			if (Model.isTablet)
			{
				name.setTextSize(20);
			}
			name.setTextColor(skin.getColorByKey(Skin.TEXT_COLOR));
			content.addView(name);
		}
		
		// text
		TextView text = new TextView(this);
		text.setId(++viewIndex);
		lp = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin	= Utils.dpToPxRounded(5);
		lp.rightMargin	= Utils.dpToPxRounded(12);
		lp.topMargin	= Utils.dpToPxRounded(12);
		if (name == null)
		{
			if (Model.isTablet)
			{
				lp.addRule(RelativeLayout.RIGHT_OF, image.getId());
			} else {
				lp.addRule(RelativeLayout.BELOW, image.getId());
			}
		} else {
			// The name is present, so the text always goes below it, and on a tablet it also goes
			// to the right of the image.
			lp.addRule(RelativeLayout.BELOW, name.getId());
			if (Model.isTablet)
			{
				lp.addRule(RelativeLayout.RIGHT_OF, image.getId());
			}
		}
		text.setLayoutParams(lp);
		text.setText(data.text);
		text.setTypeface(skin.getFont());
		text.setTextSize(14);
		if (Model.isTablet)
		{
			text.setTextSize(16);
		}
		text.setTextColor(skin.getColorByKey(Skin.TEXT_COLOR));
		content.addView(text);
		
		// links
		View previousView = text;
		// Each button is placed below the previous view, starting from the text, which gives a
		// vertical chain in the order of the links.
		for ( final String link : data.links )
		{
			Button button = new Button(this);
			button.setId(++viewIndex);
			String shortenedLink = link;
			// Links longer than 40 characters are shown as their first 39 characters plus "...". A
			// 50-character link shows as 42 characters, while a link of exactly 40 characters
			// stays unchanged.
			if ( shortenedLink.length() > 40)
			{
				shortenedLink = shortenedLink.substring(0, 39) + "...";
			}
			button.setText(shortenedLink);
			button.setTextSize(14);
			button.setTypeface(skin.getFont());
			button.setBackgroundColor(Color.TRANSPARENT);
			lp = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, Utils.dpToPxRounded(40));
			lp.bottomMargin = Utils.dpToPxRounded(10);
			lp.addRule(RelativeLayout.BELOW, previousView.getId());
			if (Model.isTablet)
			{
				lp.addRule(RelativeLayout.RIGHT_OF, image.getId());
			}
			button.setGravity(Gravity.LEFT);
			button.setLayoutParams(lp);
			button.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View view)
				{
					// Uses the full link captured by the loop, not the shortened text on the
					// button, and opens it with the GET_LINK_HOMEPAGE template.
					controller.navigateToTemplate(ATNewsFeedDetailViewController.this, Template.GET_LINK_HOMEPAGE, "", link);
				}
			});
			previousView = button;
			content.addView(button);
		}
		
		sv.addView(content);
	}
	
	private void destroyContent()
	{
		
	}
}
