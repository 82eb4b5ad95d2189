/*
 * Parses a catalogue response into two lists, catalogue rows and tab bar items, and sorts each.
 * After the wordings and meta go to the Controller, each numbered entry of "list" becomes an
 * ATCatalogueListVO built with the list's "_attributes" object. Each row takes its key as index
 * and joins a list that already holds a row named "header". dataProvider is assigned before the
 * tab bar is read, so a JSON error there leaves the new rows beside the previous tabbar.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.vo.ATCatalogueListVO;
import com.mivevex.app.model.vo.ATTabbarVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetCatalog implements IATParser,Serializable {
	private static final long serialVersionUID = 1L;
	
	public ArrayList<ATCatalogueListVO> dataProvider;
	public ArrayList<ATTabbarVO> tabbar;
	
	private void addFakes() {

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
			
			Iterator<String> iter = list.keys();
			
			// Options
			JSONObject options = list.getJSONObject("_attributes");
			
			ArrayList<ATCatalogueListVO> data = new ArrayList<ATCatalogueListVO>();
			
			// Add default header item
			ATCatalogueListVO header = new ATCatalogueListVO();
			header.name = "header";
			data.add(header);
			
			while (iter.hasNext()) {
			    String key = iter.next();
			    
			    	// Every value in "list", including "_attributes", must be a JSON object, or
			    	// the parse stops here.
			    	JSONObject obj = list.getJSONObject(key);
			    	
			    	if (!key.equals("_attributes")) {
			    	
				    	ATCatalogueListVO lvo = ATCatalogueListVO.valueObjectFromJSON(obj, options);
				    	
				    	if (lvo != null) {
				    		// Keys must be decimal integers. A key such as "a" makes
				    		// Integer.parseInt throw NumberFormatException, which neither catch
				    		// below handles.
				    		lvo.index = Integer.parseInt(key);
				    		data.add(lvo);
				    	}
			    	
			    	}
			}

			
			// Sort list
			Collections.sort(data);
			
			dataProvider = data;
			
			// Add fakes
			addFakes();

			// Tabbar items
			JSONObject tabbar = meta.getJSONObject("toolbar_list");
			
	        Iterator<String> iterTabbar = tabbar.keys();

	        ArrayList<ATTabbarVO> dataTabbar = new ArrayList<ATTabbarVO>();
	        		
	        
	        while (iterTabbar.hasNext()) {
	            String key = iterTabbar.next();
	            
	            if (!key.equals("_attributes")) {
			    
			    	JSONObject obj = tabbar.getJSONObject(key);

			    	ATTabbarVO lvo = ATTabbarVO.valueObjectFromJSON(obj);
			    	
			    	if (lvo != null)
			    	dataTabbar.add(lvo);
	            }
	   			    	
	        }
	        
	        Collections.sort(dataTabbar);
	        
	        this.tabbar = dataTabbar;
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}
}
