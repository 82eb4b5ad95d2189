/*
 * Builds a project teaser from JSON, using options for a fallback link prefix and a template
 * override, and meta for the image host. Both pOptions and pMeta must be non-null, since they are
 * read without a check. The link prefix comes from the entry's own link_prefix when present,
 * otherwise from the options. link_to_image is optional. Any other missing key returns null.
 * compareTo orders by an index that the caller assigns.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATProjectVO implements Comparable<ATProjectVO>
{
	private static Controller controller = Controller.getInstance();

	public int		                        id;
	public int                              index;
	public String	                        name;
	public String	                        profile;
	public String	                        link;
	public String	                        template;
	public String	                        image;
	public String	                        linkToImage;
	/**
	 * Defaults to "", so completeURL gives just the image path when meta has an empty host.
	 */
	public String	                        image_host = "";
	/**
	 * The factory always sets this to false.
	 */
	public Boolean  	                     useCache;	
	
	public ATProjectVO()
	{
		super();
	}

	static public ATProjectVO valueObjectFromJSON( JSONObject pJson, JSONObject pOptions, JSONObject pMeta )
	{
		String _template="";
		String _link_prefix="";
		try
		{
			
			_template 	  = pOptions.getString( "template" );
			_link_prefix = pOptions.getString( "link_prefix" );
		}
		catch ( JSONException _e )
		{
			_e.printStackTrace();
			controller.debug( ATAppSettings.TAG_ERROR, "malformed options for ATProjectVO" );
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
			controller.debug( ATAppSettings.TAG_ERROR, "malformed meta for ATProjectVO" );
			return null;
		}

		ATProjectVO _ret = new ATProjectVO();
		try
		{
			// Newlines become "<br>", as in the other teaser types.
			_ret.name     	= pJson.getString( "name" ).replace( "\n", "<br>" );
			_ret.profile    = pJson.getString( "profile" );
			
			// The entry's own prefix wins: "p/" with link "7" gives "p/7". Without link_prefix,
			// the options prefix is used instead. If "link" itself is missing, the fallback throws
			// too and the outer catch returns null.
			try
			{
				_ret.link   	= pJson.getString( "link_prefix" ) + pJson.getString( "link" );
			}
			catch(JSONException _e)
			{
				_e.printStackTrace();
				_ret.link   	= _link_prefix + pJson.getString( "link" );
			}
			
			_ret.template   = pJson.getString( "template" );

			_ret.image      = pJson.getString( "image" );
			
			// link_to_image is optional; when it is absent, linkToImage stays null and parsing
			// continues.
			try
			{
				_ret.linkToImage = pJson.getString( "link_to_image" );
			}
			catch(JSONException _e)
			{
				_e.printStackTrace();
			}
			
			_ret.id      	= pJson.getInt( "id" );
			_ret.useCache  	= false;

			// A non-empty options template replaces the entry's template.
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
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATProjectVO" );
			_e.printStackTrace();
			_ret = null;
		}

		return _ret;
	}

	@Override
	public int compareTo( ATProjectVO another )
	{
		// index is not read from JSON; the caller must assign it before sorting.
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
