/*
 * Parses an offline list response. Wording and "meta" go to the Controller, and each numbered
 * entry of "list" becomes an ATOfflineListVO built with the "_attributes" options. The sorted list
 * goes to dataProvider, with the page title in title. A JSONException is printed, and fields not
 * yet assigned keep their earlier values.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.vo.ATOfflineListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetOfflineList implements IATParser{

	public String title;
	public ArrayList<ATOfflineListVO> dataProvider;
	
	@Override
	public void parse(String jsonResult) {
		try{
		JSONObject jsonObject =new JSONObject(jsonResult);
		
		Controller.getInstance().parseWordingList(jsonObject);
		
		JSONObject list = jsonObject.getJSONObject("list");
		
		JSONObject meta = jsonObject.getJSONObject("meta");
		
		Controller.getInstance().parseMeta(meta);
		this.title = meta.getString("page_title");
		
		Iterator<String> iter = list.keys();
		// "_attributes" must be present; it is passed to every entry and skipped as an entry
		// itself.
		JSONObject options = list.getJSONObject("_attributes");
		ArrayList<ATOfflineListVO> temp=new ArrayList<ATOfflineListVO>();
		
		while (iter.hasNext()) {
			String id = iter.next();
			
			JSONObject article = list.getJSONObject(id);
			if(!id.equals("_attributes")){
				ATOfflineListVO vo = ATOfflineListVO.valueObjectFromJSON(article, options);
				if(vo!=null){
					// The numeric key becomes the index, and entries for which valueObjectFromJSON
					// returns null are dropped.
					vo.index=Integer.parseInt(id);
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
