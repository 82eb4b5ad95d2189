/*
 * Builds a product teaser from JSON. The options supply a link prefix and an optional template
 * override, and meta supplies the image host. Both pOptions and pMeta must be non-null, since
 * getString is called on each without a check. The name has line breaks converted to HTML, and
 * is_new becomes a boolean. compareTo orders by an index that the caller assigns.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATProductVO implements Comparable<ATProductVO>
{
	private static Controller controller = Controller.getInstance();

	public int		                        id;
	public int                              index;
	public String	                        name;
	public String	                        link;
	public String	                        template;
	public String	                        image;
	/**
	 * Defaults to "", so completeURL yields just the image path when meta gives an empty host.
	 */
	public String	                        image_host = "";
	public Boolean                          is_new;
	/**
	 * The factory always sets this to false.
	 */
	public Boolean  	                     useCache;	
	
	public ATProductVO()
	{
		super();
	}

	static public ATProductVO valueObjectFromJSON( JSONObject pJson, JSONObject pOptions, JSONObject pMeta )
	{
		String _template="";
		String _link_prefix="";
		try
		{
			
			// Either key missing aborts with null.
			_template 	  = pOptions.getString( "template" );
			_link_prefix = pOptions.getString( "link_prefix" );
		}
		catch ( JSONException _e )
		{
			_e.printStackTrace();
			controller.debug( ATAppSettings.TAG_ERROR, "malformed options for ATProductVO" );
			return null;
		}

		String image_host = null;
		try
		{
			image_host = pMeta.getString( "image_host" );
		}
		catch ( JSONException _e )
		{
			_e.printStackTrace();
			controller.debug( ATAppSettings.TAG_ERROR, "malformed meta for ATProductVO" );
			return null;
		}

		ATProductVO _ret = new ATProductVO();
		try
		{
			// Newlines become HTML breaks; for example, "Chair\nOak" becomes "Chair<br>Oak".
			_ret.name     	= pJson.getString( "name" ).replace( "\n", "<br>" );
			// The options prefix is always prepended; for example, "p/" and "12" give "p/12".
			_ret.link   	= _link_prefix + pJson.getString( "link" );
			_ret.template   = pJson.getString( "template" );
			_ret.image      = pJson.getString( "image" );
			_ret.id      	= pJson.getInt( "id" );
			_ret.useCache  	= false;
			
			// True only when the value reads "1"; a JSON null or any other text gives false.
			if(!pJson.isNull ("is_new"))
			{
				_ret.is_new  = pJson.getString( "is_new" ).equals( "1" );	
			}
			else
			{
				_ret.is_new = false;
			}

			// A non-empty options template replaces the entry's own template.
			if ( _template != null && _template.length() > 0 )
			{
				_ret.template  = _template;
			}
			
			// An empty host keeps the "" default.
			if ( image_host != null && image_host.length() > 0 )
			{
				_ret.image_host = image_host;
			}
		}
		catch ( JSONException _e )
		{
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATProductVO" );
			_e.printStackTrace();
			_ret = null;
		}

		return _ret;
	}

	@Override
	public int compareTo( ATProductVO another )
	{
		// index is not read from JSON, so the caller must set it for sorting to mean anything.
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
	
	public String completeURL()
	{
		return image_host + image;
	}
}
