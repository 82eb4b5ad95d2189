/*
 * Parses a video list reply into sorted list items, keeping the page title from meta and handing
 * wording and meta to the shared Controller. The list's "_attributes" object is passed to every
 * item factory call, so a reply without it, or without a page title, leaves dataProvider
 * unchanged.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.video.ATVideoListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video list parser
 * 
 *
 */
public class ParserGetVideoList implements IATParser {
	/**
	 * Data provider
	 */
	public ArrayList<ATVideoListItem> dataProvider;
	/**
	 * Current link
	 */
	public String link = "";
	/**
	 * Title of the page
	 */
	public String title;

	public void parse(String jsonResult) {
		try {
			JSONObject json = new JSONObject(jsonResult);
			Controller.getInstance().parseWordingList(json);
			JSONObject list = json.getJSONObject("list");
			JSONObject meta = json.getJSONObject("meta");
			Controller.getInstance().parseMeta(meta);	
			this.title = meta.getString("page_title");
			Iterator<String> it = list.keys();
			JSONObject options = list.getJSONObject("_attributes");
			ArrayList<ATVideoListItem> data = new ArrayList<ATVideoListItem>();
			while (it.hasNext()) {
				String key = it.next();
				JSONObject obj = list.getJSONObject(key);			
				if (!key.equals("_attributes")) {
					ATVideoListItem vo = ATVideoListItem.valueObjectFromJSON(obj, options);
					if (vo != null) { 
						// Each key other than "_attributes" must be a decimal integer, as it is
						// parsed into the item's index used for ordering.
						vo.index = Integer.parseInt(key);
						data.add(vo);
					}
				}
			}
			Collections.sort(data);					
			this.dataProvider = data;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (java.lang.OutOfMemoryError ex) {
			ex.printStackTrace();
		}
	}
}
