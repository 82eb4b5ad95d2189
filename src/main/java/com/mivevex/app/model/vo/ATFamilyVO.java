/*
 * Builds a product-family record from a JSON object, an options object and a meta object that
 * supplies the image host, and offers helpers for the designer line and the full image URL.
 * valueObjectFromJSON checks the options and meta first. It then turns each numbered gallery entry
 * into an ATProductGalleryVO, sorts the gallery by index and fills the plain fields, mapping JSON
 * nulls and the literal text "null" to empty strings or -1. Any JSONException while parsing the
 * family itself yields null rather than a half-filled object.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ATFamilyVO
{
	/**
	 * Used only to log parse errors.
	 */
	transient static private Controller controller = Controller.getInstance();
	
	public String										designer1;
	public String										designer2;
	public String										designer3;
	public String										man_num;
	/**
	 * Sorted ascending by each entry's index, which comes from that entry's key in the "gallery"
	 * JSON object.
	 */
	public ArrayList<ATProductGalleryVO> 				gallery;
	public ATFamilyManufacturerVO        				manufacturer;	
	public String										man_name;
	public String										year;
	public int       									id;
	/**
	 * Set to -1 when the JSON holds null or the text "null" for this key.
	 */
	public int											pro_1st_id;	
	public String 										text;
	public String 										name;
	public String 										image;
	public String 										image_host;	

	public ArrayList<ATFamilyProductVO> 		product_list;
	
	public ATFamilyVO()
	{
		super();
	}

	
	/**
	 * Joins the non-empty designers with ", ", so "A", "", "C" gives "A, C". The checks compare
	 * against "", so they depend on the factory having replaced missing designers with "".
	 */
	public String designerString()
	{
		String _ret = designer1;
		if ( !"".equals( designer2 ) )
		{
			_ret += ", " + designer2;
		}
		
		if ( !"".equals( designer3 ) )
		{
			_ret += ", " + designer3;
		}
		
		return _ret;
	}
	
	/**
	 * Host and relative path are joined with no separator, so the host value must already end the
	 * way the image path expects.
	 */
	public String completeURL()
	{
		return image_host + image;
	}
	
	static public ATFamilyVO valueObjectFromJSON( JSONObject pJson , JSONObject pOptions , JSONObject pMeta )
	{
		// Options are only probed for the two keys: either one missing aborts with null, while
		// null options skip the check entirely.
		if( null != pOptions )
		{
			try
			{
				pOptions.getString( "template" );
				pOptions.getString( "link_prefix" );
			}
			catch ( JSONException _e )
			{
				_e.printStackTrace();
				controller.debug( ATAppSettings.TAG_ERROR, "malformed options for ATFamilyVO" );
				return null;
			}
		}
		
		String _image_host = null;
		try
		{
			// A missing image host aborts the whole family with null before any field is read.
			_image_host = pMeta.getString( "image_host" );
		}
		catch ( JSONException _e )
		{
			_e.printStackTrace();
			controller.debug( ATAppSettings.TAG_ERROR, "malformed meta for ATFamilyVO" );						
			return null;
		}
		
		ATFamilyVO _ret = new ATFamilyVO();
		
		try
		{			
			JSONObject _gallery_json = pJson.getJSONObject( "gallery" );
			Iterator<String> _gallery_keys = _gallery_json.keys();

			ArrayList<ATProductGalleryVO> _gal = new ArrayList<ATProductGalleryVO>();
			while( _gallery_keys.hasNext() )
			{
				String 	_gal_key  = _gallery_keys.next();
				JSONObject _gal_json = _gallery_json.getJSONObject( _gal_key );
				
				// "_attributes" holds no gallery item; every other key is a numeric position.
				if( _gal_key.equals( "_attributes" ) )
				{
					continue;
				}
				else
				{
					ATProductGalleryVO _product_gal = ATProductGalleryVO.valueObjectFromJSON( _gal_json, pMeta );
					if( null != _product_gal )
					{
						// The key becomes the sort index, so keys "3" and "1" give indexes 3 and 1
						// and are sorted to 1, 3. Entries whose parse returns null are dropped and
						// do not abort the family.
						_product_gal.index = Integer.parseInt( _gal_key );
						_gal.add( _product_gal );
					}
				}
			}
			
			Collections.sort( _gal );
			_ret.gallery = _gal;
			
			_ret.id = pJson.getInt( "id" );
			
			// Both a JSON null and the string "null" lead to the -1 branch.
			if( !pJson.isNull( "pro_1st_id" ) && !pJson.getString( "pro_1st_id" ).equals( "null" ) )
			{				
				_ret.pro_1st_id = pJson.getInt( "pro_1st_id" );
			}
			else
			{
				_ret.pro_1st_id = -1;
			}

			_ret.name   = pJson.getString( "name" );
			_ret.image  = pJson.getString( "image" );
			
			// An empty host from meta leaves image_host unset.
			if( null != _image_host && _image_host.length() > 0 )
			{
				_ret.image_host = _image_host;
			}
			
			if( !pJson.isNull( "designer1" ) )
			{			
				_ret.designer1	= pJson.getString( "designer1" );
			}
			
			if( !pJson.isNull( "designer2" ) )
			{
				_ret.designer2	= pJson.getString( "designer2" );
			}
			
			if( !pJson.isNull( "designer3" ) )
			{
				_ret.designer3	= pJson.getString( "designer3" );
			}
			
			// An absent man_num becomes "", and the check further down also maps the text "null"
			// to "".
			if( pJson.has( "man_num" ) )
			{
				_ret.man_num	= pJson.getString( "man_num" );	
			}
			else
			{
				_ret.man_num = "";
			}
			
			if( null == _ret.designer1 )
			{
				_ret.designer1 = "";
			}
			
			if( null == _ret.designer2 )
			{
				_ret.designer2 = "";
			}
			
			if( null == _ret.designer3 )
			{
				_ret.designer3 = "";
			}
			
			if( null != _ret.man_num && _ret.man_num.equals( "null" ) )
			{
               _ret.man_num = "";
			}
			
			if( pJson.has( "year" ) )
			{
				_ret.year = pJson.getString( "year" );	
			}
			else
			{
				_ret.year = "";
			}
			
			if( null != _ret.year && _ret.year.equals( "null" ) )
			{
               _ret.year = "";
			}

			// text is required; if it is missing, the catch below discards the whole family.
			_ret.text = pJson.getString( "text" );
			
			if( _ret.text.equals( "null" ) )
			{
				_ret.text = "";
			}
			
			// The name of a nested manufacturer object wins over a flat man_name field; with
			// neither present, man_name is "".
			if( !pJson.isNull( "manufacturer" ) )
			{
				_ret.manufacturer = ATFamilyManufacturerVO.valueObjectFromJSON( pJson.getJSONObject( "manufacturer" ), pOptions, pMeta );
				_ret.man_name     = _ret.manufacturer.name;
			}
			else if( !pJson.isNull( "man_name" ) )
			{
				_ret.man_name = pJson.getString( "man_name" );
			}
			else
			{
				_ret.man_name = "";
			}

		}
		catch ( JSONException _e )
		{	
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATFamilyVO" );
			_e.printStackTrace();
			_ret = null;
		}
		
		return _ret;
	}
}
