/*
 * Builds a sorted list of product value objects from a search reply, after passing its wording and
 * meta sections to the shared Controller. The list's "_attributes" object is read before the loop
 * and given, with the meta object, to every product built, so a reply without it ends the parse in
 * the JSONException handler.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.vo.ATProductVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search list parser helper
 * 
 *
 */
public class ParserGetSearch implements IATParser {
	/**
	 * Data provider object
	 */
	public ArrayList<ATProductVO> dataProvider;

	public void parse(String jsonResult) {
		try {
			JSONObject json = new JSONObject(jsonResult);		
			Controller.getInstance().parseWordingList(json);
			JSONObject list = json.getJSONObject("list");
			JSONObject meta = json.getJSONObject("meta");
			Controller.getInstance().parseMeta(meta);
			Iterator<String> it = list.keys();
			JSONObject options = list.getJSONObject("_attributes");
			ArrayList<ATProductVO> data = new ArrayList<ATProductVO>();
			while (it.hasNext()) {
				String key = it.next();
				JSONObject obj = list.getJSONObject(key);			
				if (!key.equals("_attributes")) {
					ATProductVO vo = ATProductVO.valueObjectFromJSON(obj, options, meta);
					if (vo != null) { 
						vo.index = Integer.parseInt(key);
						data.add(vo);
					}
				}
			}
			// Sorting uses the value objects' own ordering; dataProvider is assigned only after
			// this, so a JSON error leaves any earlier list in place.
			Collections.sort(data);
			this.dataProvider = data;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (java.lang.OutOfMemoryError ex) {
			ex.printStackTrace();
		}
	}
}
