/*
 * Assembles a titled filter list from one JSON object. Its "_attributes" entry holds the title and
 * the options shared by every other entry. Each remaining key is parsed into a filter, and the
 * list is sorted by name.
 */
package com.mivevex.app.model.voFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ATListFilterVO {

	public String title = "";
	public ArrayList<ATFilterVO> items;
	
	public ATListFilterVO(){
	}

	public static ATListFilterVO valueObjectFromJSON(JSONObject jsonlistitems){

		ATListFilterVO vo = new ATListFilterVO();
		@SuppressWarnings("rawtypes")
		Iterator it;
		vo.items = new ArrayList<ATFilterVO>();
		JSONObject options;
		
		try {
				it = jsonlistitems.keys();
				options = jsonlistitems.getJSONObject("_attributes");
				vo.title = options.getString("title");
				while(it.hasNext()) 
				{ 
					String key = (String) it.next();
					if (!key.equals("_attributes")){

							JSONObject item = jsonlistitems.getJSONObject(key);
							ATFilterVO filter = ATFilterVO.valueObjectFromJSON(item, options);
							// malformed filters are skipped so sorting never meets null
							if (filter != null)
								vo.items.add(filter);

					}
				}
			    // Sorting after all entries are added orders them by name, whatever order the JSON
			    // keys came in.
			    Collections.sort(vo.items);
		} catch (JSONException e) {
				e.printStackTrace();
				return null;
		}
			return vo;
	}

}
