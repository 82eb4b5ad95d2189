/*
 * Parses a response's numbered "list" entries into a sorted list of ATCatalogueListVO rows built
 * without an options object, then sets the inherited title from meta's "page_title". Any Exception
 * during the parse is caught and ignored, while an OutOfMemoryError is printed.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.vo.ATCatalogueListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

public class ParserGetFavoriteToolList extends ParserGetRequestBase {
	public ArrayList<ATCatalogueListVO> dataProvider;
	
	public String urlLink;

	@Override
	public void parse(String jsonResult) {
		try {
			try {
				JSONObject jobj_main = new JSONObject(jsonResult);
				Controller.getInstance().parseWordingList(jobj_main);
				JSONObject meta = jobj_main.getJSONObject("meta");
				
				Controller.getInstance().parseMeta(meta);

				JSONObject list = jobj_main.getJSONObject("list");
				Iterator<String> iter = list.keys();
				
				ArrayList<ATCatalogueListVO> data = new ArrayList<ATCatalogueListVO>();
				
				while (iter.hasNext()) {
					String key = iter.next();
					
						JSONObject obj = list.getJSONObject(key);
						if (!key.equals("_attributes")) {
							// Passes null where the other list parsers pass the "_attributes"
							// object.
							ATCatalogueListVO lvo = ATCatalogueListVO.valueObjectFromJSON(obj, null);
							if (lvo != null) {
								lvo.index = Integer.parseInt(key);
								data.add(lvo);
							}
						}
				} 
				Collections.sort(data);
				this.dataProvider = data;
				
		        // Read after dataProvider is set, so a missing "page_title" leaves the new rows
		        // with the old title.
		        this.title = meta.getString("page_title");
			}
	      	catch (Exception e) {}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
}
