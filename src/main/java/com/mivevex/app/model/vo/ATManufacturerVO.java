/*
 * Builds a manufacturer entry from JSON. The options' link prefix is put in front of its link, a
 * non-empty options template replaces its own template, and the meta image host is stored for
 * completeURL. compareTo orders by abc_id and then by index, so a sorted list groups entries by
 * abc_id, with index breaking ties.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATManufacturerVO implements Comparable<ATManufacturerVO>
{
	private static Controller controller = Controller.getInstance();

	public int		            id;
	public int		            abc_id;
	public String	            name;
	public String	            link;
	public String	            link_prefix;
	public String	            template;
	public String	            logo;
	public String	            image_host;
	/**
	 * Starts false, and the factory never changes it.
	 */
	public Boolean  			useCache = false;
	/**
	 * Not read from JSON; the caller must assign it before sorting.
	 */
	public int                  index;

	public String completeURL()
	{
		return image_host + logo;
	}
	
	public ATManufacturerVO()
	{
		super();
	}

	static public ATManufacturerVO valueObjectFromJSON( JSONObject pJson, JSONObject pOptions, JSONObject pMeta )
	{
		// These "" defaults mean null options leave the link unprefixed and keep the template read
		// from the entry.
		String _template=""; String _link_prefix="";
		
		if ( null != pOptions )
		{
			try
			{
				
				_template 	  = pOptions.getString( "template" );
				_link_prefix = pOptions.getString( "link_prefix" );
			}
			catch ( JSONException _e )
			{
				_e.printStackTrace();
				controller.debug( ATAppSettings.TAG_ERROR, "malformed options for ATManufacturerVO" );
				return null;
			}
		}

		ATManufacturerVO _ret = new ATManufacturerVO();

		String image_host = null;
		try
		{
			// A missing image host aborts with null.
			image_host 		= pMeta.getString( "image_host" );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
			controller.debug( ATAppSettings.TAG_ERROR, "malformed meta for ATManufacturerVO" );
			return null;
		}
	
		try
		{
			_ret.id     = pJson.getInt( "id" );
			_ret.abc_id = pJson.getInt( "abc_id" );
			_ret.name   = pJson.getString( "name" );
			// For example, prefix "brand/" and link "42" give "brand/42".
			_ret.link   = _link_prefix + pJson.getString( "link" );
			_ret.template   = pJson.getString( "template" );
			_ret.logo       = pJson.getString( "logo" );
			
			// Only a non-empty template from the options overrides the entry's own.
			if ( _template != null && _template.length() > 0 )
			{
				_ret.template  = _template;
			}
			
			_ret.image_host = image_host;
		}
		catch ( JSONException _e )
		{
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATManufacturerVO " + pJson.toString() );
			_e.printStackTrace();
			_ret = null;
		}

		return _ret;
	}

	@Override
	public int compareTo( ATManufacturerVO another )
	{
		// abc_id 2 with index 5 sorts before abc_id 3 with index 0. Equal abc_id and index return
		// 0.
		if ( abc_id < another.abc_id )
		{
			return -1;
		}
		else if ( abc_id > another.abc_id )
		{
			return 1;
		}
		else
		{
			if( index < another.index )
			{
				return -1;
			}
			else if( index > another.index )
			{
				return 1;
			}
		}
		
		return 0;
	}
}
