/*
 * Builds a sorted ATCatalogueListVO list from the numbered entries of a response's "list" object,
 * using that list's "_attributes" object for every entry. It also takes title from meta after the
 * wordings and meta have been handed to the Controller.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.vo.ATCatalogueListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetGroupList implements IATParser {
	
	public ArrayList<ATCatalogueListVO> dataProvider;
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
						
			ArrayList<ATCatalogueListVO> data = new ArrayList<ATCatalogueListVO>();
			
			while (iter.hasNext()) {
			    String key = iter.next();
			    
			    	JSONObject obj = list.getJSONObject(key);
			    	
			    	if (!key.equals("_attributes")) {
			    	
				    	ATCatalogueListVO lvo = ATCatalogueListVO.valueObjectFromJSON(obj, options);
				    	
				    	if (lvo != null) {
				    		// Keys must be decimal integers. Integer.parseInt throws
				    		// NumberFormatException otherwise, and neither catch below handles it.
				    		lvo.index = Integer.parseInt(key);
				    		data.add(lvo);
					    }
			    	
			    	}
			}

			
			// Sort list
			Collections.sort(data);
		
			// A failure before this line keeps the previous list, which is null before any
			// successful parse.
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
