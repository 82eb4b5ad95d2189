/*
 * A DefaultHttpClient from Apache HttpClient that also holds the Android Context it was created
 * with.
 */
package com.mivevex.app.core.request;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

public class ATHTTPClient extends DefaultHttpClient {
	
	/**
	 * Context
	 */
	final Context context;
	
	/**
	 * Constructor
	 * @param context
	 */
	public ATHTTPClient(Context context) {
		super();
		this.context = context;		
	}
}
