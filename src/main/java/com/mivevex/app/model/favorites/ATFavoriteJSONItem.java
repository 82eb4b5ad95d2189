/*
 * A favourite as it is written to and read from JSON, using the same five keys in both directions.
 */
package com.mivevex.app.model.favorites;

import org.json.JSONException;
import org.json.JSONObject;

public class ATFavoriteJSONItem {
	public String	name		=	"";
	public String	image		=	"";
	public String	link		=	"";
	public String	linkPrefix	=	"";
	public String	template	=	"";
	public boolean	selected	=	false;

	/**
	 * optString gives an empty string for a missing key; selected is neither read nor written, so
	 * it starts false after every load.
	 */
	public static ATFavoriteJSONItem valueObjectFromJSON(JSONObject json) {
		ATFavoriteJSONItem item = new ATFavoriteJSONItem();
		item.name		= json.optString("name");
		item.image		= json.optString("image");
		item.link		= json.optString("link");
		item.linkPrefix	= json.optString("link_prefix");
		item.template	= json.optString("template");
		return item;
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put("name", name).put("image", image).put("link", link)
				.put("link_prefix", linkPrefix).put("template", template);
	}
}
