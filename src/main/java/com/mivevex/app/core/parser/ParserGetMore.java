/*
 * Parses a catalogue list response. Wording and "meta" go to the Controller, and each numbered
 * entry of "list" becomes an ATCatalogueListVO built with the "_attributes" options. The sorted
 * result is kept in dataProvider, with the page title in title. A JSONException is printed and
 * leaves unassigned fields as they were.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.vo.ATCatalogueListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetMore implements IATParser {

	public String title;
	public ArrayList<ATCatalogueListVO> dataProvider;
	
	@Override
	public void parse(String jsonResult) {
		try{
		JSONObject jsonObject =new JSONObject(jsonResult);
		
		Controller.getInstance().parseWordingList(jsonObject);
		
		JSONObject jListItems = jsonObject.getJSONObject("list");
		
		JSONObject meta = jsonObject.getJSONObject("meta");
		
		Controller.getInstance().parseMeta(meta);
		this.title = meta.getString("page_title");
		
		Iterator<String> iter = jListItems.keys();
		JSONObject options = jListItems.getJSONObject("_attributes");
		ArrayList<ATCatalogueListVO> temp=new ArrayList<ATCatalogueListVO>();
		
		while (iter.hasNext()) {
			String id = iter.next();
			
			JSONObject article = jListItems.getJSONObject(id);
			if(!id.equals("_attributes")){
				ATCatalogueListVO vo = ATCatalogueListVO.valueObjectFromJSON(article, options);
				if(vo!=null){
					// The entry's key, parsed as an integer, becomes its index, so every key other
					// than "_attributes" must be numeric.
					vo.index=Integer.parseInt(id);
					temp.add(vo);
				}
			}
		}
		// JSONObject does not keep key order, so the list is ordered here by the value objects'
		// own compareTo.
		Collections.sort(temp);
		this.dataProvider=temp;
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

}
