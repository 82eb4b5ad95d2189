/*
 * Builds an offline list entry from JSON. name and template are required; link, timestamp and size
 * are optional. The template can be replaced in two steps: a literal "null" first becomes
 * "getCatalogue", then a non-empty options template overrides whatever is left. compareTo orders
 * entries by index alone.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATOfflineListVO implements Comparable<ATOfflineListVO>
{
	private static Controller controller = Controller.getInstance();

	public String   name;
	public String	link;
	public String	template;
	public double	size;
	public int	    timestamp;
	/**
	 * Not read from JSON; the caller sets it before sorting.
	 */
	public int      index;
	
	public ATOfflineListVO()
	{
		super();
	}

	@Override
	public int compareTo( ATOfflineListVO another )
	{
		if(index < another.index)
		{
			return -1;
		}
		else if(index > another.index)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	static public ATOfflineListVO valueObjectFromJSON( JSONObject pJson, JSONObject pOptions)
	{
		// With null options these stay "", so the link is unprefixed and the entry's template is
		// kept.
		String _template=""; String _link_prefix="";
		
		if ( null != pOptions )
		{
			try
			{
				
				_template 	  	= pOptions.getString( "template" );
				_link_prefix 	= pOptions.getString( "link_prefix" );
			}
			catch ( JSONException _e )
			{
				_e.printStackTrace();
				controller.debug( ATAppSettings.TAG_ERROR, "malformed options for ATOfflineListVO" );
				return null;
			}
		}

		ATOfflineListVO _ret = new ATOfflineListVO();

	
		try
		{
			_ret.name 		= pJson.getString( "name" );
			// Without a "link" key, link stays null rather than becoming just the prefix.
			if( pJson.has( "link" ) )
			{
				_ret.link   		= _link_prefix + pJson.getString( "link" );
			}
			_ret.template   = pJson.getString( "template" );
			// timestamp and size stay 0 when their keys are absent.
			if( pJson.has( "timestamp" ) )
			{
				_ret.timestamp  = pJson.getInt( "timestamp" );
			}
			if( pJson.has( "size" ) )
			{
				_ret.size       = pJson.getDouble( "size" );
			}
			// For example, template "null" with an options template "list" ends as "list"; with no
			// options template it ends as "getCatalogue".
			if ( _ret.template.equals( "null" ) )
			{
				_ret.template = "getCatalogue";
			}
			if ( _template != null && _template.length() > 0 )
			{
				_ret.template  = _template;
			}
		}
		catch ( JSONException _e )
		{
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATOfflineListVO " + pJson.toString() );
			_e.printStackTrace();
			_ret = null;
		}

		return _ret;
	}
}
