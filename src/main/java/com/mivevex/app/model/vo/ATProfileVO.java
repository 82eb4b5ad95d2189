/*
 * Builds a profile from JSON and parses each field on its own. A missing id gives -1, and a
 * missing image, text or sub_title gives "", with each failure logged. So the profile is always
 * returned unless meta lacks image_host. Afterwards the literal text "null" is cleared from the
 * three strings. compareTo orders by an index that the caller assigns.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATProfileVO implements Comparable<ATProfileVO>
{
	private static Controller controller = Controller.getInstance();

	public int		id;
	public String	text;
	public String   sub_title;
	public String 	image;
	public String   image_host;
	public int      index;
	
	public ATProfileVO()
	{
		super();
	}
	static public ATProfileVO valueObjectFromJSON( JSONObject pJson, JSONObject pMeta )
	{
		String image_host = null;
		try
		{
			image_host = pMeta.getString( "image_host" );
		}
		catch ( JSONException _e )
		{
			_e.printStackTrace();
			controller.debug( ATAppSettings.TAG_ERROR, "malformed meta for ATProfileVO" );
			return null;
		}

		ATProfileVO _ret = new ATProfileVO();
		try
		{
			// A missing id is only logged, and -1 marks it.
			_ret.id         = pJson.getInt( "id" );
		}
		catch(JSONException _e)
		{
			_ret.id = -1;
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATProfileVO (id)" );
		}
		
		
		try
		{
			_ret.image  = pJson.getString( "image" );
		}
		catch(JSONException _e)
		{
			_ret.image = "";
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATProfileVO (image)" );
		}
		
		try
		{
			_ret.text       = pJson.getString( "text" );
		}
		catch(JSONException _e)
		{
			_ret.text = "";
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATProfileVO (text)" );
		}
		
		try
		{
			_ret.sub_title  = pJson.getString( "sub_title" );
		}
		catch(JSONException _e)
		{
			_ret.sub_title = "";
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATProfileVO (sub_title) ");
		}
		
		// An empty host leaves image_host null.
		if ( image_host != null && image_host.length() > 0 )
		{
			_ret.image_host = image_host;
		}
		
		// Every string field is non-null by this point, because each one was either read or set to
		// "" above, so these equals calls cannot meet null.
		if( _ret.image.equals( "null" ) )
		{
			_ret.image = "";
		}
		
		if( _ret.text.equals( "null" ) )
		{
			_ret.text = "";
		}
		
		if( _ret.sub_title.equals( "null" ) )
		{
			_ret.sub_title = "";
		}

		return _ret;
	}

	@Override
	public int compareTo( ATProfileVO another )
	{
		// index is not set by the factory.
		if ( index < another.index )
		{
			return -1;
		}
		else if ( index > another.index )
		{
			return 1;
		}

		return 0;
	}

}
