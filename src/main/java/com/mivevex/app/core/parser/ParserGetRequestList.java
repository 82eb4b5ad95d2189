/*
 * Parses a request list response into sorted ATCatalogueListVO objects, built from the numbered
 * keys of "list" with no options, and keeps the page title.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.vo.ATCatalogueListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

public class ParserGetRequestList implements IATParser {
	
	public String title;
	public ArrayList<ATCatalogueListVO> dataProvider;

	@Override
	public void parse(String jsonResult) {
		try{
		JSONObject jsonObject =new JSONObject(jsonResult);
		
		Controller.getInstance().parseWordingList(jsonObject);
		
		JSONObject meta = jsonObject.getJSONObject("meta");
		Controller.getInstance().parseMeta(meta);
		
		JSONObject subList = jsonObject.getJSONObject("list");
		Iterator<String> iter = subList.keys();
		ArrayList<ATCatalogueListVO> temp=new ArrayList<ATCatalogueListVO>();
		while (iter.hasNext()) {
			String id = iter.next();
			JSONObject article = subList.getJSONObject(id);
			if(!id.equals("_attributes")){
				// Null is passed for the options, so "_attributes" is neither required nor read
				// here, though its value must still be an object.
				ATCatalogueListVO vo = ATCatalogueListVO.valueObjectFromJSON(article, null);
				if(vo!=null){
					vo.index=Integer.parseInt(id);
					temp.add(vo);
				}
			}
		}
		Collections.sort(temp);
		this.dataProvider=temp;
		
		// The title is read last, so any failure above leaves it unset. The catch takes every
		// Exception, including a NumberFormatException from a non-numeric key.
		this.title = meta.getString("page_title");
		}catch (Exception e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

}
