/*
 * Parses a toolbar entry from JSON into the inherited catalogue list fields plus an image. Any
 * missing key logs the JSON and returns null.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATToolbarVO extends ATCatalogueListVO{

	private static Controller controller = Controller.getInstance();
	
	public String image;
	
	public ATToolbarVO(){
	}

	public static ATToolbarVO valueObjectFromJSON(JSONObject jsonAttributes){
		ATToolbarVO vo = new ATToolbarVO();
		
		try {
			vo.index = jsonAttributes.getInt("index");
			vo.name = jsonAttributes.getString("name");
			vo.link = jsonAttributes.getString("link");
			vo.template = jsonAttributes.getString("template");
			vo.image = jsonAttributes.getString("image");
			// Checked only after every key has been read, so a "null" template becomes
			// "getCatalogue" only when parsing succeeds.
			if (vo.template.equals("null")){
				vo.template = "getCatalogue";
			}
			
		} catch (JSONException e) {
			controller.debug(ATAppSettings.TAG_ERROR,
					"malformed ATCatalogueListVO "+jsonAttributes.toString());
			e.printStackTrace();
			return null;
		}
			return vo;
	}

}
