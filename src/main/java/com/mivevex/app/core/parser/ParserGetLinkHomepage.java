/*
 * Passes the wordings and meta to the Controller, then sets urlLink to the "link" string of entry
 * "0" in "list". If any part is missing, the JSONException is printed and urlLink is left
 * unchanged.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetLinkHomepage implements IATParser {
	
	public String urlLink;

	@Override
	public void parse(String jsonResult) {
		try {
			JSONObject jobj_main = new JSONObject(jsonResult);
			Controller.getInstance().parseWordingList(jobj_main);

			// META information
			JSONObject meta = jobj_main.getJSONObject("meta");
			Controller.getInstance().parseMeta(meta);
				
			this.urlLink = jobj_main.getJSONObject("list").getJSONObject("0").getString("link");
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}
}
