/*
 * Sends form data as a URL-encoded POST on its own thread and reports the outcome to a Handler as
 * a Message. The caller builds it with the form fields and starts it; run builds the request
 * through getATVSRFormRequest, adds the fields, posts, checks the reply as JSON and caches the raw
 * reply under the link. stopThread clears the handler so a later result is dropped instead of
 * delivered.
 */
package com.mivevex.app.core.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivevex.app.component.HTTPHelper;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.model.Model;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for forms
 * 
 *
 */
public class ATVSRFormRequest  extends Thread implements IATVSRRequest {
	
	/**
	 * Keys of the Bundle sent to the Handler: ERROR holds a status value, RESULT the raw reply
	 * text or null, TEMPLATE the request link.
	 */
	public static String RESULT = "requestResult";
	public static String TEMPLATE = "requestTemplate";
	public static String ERROR = "requestError";
	
	private static Model model = Model.getInstance();
	private static Controller controller = Controller.getInstance();
	
	protected Context context;
	protected JSONObject _json;
	public String link;
	private Handler _handler;
	private JSONObject formdata;
	
	/**
	 * Clearing the handler is how a cancel works: the thread keeps running, but postResult then
	 * discards its message.
	 */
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
	 * @param context
	 * @param link
	 * @param handler
	 * @param formdata
	 */
	public ATVSRFormRequest(Context context, String link, Handler handler, JSONObject formdata) {
		super("requestThread");
		this.context = context;
		this.link = link;
		this._handler = handler;
		this.formdata = formdata;
		// Priority 2 on Java's 1 to 10 scale, below the normal priority of 5.
		this.setPriority(2);
	}
	
	/**
	 * @param url
	 * @return
	 */
	public static HttpPost getATVSRFormRequest(String url) {
		// The preferred language and stored device ID come from the Model, with "not set yet" sent
		// before a device ID has been stored.
		HttpPost request = new HttpPost(url);
		
		request.addHeader("x-key", ATAppSettings.MIVEVEX_SETTING_REQUEST_KEY);
		request.addHeader("Accept-Language", model.getPreferedLanguage());
		request.addHeader("Accept", ATAppSettings.MIVEVEX_SETTING_INTERFACE_FORMAT);
		
		request.addHeader("x-device", model.userDefaults.getString(ATAppSettings.DEVICE_ID, "not set yet"));
		request.addHeader("x-dealer", ATAppSettings.MIVEVEX_SETTING_DEALER_ID);
		request.addHeader("x-os", ATAppSettings.MIVEVEX_OS_ID);
		request.addHeader("x-version", ATAppSettings.MIVEVEX_RELEASE_VERSION);
		request.addHeader("Accept-Encoding", "gzip");
		
		String msg = "\n\n** ATVSRFormRequest ** " + url + "\n";
		controller.debug(ATAppSettings.TAG_REQUEST + "_req", msg);
		for (Header h : request.getAllHeaders()) {
			// keep the request key out of the log
			String headerValue = h.getName().equals("x-key") ? "***" : h.getValue();
			msg = msg + "\n" + h.getName() + " : " + headerValue;
		}
		msg = msg + "--------------------------------------------------------------------------------------------------";
		controller.debug(ATAppSettings.TAG_REQUEST_DETAIL + "_detail", msg);
		return request;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 
	 */
	public void run() {
		
      Message msg = new Message();
      Bundle b = new Bundle();
      
      String returnValue = ATAppSettings.PARSE_SUCCESS;
      
      org.apache.http.client.HttpClient client = new DefaultHttpClient();
      
      HttpPost request = ATVSRFormRequest.getATVSRFormRequest(this.link);
      

		List<NameValuePair> pp = new ArrayList<NameValuePair>();
		// Two fixed fields go first: mobile=2 and the id held in Model.lastProductId.
		pp.add(new BasicNameValuePair("mobile","2"));
		pp.add(new BasicNameValuePair("id", Model.lastProductId));

		String key = "";
		String value = "";
		Iterator<String> it = formdata.keys();
	    while(it.hasNext()) {
	    	key = it.next();

	    	try {
				value = formdata.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Fields whose value is empty are left out of the body, so the server sees them as
			// absent rather than blank.
			if (value!=null && !value.equals("")) {
		    	pp.add(new BasicNameValuePair(key, value));
			}
	    }
		
		try {
			request.setEntity(new UrlEncodedFormEntity(pp));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
      
		// With no connection the request is never sent; the handler gets NO_CONNECTION with a null
		// result.
		if (!controller.hasNetConnection(controller.applicationContext)) {
			b.putString(ATVSRFormRequest.ERROR, ATAppSettings.NO_CONNECTION);
			b.putString(ATVSRFormRequest.RESULT, null);
			b.putString(ATVSRFormRequest.TEMPLATE, this.link);
			msg.setData(b);
			postResult(msg);
		} else {
			HttpResponse response = null;
	      
			try {
				response = client.execute(request);
			} catch (ClientProtocolException e) {
				// Transport failures are only recorded in returnValue and do not stop the steps
				// below.
				returnValue = ATAppSettings.PARSE_ERROR;
			} catch (Exception e) {
				returnValue = ATAppSettings.PARSE_ERROR;
			}
			
			String jsonString = HTTPHelper.decompressGZip(response);
			try {
				// The reply is kept in _json and its wording section handed to the Controller; a
				// parse failure sets PARSE_ERROR but the raw text is still delivered below.
				_json = new JSONObject(jsonString);			
				controller.parseWordingList(_json);
			} catch (Exception e) {
				returnValue = ATAppSettings.PARSE_ERROR;
			}
			
			if (this._handler != null) {
		      try {
		    	  // The reply is cached under the link even when returnValue reports an error, and
		    	  // the message carries the raw text, not a parsed object; if caching throws,
		    	  // RESULT is null instead.
		    	  b.putString(ATVSRFormRequest.ERROR, returnValue);
		    	  b.putString(ATVSRFormRequest.RESULT, jsonString);
		    	  model.cacheRequest(this.link, jsonString);
		    	  b.putString(ATVSRFormRequest.TEMPLATE, this.link);
		      } catch (Exception e) {
		    	  b.putString(ATVSRFormRequest.ERROR, returnValue);
		    	  b.putString(ATVSRFormRequest.RESULT, null);
		    	  b.putString(ATVSRFormRequest.TEMPLATE, this.link);
		      }
		      msg.setData(b);
		      postResult(msg);
			}
		}
	}
}
