/*
 * Parses one family response. The "item" object becomes an ATFamilyVO, its gallery is exposed as
 * dataProvider, and the numbered entries of "product_list" become its sorted product_list. It also
 * sets title from meta, records the family id in Model.lastProductId, and replaces the shared
 * Model's toolbar with sorted items from meta's "tabbar_list". It builds project from entry "0" of
 * "project_list". The top-level "item", "product_list", "project_list" and "meta" must all be
 * present, along with meta's "tabbar_list" and "page_title" and product_list's "_attributes", or a
 * JSONException stops the parse.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATFamilyProductVO;
import com.mivevex.app.model.vo.ATFamilyVO;
import com.mivevex.app.model.vo.ATProductGalleryVO;
import com.mivevex.app.model.vo.ATProjectVO;
import com.mivevex.app.model.vo.ATToolbarVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetFamily implements IATParser {
	
	/**
	 * The Model instance is shared, so the toolbar written below is visible to every other user of
	 * it.
	 */
	private Model model = Model.getInstance();
	
	public String title;
	
	public ATFamilyVO family;
    public ArrayList<ATProductGalleryVO> dataProvider;
    public ArrayList<ATToolbarVO> toolbar;
    public ATProjectVO project;

	@Override
	public void parse(String jsonResult) {

		try {

			JSONObject jobj_main = new JSONObject(jsonResult);
			Controller.getInstance().parseWordingList(jobj_main);
			// SINGLE FAMILY INFORMATION
			JSONObject item = jobj_main.getJSONObject("item");
			// PRODUCT LIST
			JSONObject product_list = jobj_main.getJSONObject("product_list");
			// PROJECT LIST
			JSONObject project_list = jobj_main.getJSONObject("project_list");
			
			// META information
			JSONObject meta = jobj_main.getJSONObject("meta");
			Controller.getInstance().parseMeta(meta);

			// Product list options
			JSONObject options = product_list.getJSONObject("_attributes");

			JSONObject toolbar_list = meta.getJSONObject("tabbar_list");

			title = meta.getString("page_title");
				
			// Build family object
			ATFamilyVO family = ATFamilyVO.valueObjectFromJSON(item, product_list.getJSONObject("_attributes"), meta);
			
			// Set before the products are read, so a later JSON error leaves the new gallery
			// exposed while family keeps its previous value.
			dataProvider = family.gallery;
			
			// Product list
			Iterator<String> iter = product_list.keys();
			
			ArrayList<ATFamilyProductVO> data = new ArrayList<ATFamilyProductVO>();
			
			while (iter.hasNext()) {
			    String key = iter.next();
			    
			    	JSONObject obj = product_list.getJSONObject(key);
			    	
			    	if (!key.equals("_attributes")) {
			    	
				    	ATFamilyProductVO lvo = ATFamilyProductVO.valueObjectFromJSON(obj, options, meta);
				    	
				    	if (lvo != null) {
				    		// Product keys must be decimal integers; otherwise Integer.parseInt
				    		// throws NumberFormatException, which is not caught here.
				    		lvo.index = Integer.parseInt(key);
				    		data.add(lvo);
					    }
			    	}		    	
			    
			}

			
			// Sort list
			Collections.sort(data);
			
			family.product_list = data;
			
			// The local family is published only after its product list is attached.
			this.family = family;
			
			// Last products
			Model.lastProductId = "" + this.family.id;
			

	        Iterator<String> iterTbar = toolbar_list.keys();

	        ArrayList<ATToolbarVO> tbar = new ArrayList<ATToolbarVO>();
	        
	        while (iterTbar.hasNext()) {
	            String key = iterTbar.next();
	            
			    	JSONObject obj = toolbar_list.getJSONObject(key);

	            if (!key.equals("_attributes")) {

			    	ATToolbarVO lvo = ATToolbarVO.valueObjectFromJSON(obj);
			    	
			    	if (lvo != null)
			    		tbar.add(lvo);
					    
	            }
	   			    	
	        }
	        
	        Collections.sort(tbar);

	        // The sorted items are stored on the shared Model, not in this parser's toolbar field.
	        this.model.toolbar = tbar;
        
	        // PROJECT LIST
			try
			{
				JSONObject firstProject = project_list.getJSONObject("0");
				JSONObject projectOptions = project_list.getJSONObject("_attributes");
				this.project = ATProjectVO.valueObjectFromJSON(firstProject,projectOptions,meta);
			}
			catch (Exception e)
			{
				this.project = null;
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

}
