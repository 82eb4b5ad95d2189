/*
 * Turns a JSON object into a tab bar entry and fills in defaults when the template or link is the
 * string "null". Scanner and reader tabs are dropped when no back camera exists. Both a parse
 * failure and a missing camera return null, and entries sort ascending by index.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ATCameraDetector;
import com.mivevex.app.core.statics.Template;

import org.json.JSONException;
import org.json.JSONObject;

public class ATTabbarVO implements Comparable<ATTabbarVO>{

	private static Controller controller = Controller.getInstance();
	
	public String name;
	public String template;
	public int index;
	public String link;
	public String image;
	public Boolean hasNext;
	
	public ATTabbarVO(){
	}

	public static ATTabbarVO valueObjectFromJSON(JSONObject jsonAttributes){
		ATTabbarVO vo = new ATTabbarVO();
		
		try {
			vo.name = jsonAttributes.getString("name");
			vo.link = jsonAttributes.getString("link");
			vo.template = jsonAttributes.getString("template");

			// The literal string "null" means no template was given, so the tab falls back to the
			// catalog template. A "null" link likewise becomes empty.
			if (vo.template.equals("null")){
				vo.template = Template.GET_CATALOG;
			}
			if (vo.link.equals("null")){
				vo.link = "";
			}

			// This runs before index and image are read, so a negative back camera id returns null
			// even for otherwise valid JSON.
			if (vo.template.equals(Template.GET_SCANNER) || vo.template.equals(Template.GET_READER)){
				// check if cameras are available
				int backCameraIndex = ATCameraDetector.getBackCameraId();
				if (backCameraIndex < 0) // no camera found
					return null;
			}

			
			vo.index = jsonAttributes.getInt("index");
			vo.image = jsonAttributes.getString("image");
			
		} catch (JSONException e) {
			controller.debug(ATAppSettings.TAG_ERROR,
					"malformed ATTabbarVO");
			e.printStackTrace();
			return null;
		}
			return vo;
	}

    public int compareTo(ATTabbarVO toCompare) {
    	if (this.index<toCompare.index)
    		return -1;
    	else if (this.index>toCompare.index)
    		return 1;
    	return 0;
    }

	
}
