/*
 * Describes a product shown within a project. It is parsed from JSON using only meta for the image
 * host: no options are taken, so the link is stored exactly as read and the template is never
 * overridden. The name has newlines turned into "<br>". Any missing key returns null. compareTo
 * compares this entry's index with an ATProductVO's index.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATProjectProductVO
{
	private static Controller controller = Controller.getInstance();
	
	public int		                        id;
	/**
	 * Not set by the factory; the caller assigns it.
	 */
	public int                              index;
	public String	                        name;
	public String	                        link;
	public String	                        template;
	public String	                        image;
	public String	                        image_host;
		
	public ATProjectProductVO()
	{
		super();
	}
	
	static public ATProjectProductVO valueObjectFromJSON( JSONObject pJson, JSONObject pMeta )
	{
		String image_host = null;
		try
		{
			image_host = pMeta.getString( "image_host" );
		}
		catch ( JSONException _e )
		{
			_e.printStackTrace();
			controller.debug( ATAppSettings.TAG_ERROR, "malformed meta for ATProjectProductVO" );
			return null;
		}

		ATProjectProductVO _ret = new ATProjectProductVO();
		try
		{
			_ret.name     	= pJson.getString( "name" ).replace( "\n", "<br>" );
			// The link is taken verbatim, with no prefix added.
			_ret.link   	= pJson.getString( "link" );
			_ret.template   = pJson.getString( "template" );
			_ret.image      = pJson.getString( "image" );
			_ret.id      	= pJson.getInt( "id" );
			
			// An empty host leaves image_host null, so completeURL would start with "null".
			if ( image_host != null && image_host.length() > 0 )
			{
				_ret.image_host = image_host;
			}
		}
		catch ( JSONException _e )
		{
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATProjectProductVO" );
			_e.printStackTrace();
			_ret = null;
		}

		return _ret;
	}
	
	/**
	 * Orders by index against an ATProductVO: a lower index gives -1, a higher one 1, and an equal
	 * one 0.
	 */
	public int compareTo( ATProductVO another )
	{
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
