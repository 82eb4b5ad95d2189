/*
 * Parses a response's "list" object of numbered entries into sorted ATQrListItem rows. Each row is
 * built with the list's "_attributes" object and given its key as index. The wordings and meta go
 * to the Controller first, and meta's "page_title" becomes title.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.qritem.ATQrListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetFamilyByQrCodeUrl implements IATParser {
	
	public ArrayList<ATQrListItem> dataProvider;
	public String title;
	public String link = "";

	@Override
	public void parse(String jsonResult) {

		try {

			JSONObject jobj_main = new JSONObject(jsonResult);
			Controller.getInstance().parseWordingList(jobj_main);
			JSONObject list = jobj_main.getJSONObject("list");
			
			// META information
			JSONObject meta = jobj_main.getJSONObject("meta");
			Controller.getInstance().parseMeta(meta);

			title = meta.getString("page_title");
			
			Iterator<String> iter = list.keys();

			// Options
			JSONObject options = list.getJSONObject("_attributes");
						
			ArrayList<ATQrListItem> data = new ArrayList<ATQrListItem>();
			
			while (iter.hasNext()) {
			    String key = iter.next();
			    
			    	JSONObject obj = list.getJSONObject(key);
			    	
			    	if (!key.equals("_attributes")) {
			    	
				    	ATQrListItem lvo = ATQrListItem.valueObjectFromJSON(obj, options);
				    	
				    	if (lvo != null) {
				    		// A key that is not a decimal integer throws NumberFormatException,
				    		// which neither catch below handles.
				    		lvo.index = Integer.parseInt(key);
				    		data.add(lvo);				    		
				    	}
			    	
			    	}
			}

			
			// Sort list
			Collections.sort(data);
		
			// Assigned only after sorting. The iteration order of list.keys() therefore has no
			// effect on the final order.
			this.dataProvider = data;
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

}
