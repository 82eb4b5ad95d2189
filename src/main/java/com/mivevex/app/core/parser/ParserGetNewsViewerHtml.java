/*
 * Parses a news response into sorted ATNewsFeedListItem objects, the page title and the parsed
 * JSON. The raw text stays in htmlContent only when it is not valid JSON. After any JSONException
 * json is null.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.newsfeed.ATNewsFeedListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetNewsViewerHtml implements IATParser {

	public String title;
	public ArrayList<ATNewsFeedListItem> dataProvider;
	public String htmlContent;
	public JSONObject json;
	
	@Override
	public void parse(String jsonResult) {
		// The raw input is stored first. If the JSONObject constructor throws, htmlContent still
		// holds that input and json is null. A successful parse clears htmlContent on the next
		// step, so a failure after that point leaves both null.
		this.htmlContent=jsonResult;
		try{
		this.json =new JSONObject(htmlContent);
		htmlContent = null;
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
				// Keys other than "_attributes" must be integers, parsed into the index; entries
				// whose value object is null are skipped.
				ATNewsFeedListItem vo = ATNewsFeedListItem.valueObjectFromJSON(article, options, meta);
				if(vo!=null){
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
