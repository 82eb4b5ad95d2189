/*
 * Builds a sorted option list from a response whose "list" object holds one JSON object per key.
 * Meta and the whole response go to the Controller first. Each list entry then becomes an
 * ATOptionVO through valueObjectFromJSON. A translated "Please select" row with index and id -1 is
 * added before the sort.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.vo.ATOptionVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetBranch implements IATParser,IATOptionParser {
	
    public ArrayList<ATOptionVO> dataProvider;

	@Override
	public void parse(String jsonResult) {

		try {

			JSONObject jobj_main = new JSONObject(jsonResult);
			
			JSONObject meta = jobj_main.getJSONObject("meta");
			
			Controller.getInstance().parseMeta(meta);
			Controller.getInstance().parseWordingList(jobj_main);

			JSONObject list = jobj_main.getJSONObject("list");
			
			Iterator<String> iter = list.keys();

			
			ArrayList<ATOptionVO> data = new ArrayList<ATOptionVO>();
			
			while (iter.hasNext()) {
			    String key = iter.next();
			    
			    // "_attributes" is never turned into an option, and entries for which
			    // valueObjectFromJSON returns null are dropped.
			    if (!key.equals("_attributes")) {
			    
			    	JSONObject obj = list.getJSONObject(key);
			    	
			    	ATOptionVO lvo = ATOptionVO.valueObjectFromJSON(obj, key);
			    	
			    	if (lvo != null)
			    		data.add(lvo);
			    	
			    }
			}

			// Add 'please select'
			ATOptionVO pleaseSelect = new ATOptionVO();
			pleaseSelect.index = -1;
			pleaseSelect.id = -1; // No id for please select
			pleaseSelect.name = Translate.__("Please select");
			// Inserted at position 0, but the sort below decides where it ends up, according to
			// ATOptionVO's ordering.
			data.add(0,pleaseSelect); 
			
			// Sort list
			Collections.sort(data);
			
			// Assigned only once the list is complete, so a JSON error keeps the previous value,
			// which is null before any successful parse.
			dataProvider = data;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public List<?> getDataProvider() {
		return dataProvider;
	}
}
