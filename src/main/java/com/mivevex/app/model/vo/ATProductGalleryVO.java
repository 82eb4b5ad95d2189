/*
 * Holds one image of a product gallery, parsed from JSON together with the image host from meta.
 * completeURL joins the host and the image path. compareTo orders by index. The factory does not
 * set index; ATFamilyVO assigns it from the gallery key and then sorts.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATProductGalleryVO implements Comparable<ATProductGalleryVO>
{
	transient static private Controller controller = Controller.getInstance();
	
	public int 		id;
	public int 		index;
	public String 	text;
	public String 	photographer;
	public String 	image;
	public String   image_host;
	
	public ATProductGalleryVO()
	{
		super();
	}
	
	public String completeURL()
	{
		return image_host + image;
	}
	
	@Override
	public int compareTo( ATProductGalleryVO another )
	{
	    if( index < another.index )
	    {
	    	return -1;
	    }
	    else if( index > another.index )
	    {
	    	return 1;
	    }
	    else
	    {
	    	return 0;
	    }
	}
	
	static public ATProductGalleryVO valueObjectFromJSON( JSONObject pJson , JSONObject pMeta )
	{
		String _image_host = null;
		try
		{
			// A missing image host aborts with null before any field is read.
			_image_host = pMeta.getString( "image_host" );
		}
		catch ( JSONException _e )
		{
			_e.printStackTrace();
			controller.debug( ATAppSettings.TAG_ERROR, "malformed meta for ATGalleryVO" );						
			return null;
		}
		
		ATProductGalleryVO _ret = new ATProductGalleryVO();
		_ret.image_host = _image_host;
		
		try
		{
			_ret.id           = pJson.getInt( "id" );
			_ret.image        = pJson.getString( "image" );		
			// All four keys are required; any missing one makes the catch below return null.
			_ret.text         = pJson.getString( "text" );
			_ret.photographer = pJson.getString( "photographer" );
		
			// The literal text "null" becomes "" so that captions and credits show blank.
			if( _ret.text.equals( "null" ) )
			{
				_ret.text = "";
			}
			
			if( _ret.photographer.equals( "null" ) )
			{
				_ret.photographer = "";
			}
		}
		catch ( JSONException _e )
		{	
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATGalleryVO" );
			_e.printStackTrace();
			_ret = null;
		}
		
		return _ret;
	}
}
