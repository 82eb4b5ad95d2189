package com.mivevex.app.view.descriptors;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotec.app.R;

/**
 * Descriptior WebView including a title bar.
 * 
 */
public class ATWebViewWithTitleDescriptor extends ATDescriptorBase 
{
	/**
	 * All four views are resolved lazily and cached once found.
	 */
	RelativeLayout titleBar = null;
	TextView title			= null;
	WebView webview			= null;
	RelativeLayout bg		= null;
	
	/**
	 * Construct descriptor.
	 * 
	 * @param view The row view.
	 */
	public ATWebViewWithTitleDescriptor(View view) {
		super(view);
	}

	/**
	 * Get the title bar view.
	 */
	public RelativeLayout getTitleBar() 
	{
		if( null == titleBar )
			titleBar = (RelativeLayout)mRow.findViewById(R.id.titlebar);
		return titleBar;
	}
	
	/**
	 * Get the background view.
	 */
	public RelativeLayout getBG()
	{
		if( null == bg )
			bg = (RelativeLayout)mRow.findViewById(R.id.bg);
		return bg;
	}
	
	/**
	 * Get the title view.
	 */
	public TextView getTitle() 
	{
		// Uses child 0 of the title bar; the title must stay first among its children or the cast
		// fails.
		if( null == title )
			title = (TextView)getTitleBar().getChildAt(0);
		return title;
	}
	
	/**
	 * Get the web View.
	 */
	public WebView getWebView()
	{
		// A null lookup is not cached, so the search repeats until the webview is found.
		if( null == webview )
			webview = (WebView)mRow.findViewById(R.id.webview);
		return webview;
	}
}
