/*
 * Parses a news feed detail response into sorted ATNewsFeedListItem objects and a page title. The
 * parsed JSON is kept in json for further reading. Items come from the numbered keys of "list",
 * each built with the "_attributes" options and "meta". On any JSONException json is reset to
 * null, which marks the failed parse.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.newsfeed.ATNewsFeedListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetNewsFeedDetail implements IATParser{

	public String title;
	public ArrayList<ATNewsFeedListItem> dataProvider;
	public JSONObject json;
	
	@Override
	public void parse(String jsonResult) {
		try{
		// json is assigned before anything else is read, so a later JSONException leaves it null
		// only because the catch clears it.
		this.json =new JSONObject(jsonResult);
		
		Controller.getInstance().parseWordingList(json);
		
		JSONObject jListItems = json.getJSONObject("list");
		
		JSONObject meta = json.getJSONObject("meta");
		
		Controller.getInstance().parseMeta(meta);
		this.title = meta.getString("page_title");
		
		Iterator<String> iter = jListItems.keys();
		JSONObject options = jListItems.getJSONObject("_attributes");
		ArrayList<ATNewsFeedListItem> temp=new ArrayList<ATNewsFeedListItem>();
		
		while (iter.hasNext()) {
			String id = iter.next();
			
			JSONObject article = jListItems.getJSONObject(id);
			if(!id.equals("_attributes")){
				ATNewsFeedListItem vo = ATNewsFeedListItem.valueObjectFromJSON(article, options, meta);
				if(vo!=null){
					// Keys other than "_attributes" must be integers; each becomes the item's
					// index before sorting, and null results are dropped.
					vo.index=Integer.parseInt(id);
					temp.add(vo);
				}
			}
		}
		Collections.sort(temp);
		this.dataProvider=temp;
		}catch (JSONException e) {
			this.json = null;
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

}
