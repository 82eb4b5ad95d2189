/*
 * Passes the response's "meta" object and the whole response to the Controller, then takes meta's
 * "page_title" as title. A JSONException or OutOfMemoryError is printed, and title keeps its
 * previous value.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetAbout implements IATParser {

	public String title;

	@Override
	public void parse(String jsonResult) {

		try {

			JSONObject jobj_main = new JSONObject(jsonResult);
			JSONObject meta = jobj_main.getJSONObject("meta");
			
			Controller.getInstance().parseMeta(meta);
			Controller.getInstance().parseWordingList(jobj_main);

			title = meta.getString("page_title");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}
}
