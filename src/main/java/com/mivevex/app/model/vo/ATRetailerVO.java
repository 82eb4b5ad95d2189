/*
 * Builds a retailer record from a JSON object and orders retailers by their index field. A missing
 * or mistyped key stops parsing, logs the raw JSON through the shared controller and returns null,
 * so callers must check the result.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATRetailerVO implements Comparable<ATRetailerVO>{

	private static Controller controller = Controller.getInstance();
	
	public int id;
	public String name;
	public String address;
	public String homepage;
	public String link;
	public String template;
	
	/**
	 * Sort key for compareTo. valueObjectFromJSON never sets it, so it stays 0 until a caller
	 * assigns it.
	 */
	public int index;
	
	public ATRetailerVO(){
	}

	public static ATRetailerVO valueObjectFromJSON(JSONObject jsonAttributes){
		ATRetailerVO vo = new ATRetailerVO();
		
		try {
			vo.id = jsonAttributes.getInt("id");
			vo.name = jsonAttributes.getString("name");
			vo.address = jsonAttributes.getString("address");
			vo.homepage = jsonAttributes.getString("homepage");
			vo.link = jsonAttributes.getString("link");
			vo.template = jsonAttributes.getString("template");
			
			
		} catch (JSONException e) {
			controller.debug(ATAppSettings.TAG_ERROR,
					"malformed ATRetailerVO "+jsonAttributes.toString());
			e.printStackTrace();
			return null;
		}
			return vo;
	}
	
    /**
     * Orders ascending by index. For example, index 2 against 5 gives -1, and equal indices give
     * 0.
     */
    public int compareTo(ATRetailerVO toCompare) {
    	if (this.index<toCompare.index)
    		return -1;
    	else if (this.index>toCompare.index)
    		return 1;
    	return 0;
    }

}
