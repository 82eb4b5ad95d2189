/*
 * Parses a project's detail text from JSON. All five keys are required, and any missing one
 * returns null. The name has newlines turned into "<br>". profile and sub_title have the literal
 * text "null" cleared. text is kept exactly as read.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATProjectDetailVO
{
	transient static private Controller controller = Controller.getInstance();
	
	public int										id;	
	public String 									text;
	public String 									name;
	public String 									sub_title;
	public String 									profile;

	public ATProjectDetailVO()
	{
		super();
	}
	
	static public ATProjectDetailVO valueObjectFromJSON( JSONObject pJson )
	{		
		ATProjectDetailVO _ret = new ATProjectDetailVO();
		
		try
		{			

			// For example, "Villa\nNorth" becomes "Villa<br>North".
			_ret.name   	= pJson.getString( "name" ).replace( "\n", "<br>" );
			_ret.id   		= pJson.getInt( "id" );
			_ret.sub_title  = pJson.getString( "sub_title" );
			_ret.profile  	= pJson.getString( "profile" );
			// Unlike profile and sub_title, text is not checked for "null".
			_ret.text 		= pJson.getString( "text" );
			
			if( _ret.profile.equals( "null" ) )
			{
				_ret.profile = "";
			}
			
			if( _ret.sub_title.equals( "null" ) )
			{
				_ret.sub_title = "";
			}
		}
		catch ( JSONException _e )
		{	
			controller.debug( ATAppSettings.TAG_ERROR, "malformed ATProjectDetailVO" );
			_e.printStackTrace();
			_ret = null;
		}
		
		return _ret;
	}
}
