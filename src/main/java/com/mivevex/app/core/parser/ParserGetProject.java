/*
 * Parses a project detail response. "item" becomes project, the first entry of "product_list"
 * becomes product, and every entry of "project_list" becomes a gallery object in dataProvider.
 * Unlike the list parsers, no title is read, and the gallery keeps the array order without
 * sorting.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.vo.ATProjectDetailVO;
import com.mivevex.app.model.vo.ATProjectGalleryVO;
import com.mivevex.app.model.vo.ATProjectProductVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetProject implements IATParser {
	public ArrayList<ATProjectGalleryVO> dataProvider;
	public ATProjectDetailVO project;
	public ATProjectProductVO product;
	@Override
	public void parse(String jsonResult) {
		try{
		JSONObject jsonObject =new JSONObject(jsonResult);
		Controller.getInstance().parseWordingList(jsonObject);
		
		JSONObject meta = jsonObject.getJSONObject("meta");
		
		Controller.getInstance().parseMeta(meta);
		
		// project is assigned before the arrays are read, so a missing "product_list" or
		// "project_list" leaves project set but dataProvider unchanged.
		this.project = ATProjectDetailVO.valueObjectFromJSON(jsonObject.getJSONObject("item"));
		
		JSONArray jSONProductList = jsonObject.getJSONArray("product_list");
		// Only the first product is used; with an empty "product_list" the project has none.
		if (jSONProductList.length() > 0)
			this.product = ATProjectProductVO.valueObjectFromJSON(jSONProductList.getJSONObject(0), meta);
		
		ArrayList<ATProjectGalleryVO> temp=new ArrayList<ATProjectGalleryVO>();
		
		JSONArray jSONProjectList = jsonObject.getJSONArray("project_list");
		for(int i=0;i<jSONProjectList.length();i++){
			// Null results are skipped, so dataProvider can be shorter than "project_list".
			ATProjectGalleryVO vo = ATProjectGalleryVO.valueObjectFromJSON(jSONProjectList.getJSONObject(i), meta);
			if(vo != null) {
				temp.add(vo);	
			}
		}
		this.dataProvider=temp;
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

}
