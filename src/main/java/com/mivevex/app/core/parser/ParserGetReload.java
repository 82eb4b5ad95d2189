/*
 * Reads the skin reload answer. From the entry under key "0" of "list" it takes "link" into
 * skinURL and the integer "timestamp" into timestamp, then logs both at verbose level. Wording and
 * meta go to the Controller first.
 */
package com.mivevex.app.core.parser;

import android.util.Log;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetReload implements IATParser {

	public String skinURL;
	public int timestamp;
	
	@Override
	public void parse(String jsonResult) {
		try{
		JSONObject jsonObject =new JSONObject(jsonResult);
		
		Controller.getInstance().parseWordingList(jsonObject);
		
		JSONObject jSubList = jsonObject.getJSONObject("list");
		
		JSONObject meta = jsonObject.getJSONObject("meta");
		
		Controller.getInstance().parseMeta(meta);
		
		// Only the entry with key "0" is read, and any other entries are ignored.
		JSONObject jListItems = jSubList.getJSONObject("0");
	
		this.skinURL = jListItems.getString("link");
		this.timestamp = jListItems.getInt("timestamp");
		
		Log.v(ATAppSettings.TAG_SKIN,"Skin-URL: " + this.skinURL);
		Log.v(ATAppSettings.TAG_SKIN,"Timestamp: " + this.timestamp);
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

}
