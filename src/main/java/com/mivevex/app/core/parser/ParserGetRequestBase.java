/*
 * Base parser for request pages: it passes wording and "meta" to the Controller and keeps only the
 * page title, which getTitle returns.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetRequestBase implements IATParser, IATRequestParser {

	public String title;
	
	@Override
	public void parse(String jsonResult) {
		try{
		JSONObject jsonObject =new JSONObject(jsonResult);
		
		Controller.getInstance().parseWordingList(jsonObject);
		
		JSONObject meta = jsonObject.getJSONObject("meta");
		Controller.getInstance().parseMeta(meta);
		this.title = meta.getString("page_title");
		
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getTitle() {
		// Null until a parse has read "page_title".
		return this.title;
	}

}
