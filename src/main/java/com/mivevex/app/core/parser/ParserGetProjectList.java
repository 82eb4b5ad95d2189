/*
 * Parses a project list response. Wording and "meta" go to the Controller, and each numbered entry
 * of "list" becomes an ATProjectVO built with the "_attributes" options and meta. The sorted
 * result goes to dataProvider, with the page title in title. A JSONException is printed, and
 * unassigned fields keep their earlier values.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.vo.ATProjectVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetProjectList implements IATParser {
	public String title;
	public ArrayList<ATProjectVO> dataProvider;
	
	@Override
	public void parse(String jsonResult) {
		try{
		JSONObject jsonObject =new JSONObject(jsonResult);
		
		Controller.getInstance().parseWordingList(jsonObject);
		
		JSONObject jSubList = jsonObject.getJSONObject("list");
		
		JSONObject meta = jsonObject.getJSONObject("meta");
		
		Controller.getInstance().parseMeta(meta);
		this.title = meta.getString("page_title");
		
		Iterator<String> iter = jSubList.keys();
		JSONObject options = jSubList.getJSONObject("_attributes");
		
		JSONObject currentJSONObject;
		ArrayList<ATProjectVO> temp=new ArrayList<ATProjectVO>();
		while (iter.hasNext()) {
			String subItemID = iter.next();
			// The value is fetched as an object before the key check, so "_attributes" too must be
			// an object.
			currentJSONObject = jSubList.getJSONObject(subItemID);
			if(!subItemID.equals("_attributes")){
			ATProjectVO vo = ATProjectVO.valueObjectFromJSON(currentJSONObject, options, meta);
				if(vo!=null){
					// The key parsed as an integer becomes the index used before sorting; null
					// results are dropped.
					vo.index=Integer.parseInt(subItemID);
					temp.add(vo);
				}
			}
		}
		Collections.sort(temp);
		this.dataProvider=temp;
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

}
