/*
 * Fetches a JSON resource with a GET on its own thread, parses it with a parser chosen from the
 * template name, and reports to a Handler through a Bundle. On success RESULT holds the MD5 hash
 * of the link, under which the filled parser is stored in the Model. Replies are cached with their
 * ETag: If-None-Match is sent, and a 304 reply, or no connection at all, reads the cached text
 * instead. stopThread clears the handler so results are dropped.
 */
package com.mivevex.app.core.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mivevex.app.component.HTTPHelper;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.parser.IATParser;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.model.Model;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Vsr Request
 * 
 *
 */
public class ATVSRRequest extends Thread implements IATVSRRequest {
	
	/**
	 * Bundle keys for the result message; on success RESULT is the link hash, not the data, and
	 * the receiver looks the parser up by it.
	 */
	public static String RESULT = "requestResult";
	public static String TEMPLATE = "requestTemplate";
	public static String ERROR = "requestError";
	
	private static Model model = Model.getInstance();
	private static Controller controller = Controller.getInstance();
	
	private IATParser _parser = null;
	protected JSONObject _json;
	
	public String _link;
	/**
	 * MD5 of the link, computed in the constructor and used as the key for the parsed result in
	 * the Model's parser cache.
	 */
	private String hash = "";
	private Context context;
	private Handler _handler;
	private String _template;
	
