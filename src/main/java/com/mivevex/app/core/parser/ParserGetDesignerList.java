/*
 * Parses a designer list response into a sorted list that has an alphabet section row before each
 * run of designers sharing an abc_id. It sets title from meta. It also resets the shared Model's
 * designerFilters and fills it from the first "filters" element when that filter has more than one
 * item. Entries are built from the list's "_attributes" and meta. The result replaces dataProvider
 * only if the whole parse succeeds.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATDesignerVO;
import com.mivevex.app.model.voFilter.ATListFilterVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetDesignerList implements IATParser {
	
	private Model model = Model.getInstance();
	
	public ArrayList<ATDesignerVO> dataProvider;
	public String title;

	public ParserGetDesignerList()
	{
		// Starts empty, so callers see an empty list rather than null before the first parse.
		dataProvider =  new ArrayList<ATDesignerVO>();
	}
	
	@Override
	public void parse(String jsonResult) {

		try {

			JSONObject jobj_main = new JSONObject(jsonResult);
			Controller.getInstance().parseWordingList(jobj_main);
			JSONObject list = jobj_main.getJSONObject("list");
			
			// META information
			JSONObject meta = jobj_main.getJSONObject("meta");
			Controller.getInstance().parseMeta(meta);

			title = meta.getString("page_title");
			
			// Replaced on every parse, so filters from an earlier response never remain, even when
			// "filters" is absent or null.
			model.designerFilters = new ArrayList<ATListFilterVO>();
			
			// DESIGNER FILTERS
			if (!jobj_main.isNull("filters")) {
				JSONArray filters = jobj_main.getJSONArray("filters");
				if (filters.length()>0) {
					ATListFilterVO filter = ATListFilterVO.valueObjectFromJSON(filters.getJSONObject(0));
					// A filter with a single item is not added, leaving designerFilters empty.
					if (filter.items.size()>1)
						model.designerFilters.add(filter);
				}
			}
			
			
			Iterator<String> iter = list.keys();

			// Options
			JSONObject options = list.getJSONObject("_attributes");
				
			ArrayList<ATDesignerVO> data = new ArrayList<ATDesignerVO>();
			
			while (iter.hasNext()) {
			    String key = iter.next();
			    
			    	JSONObject obj = list.getJSONObject(key);
			    	
			    	if (!key.equals("_attributes")) {
			    	
				    	ATDesignerVO lvo = ATDesignerVO.valueObjectFromJSON(obj, options, meta);
				    	
				    	if (lvo != null) {
				    		lvo.index = Integer.parseInt(key);
				    		data.add(lvo);
				    	}
			    	
			    	}
			}

			
			// Sort list
			Collections.sort(data);
			
			// Add abc section items
			JSONObject abc_list = jobj_main.getJSONObject("abc_list");
						
			// If the sorted abc_ids read 1, 1, 2, the output is: a section from abc_list "0", two
			// designers, a section from abc_list "1", then one designer. Section names follow the
			// order of appearance, not the abc_id value. A leading run with abc_id 0 gets no
			// section because last_abc_id starts at 0.
			int last_abc_id = 0;
			int m = 0;
			
			ArrayList<ATDesignerVO> newArr = new ArrayList<ATDesignerVO>();
			
			for (ATDesignerVO obj : data) {
				// Insert an abc section item whenever the abc id changes
				if (obj.abc_id != last_abc_id) {
					
					ATDesignerVO abcIDVO = new ATDesignerVO();
					// Sharing the first designer's index keeps the section row tied to its group.
					abcIDVO.index = obj.index; // Same index as first item
					abcIDVO.id = -1; // No designer id
					abcIDVO.name = abc_list.getJSONObject(""+m).getString("name");
					abcIDVO.template = Template.ABC_ID;
					abcIDVO.link = "";
					
					newArr.add(abcIDVO);
					
					last_abc_id = obj.abc_id;
					m++;
					
				}
				
				newArr.add(obj);
				
			}
			
			this.dataProvider = newArr;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

}
