/*
 * Builds a filter entry from an item object plus shared list options, and orders filters by name
 * with German collation. Options are read first, so a missing template or link_prefix returns null
 * before the item is looked at.
 */
package com.mivevex.app.model.voFilter;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import java.text.Collator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ATFilterVO implements Comparable<ATFilterVO> {

	private static Controller controller = Controller.getInstance();
	
	public int id;
	public String name;
	public String link_prefix;
	public String link;
	public String template;
	public Collator collator;
	
	public ATFilterVO(){
	}

	public static ATFilterVO valueObjectFromJSON(JSONObject json, JSONObject options){
		ATFilterVO vo = new ATFilterVO();
		
        // options
        try {
			vo.template = options.getString("template");
			vo.link_prefix = options.getString("link_prefix");
		} catch (JSONException e1) {
			e1.printStackTrace();
			controller.debug(ATAppSettings.TAG_ERROR,
					"malformed options for ATFilterVO");
			return null;
        }
		
		try {
			vo.id = json.getInt("id");
			vo.name = json.getString("name");
			vo.link = json.getString("link");
			// Replaces the template read from options, so the item's own template wins. The
			// options template must still exist for parsing to reach this line.
			vo.template = json.getString("template");

		} catch (JSONException e) {
			controller.debug(ATAppSettings.TAG_ERROR,
					"malformed ATFilterVO");
			e.printStackTrace();
			return null;
		}
			return vo;
	}

    public int compareTo(ATFilterVO another) {
    	collator = Collator.getInstance(Locale.GERMAN);
    	// SECONDARY strength treats case differences as equal while accents still count. For
    	// example, "apfel" and "Apfel" compare as 0, but "Äpfel" differs from both.
    	collator.setStrength(Collator.SECONDARY);
        int result = collator.compare(name, another.name);
        return result;
    }

}