	public ATVSRRequest(Context context, String template, String link, Handler handler) {
		super("requestThread");
		
		this.context = context;
		this._link = link;
		this._template = template;
		this._handler = handler;
		
		this.hash = Controller.getInstance().MD5(this._link);
		
		// parser class is resolved by name from the template
		String classname = "com.mivevex.app.core.parser.Parser";
		// The template's first letter is upper-cased and appended, so "getSearch" resolves to
		// ParserGetSearch; the template must be non-empty, and the class needs a public
		// no-argument constructor and must implement IATParser.
		classname += this._template.substring(0,1).toUpperCase() + this._template.substring(1, template.length());
		Class<?> c = null;
		try {
			c = Class.forName(classname);
			try {
				this._parser = (IATParser) c.newInstance();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		// A failed lookup or instantiation only leaves _parser null; run then reports "Parser not
		// found" instead of fetching.
		if (_parser == null) {
			Log.v(ATAppSettings.TAG_ERROR, "Class not found: "+ classname);
		}
		
		this.setPriority(2);
	}
	
	public void stopThread () {
		this._handler = null;
	}

	/**
	 * @param msg
	 */
	public void postResult(Message msg) {
		if (this._handler!=null) {
			this._handler.sendMessage(msg);
		}
	}
	
	/**
	 * Create Http Get object for a request
	 * @param url
	 * @return
	 */
	public static HttpGet getATVSRRequest(String url) {
		// Besides the app's identifying headers, the current device options and the ETag stored
		// for this URL are sent, the latter as If-None-Match so the server can answer 304 when
		// nothing changed.
		HttpGet request = new HttpGet(url);
		
		request.addHeader("x-key", ATAppSettings.MIVEVEX_SETTING_INTERFACE_KEY_REAL);
		request.addHeader("Accept-Language", model.getPreferedLanguage());
		request.addHeader("Accept", ATAppSettings.MIVEVEX_SETTING_INTERFACE_FORMAT);
		request.addHeader("Content-Type", ATAppSettings.MIVEVEX_SETTING_INTERFACE_FORMAT);
		
		request.addHeader("x-device", model.userDefaults.getString(ATAppSettings.DEVICE_ID, "not set yet"));
		request.addHeader("x-dealer", ATAppSettings.MIVEVEX_SETTING_DEALER_ID);
		request.addHeader("x-os", ATAppSettings.MIVEVEX_OS_ID);				
		request.addHeader("x-version", ATAppSettings.MIVEVEX_RELEASE_VERSION);
		request.addHeader("x-device-options", controller.getDeviceOptions());
		request.addHeader("Accept-Encoding", "gzip");
				
		request.addHeader("If-None-Match", Controller.getInstance().retrieveETagFromCache(url));
						
		String msg = "\n\n** ATVSRRequest SEND HEADERS ** " + url + "\n";
			
		for (Header h : request.getAllHeaders()) {
			// keep the interface key out of the log
			String headerValue = h.getName().equals("x-key") ? "***" : h.getValue();
			msg = msg + "\n" + h.getName() + " : " + headerValue;
		}		
		msg = msg + "\n--------------------------------------------------------------------------------------------------";
		controller.debug(ATAppSettings.TAG_REQUEST_HEADER + "_detail", msg);
		
		return request;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 
	 */
	public void run() {
		
      Message msg = new Message();
      Bundle b = new Bundle();
      
      // Without a parser nothing is requested; in every message TEMPLATE carries the link, not the
      // template name.
      if (this._parser == null) {
      	b.putString(ATVSRRequest.ERROR, "Parser not found");
      	b.putString(ATVSRRequest.RESULT, null);
			b.putString(ATVSRRequest.TEMPLATE, this._link);
			msg.setData(b);
			postResult(msg);
      } else {
      	String returnValue = ATAppSettings.PARSE_SUCCESS;
			controller.convertURLToCachePath(this._link);
			
			// Offline, the cached reply for the link is parsed when one exists, so the last data
			// can still be shown; otherwise NO_CONNECTION with a null result.
			if (!controller.hasNetConnection(controller.applicationContext)) {
	    	  Boolean requestExistsInCache = controller.requestExistsInCache(this._link);
	    	  if (requestExistsInCache) {
	    		  String content = controller.retrieveRequestFromCache(this._link);	    		   
	    		  this._parser.parse(content);
	    		  
	    		  // The offline and 304 paths store the parser with parserCache.put, while a fresh
	    		  // reply goes through model.cacheParser.
	    		  model.parserCache.put(this.hash, _parser);
	    		  b.putString(ATVSRRequest.ERROR, returnValue);
	    		  b.putString(ATVSRRequest.RESULT, this.hash);
	    		  b.putString(ATVSRRequest.TEMPLATE, this._link);
	    		  msg.setData(b);
	    		  postResult(msg);
	    	  } else {
	    		  b.putString(ATVSRRequest.ERROR, ATAppSettings.NO_CONNECTION);
	    		  b.putString(ATVSRRequest.RESULT, null);
	    		  b.putString(ATVSRRequest.TEMPLATE, this._link);
	    		  msg.setData(b);
	    		  postResult(msg);
	    	  }
			} else {
				ATHTTPClient client = new ATHTTPClient(this.context);								
				Controller.getInstance().debug(ATAppSettings.TAG_LOG, "ATVSRRequest => " + this._link);
								
					HttpGet request = ATVSRRequest.getATVSRRequest(this._link);
					HttpResponse response = null;
								
					try {
						response = client.execute(request);
						
					} catch (ClientProtocolException e) {
						returnValue = ATAppSettings.PARSE_ERROR;
					} catch (Exception e) {
						returnValue = ATAppSettings.PARSE_ERROR;
					}

					// statusCode stays 0 when execute failed, so that case falls through to the
					// fresh-reply branch, not the cache branch.
					int statusCode = 0;
					if (response != null) {
						statusCode = response.getStatusLine().getStatusCode();
					}
					if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
						//Read from cache
						Controller.getInstance().debug(ATAppSettings.TAG_ETAG, "readFromCache");
						// A 304 with no cached copy is reported as NO_CONNECTION, since there is
						// no content to show.
						Boolean requestExists = controller.requestExistsInCache(this._link);
	    				if (requestExists) {
	    					String content = controller.retrieveRequestFromCache(this._link);	    		    		   
	    					_parser.parse(content);
	  								   			 
	    					model.parserCache.put(this.hash, _parser);
	    		    		b.putString(ATVSRRequest.ERROR, returnValue);
	    		    		b.putString(ATVSRRequest.RESULT, this.hash);
	    		    		b.putString(ATVSRRequest.TEMPLATE, this._link);
	    		    		msg.setData(b);
	    		    		postResult(msg);
	    				} else {
	    					b.putString(ATVSRRequest.ERROR, ATAppSettings.NO_CONNECTION);
	    		    		b.putString(ATVSRRequest.RESULT, null);
	    		    		b.putString(ATVSRRequest.TEMPLATE, this._link);
	    		    		msg.setData(b);
	    		    		postResult(msg);
	    				}
					} else {
						//Store in cache
						String jsonString = null;
						String eTag = null;
						if (response != null) {
							Header[] headers = response.getAllHeaders();
							String responseLog = "\n\n** ATVSRRequest RESPONSE HEADERS ** " + this._link + "\n";	
							for (Header h : response.getAllHeaders()) {
								responseLog = responseLog + "\n" + h.getName() + " : " + h.getValue();
								// The header name is matched case-sensitively; the value found is
								// stored with the reply further down.
								if (h.getName().equals("ETag")) {
									eTag = h.getValue();
								}
							}		
							responseLog = responseLog + "\n--------------------------------------------------------------------------------------------------";
							controller.debug(ATAppSettings.TAG_REQUEST_HEADER + "_detail", responseLog);
							
							// Every response's headers are also passed to the Controller's
							// device-options handling.
							Controller.getInstance().handleDeviceOptions(headers);
						}
						
						jsonString = HTTPHelper.decompressGZip(response);
						try {
							_json = new JSONObject(jsonString);
							controller.parseWordingList(_json);
						} catch (Exception e) {
							returnValue = ATAppSettings.PARSE_ERROR;
						}
						
						if (this._handler!=null) {
							try {
								// ERROR starts as PARSE_SUCCESS, not returnValue, so a failed JSON
								// check above is reported only if the parser or the caching
								// throws, in which case ERROR takes returnValue and RESULT is
								// null.
								b.putString(ATVSRRequest.ERROR, ATAppSettings.PARSE_SUCCESS);
								
								this._parser.parse(jsonString);
								b.putString(ATVSRRequest.RESULT, this.hash);
																														
								model.cacheParser(this.hash, _parser);
								model.cacheRequest(this._link, jsonString);
								b.putString(ATVSRRequest.TEMPLATE, this._link);																
							} catch (Exception e) {
								b.putString(ATVSRRequest.ERROR, returnValue);
								b.putString(ATVSRRequest.RESULT, null);
								b.putString(ATVSRRequest.TEMPLATE, this._link);
							}
							
							msg.setData(b);
							postResult(msg);
							
							// The reply and its ETag are stored for later 304 and offline use only
							// when transport and JSON checks both passed and a handler was still
							// attached.
							if (returnValue.equals(ATAppSettings.PARSE_ERROR) == false) {
								controller.storeRequestInCache(jsonString, this._link, eTag);
							}
						}
					}
			}
		}
	}
}
