/*
 * Holds one image of a project gallery: a scene image and a product image that share one host from
 * meta. completeURL and completeProductURL each prefix their path with that host. All five JSON
 * keys are required, and any missing one yields null. photographer and sub_title have the literal
 * text "null" cleared to "".
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATProjectGalleryVO
{
	transient static private Controller controller = Controller.getInstance();

	public int 		id;	
	public String 	image;
	public String 	product_image;
	public String   sub_title;
	public String   photographer;
	public String   image_host;

	public ATProjectGalleryVO()
	{
		super();
	}

	public String completeURL()
	{
		return image_host + image;
	}

	/**
	 * For example, host "h/" and product_image "p.jpg" give "h/p.jpg".
	 */
	public String completeProductURL()
	{
		return image_host + product_image;
	}

	static public ATProjectGalleryVO valueObjectFromJSON( JSONObject pJson, JSONObject pMeta )
	{
		String _image_host = null;
		try
		{
			// A missing image host aborts with null before any field is parsed.
			_image_host = pMeta.getString( "image_host" );
		}
		catch ( JSONException _e )
		{
			_e.printStackTrace();
			controller.debug( ATAppSettings.TAG_ERROR, "malformed meta for ATProjectGalleryVO" );
			return null;
		}

		ATProjectGalleryVO _ret = new ATProjectGalleryVO();
		// The host is stored before parsing, but it is lost with the object if a field later
		// fails.
		_ret.image_host = _image_host;

		try
		{
			_ret.id           = pJson.getInt( "id" );
			_ret.image        = pJson.getString( "image" );
			_ret.sub_title    = pJson.getString( "sub_title" );
			_ret.photographer = pJson.getString( "photographer" );
			_ret.product_image = pJson.getString( "product_image" );

			// The literal "null" becomes "" so that empty credits and subtitles show blank.
			if( _ret.photographer.equals( "null" ) )
			{
				_ret.photographer = "";
			}

			if( _ret.sub_title.equals( "null" ) )
			{
				_ret.sub_title = "";
			}
		}
		catch ( JSONException _e )
		{	
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATProjectGalleryVO" );
			_e.printStackTrace();
			_ret = null;
		}

		return _ret;
	}

}
