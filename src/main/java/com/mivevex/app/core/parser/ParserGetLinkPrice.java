/*
 * Built on ParserGetRequestBase. It reads the "link" of the list entry keyed "0" into urlLink
 * after handing the wordings and meta to the Controller. A JSON error is printed, and urlLink
 * keeps its previous value, null before any success.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetLinkPrice extends ParserGetRequestBase {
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
