/*
 * Holds the popup item parsed from the "popup_item" object of a JSON response. If that key is
 * missing or not an object, the factory returns null. deviceOptions is not filled by this factory.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.model.popup.ATPopUpItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ATMetaVO
{
	public ATPopUpItem popupItem;
	
	public ArrayList< String > deviceOptions;
	
	public static ATMetaVO valueObjectFromJson( JSONObject pJson )
	{
		ATMetaVO _ret = new ATMetaVO();
		try
		{
			_ret.popupItem = ATPopUpItem.valueObjectFromJson( pJson.getJSONObject( "popup_item" ) );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
			_ret = null;
		}

		return _ret;
	}
}
