/*
 * Parses a profile response whose "list" is a JSON array. Each section becomes an ATProfileVO
 * indexed by its array position. The sorted result goes to dataProvider, with the page title in
 * title. Errors are logged through the Controller under the error tag.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.model.vo.ATProfileVO;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetProfile implements IATParser {

	public String title;
	public ArrayList<ATProfileVO> dataProvider;
	/**
	 * Being static, the Controller instance is fetched once when the class loads and is shared by
	 * all instances.
	 */
	private static Controller controller = Controller.getInstance();

    @Override
	public void parse(String jsonResult) {
		try{
		JSONObject jsonObject =new JSONObject(jsonResult);
		
		Controller.getInstance().parseWordingList(jsonObject);
		
		JSONObject meta = jsonObject.getJSONObject("meta");
		
		Controller.getInstance().parseMeta(meta);
		JSONArray jListItems = jsonObject.getJSONArray("list");
		
		this.title = meta.getString("page_title");
		ArrayList<ATProfileVO> temp=new ArrayList<ATProfileVO>();
		
		for (int i = 0; i < jListItems.length(); i++) {
			
			ATProfileVO vo = null;
			// Each section has its own try, so a malformed section is logged and skipped while the
			// rest still load; the indexes keep the array positions, leaving a gap where a section
			// was skipped.
			try {
				JSONObject section = jListItems.getJSONObject(i);
				vo = ATProfileVO.valueObjectFromJSON(section, meta);
			}catch(JSONException err){
				controller.debug(ATAppSettings.TAG_ERROR, "malformed Profile JSON");				
			}
			if(vo!=null){
				vo.index=i;
				temp.add(vo);
			}
		}
		
		Collections.sort(temp);
		this.dataProvider=temp;
		}catch (JSONException e) {
			e.printStackTrace();
			controller.debug(ATAppSettings.TAG_ERROR, "malformed Profile JSON");
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

}
