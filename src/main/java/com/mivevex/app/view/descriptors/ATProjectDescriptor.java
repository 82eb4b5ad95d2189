/*
 * Finds child views of the mRow view inherited from ATDescriptorBase and caches each one in a
 * field the first time its getter is called, so later calls skip the lookup. Some getters search
 * the whole mRow tree. Others search inside a container returned by another getter, such as
 * getInfoView, getTitleBar or getProductItem, and so fill that container's cache as a side effect.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvotec.app.R;

/**
 * Descriptior class for ATProjectView
 * 
 */
public class ATProjectDescriptor extends ATDescriptorBase
{
	/**
	 * A field stays null until its getter finds the view, and a failed lookup is not cached, so a
	 * missing view is searched for again on every call.
	 */
	RelativeLayout titleBar = null;
	TextView title			= null;
	TextView productTitle   = null;
	RelativeLayout infoView = null;
	Button infoButton = null;
	TextView infoViewTitle = null;
	TextView infoViewDescription = null;
	TextView infoViewText = null;
	View infoViewBorder = null;
	ScrollView scroller = null;
	ImageView productImage = null;
	RelativeLayout productItem = null;
	ImageView productIndicator = null;
	
	public ATProjectDescriptor(View view) {
		super(view);
	}

	public RelativeLayout getTitleBar() {
		if( null == titleBar )
			titleBar = (RelativeLayout)mRow.findViewById(R.id.titlebar);
		return titleBar;
	}
	
	public RelativeLayout getInfoView() {
		if( null == infoView )
			infoView = (RelativeLayout)mRow.findViewById(R.id.detail_view);
		return infoView;
	}
	
	/**
	 * The search is limited to the info view, which makes this call fill infoView first.
	 */
	public ScrollView getScroller() {
		if( null == scroller )
			scroller = (ScrollView)getInfoView().findViewById(R.id.text_scroller);
		return scroller;
	}
	
	public TextView getTitle() {
		if( null == title )
			title = (TextView)getTitleBar().findViewById(R.id.titlebar_title);
		return title;
	}
	
	public Button getInfoButton() {
		if( null == infoButton )
			infoButton = (Button)getInfoView().findViewById(R.id.info_button);
		return infoButton;
	}
	
	public TextView getInfoViewTitle() {
		if( null == infoViewTitle )
			infoViewTitle = (TextView)getInfoView().findViewById(R.id.infoview_title);
		return infoViewTitle;
	}
	
	public TextView getInfoViewDescription() {
		if( null == infoViewDescription )
			infoViewDescription = (TextView)getInfoView().findViewById(R.id.infoview_description);
		return infoViewDescription;
	}
	
	public View getInfoViewBorder() {
		if( null == infoViewBorder )
			infoViewBorder = getInfoView().findViewById(R.id.top_border);
		return infoViewBorder;
	}
	
	/**
	 * This chains two lookups instead of reusing the scroller field, so it throws
	 * NullPointerException if text_scroller is absent.
	 */
	public TextView getInfoViewText() {
		if( null == infoViewText )
			infoViewText = (TextView)getInfoView().findViewById(R.id.text_scroller).findViewById(R.id.infoview_text);
		return infoViewText;
	}
	
	/**
	 * product_item is found from mRow here, while getProductIndicator looks for product_item
	 * inside the info view.
	 */
	public ImageView getProductImage() {
		if( null == productImage )
			productImage = (ImageView)mRow.findViewById(R.id.product_item).findViewById(R.id.product_image);
		return productImage;
	}
	
	public ImageView getProductIndicator() {
		if( null == productIndicator )
			productIndicator = (ImageView)getInfoView().findViewById(R.id.product_item).findViewById(R.id.indicator);
		return productIndicator;
	}
	
	public RelativeLayout getProductItem() {
		if( null == productItem )
			productItem = (RelativeLayout)mRow.findViewById(R.id.product_item);
		return productItem;
	}

	/**
	 * This goes through getProductItem, so productItem is cached as well.
	 */
	public TextView getProductTitle() {
		if( null == productTitle )
			productTitle = (TextView)getProductItem().findViewById(R.id.product_title);
		return productTitle;
	}

}
