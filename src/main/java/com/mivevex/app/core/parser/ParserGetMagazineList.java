/*
 * Converts a response's "list" object into sorted ATMagazineListItem rows. Every key except
 * "_attributes" is built with that "_attributes" object, indexed by its key, and kept when not
 * null. The wordings and meta go to the Controller first, and meta's "page_title" becomes title.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.magazine.ATMagazineListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetMagazineList implements IATParser {
	
	public ArrayList<ATMagazineListItem> dataProvider;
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
						
			ArrayList<ATMagazineListItem> data = new ArrayList<ATMagazineListItem>();
			
			// Articles
			while (iter.hasNext()) {
			    String key = iter.next();
			    
			    	JSONObject obj = list.getJSONObject(key);
			    	
			    	if (!key.equals("_attributes")) {
			    	
				    	ATMagazineListItem lvo = ATMagazineListItem.valueObjectFromJSON(obj, options);
				    	
				    	if (lvo != null) {
				    		// A key that is not a decimal integer throws NumberFormatException,
				    		// which the catches below do not handle.
				    		lvo.index = Integer.parseInt(key);
				    		data.add(lvo);
					    }
			    	
			    	}
			}

		
			// Sort list
			Collections.sort(data);
		
			// Set only after the sort, so callers never see a partly built list.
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
