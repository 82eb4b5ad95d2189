/*
 * Turns a JSON reply into a sorted list of retailer value objects, after handing its wording and
 * meta sections to the shared Controller. The list and the page title are left in public fields
 * for the caller to read once parse returns.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.vo.ATRetailerVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retailer list parser helper
 * 
 *
 */
public class ParserGetRetailerList implements IATParser {
	/**
	 * Data provider
	 */
	public ArrayList<ATRetailerVO> dataProvider;
	public String title = "";

	public void parse(String jsonResult) {
		try {
			JSONObject json = new JSONObject(jsonResult);
			Controller.getInstance().parseWordingList(json);
			JSONObject list = json.getJSONObject("list");
			JSONObject meta = json.getJSONObject("meta");
			Controller.getInstance().parseMeta(meta);		
			this.title = meta.getString("page_title");
			Iterator<String> it = list.keys();
			ArrayList<ATRetailerVO> data = new ArrayList<ATRetailerVO>();
			while (it.hasNext()) {
				String key = it.next();
				JSONObject obj = list.getJSONObject(key);
				// The "_attributes" entry sits among the item entries and is skipped; every other
				// key must be a decimal integer, since it is parsed into the item's index.
				if (!key.equals("_attributes")) {
					ATRetailerVO vo = ATRetailerVO.valueObjectFromJSON(obj);
					if (vo != null) {
						vo.index = Integer.parseInt(key);
						data.add(vo);
					}
				}
			}
			Collections.sort(data);
			this.dataProvider = data;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (java.lang.OutOfMemoryError ex) {
			ex.printStackTrace();
		}
	}
}
