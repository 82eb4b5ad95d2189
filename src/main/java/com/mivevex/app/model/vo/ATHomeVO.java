/*
 * Parses a positioned link area: its rectangle comes from x, y, width and height, and its link,
 * template and link prefix come from the nested "userData" object. A missing or mistyped key is
 * only printed. The object is still returned, holding just the fields read before the failure,
 * with numbers at 0 and strings null.
 */
package com.mivevex.app.model.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ATHomeVO
{
	public ATHomeVO()
	{
		super();
	}

	public String	 link;
	public String	 template;
	public String	 linkPrefix;

	public double	 x;
	public double	 y;
	public double	 width;
	public double	 height;

	public static ATHomeVO valueObjectFromJSON( JSONObject pJson )
	{
		ATHomeVO _ret = new ATHomeVO();
		try
		{
			_ret.x	   = pJson.getDouble( "x" );
			_ret.y	   = pJson.getDouble( "y" );
			_ret.width = pJson.getDouble( "width" );
			_ret.height = pJson.getDouble( "height" );

			JSONObject _userData = pJson.getJSONObject( "userData" );
			_ret.link	   = _userData.getString( "link" );
			_ret.template  = _userData.getString( "template" );
			_ret.linkPrefix = _userData.getString( "link_prefix" );

		}
		catch ( JSONException _e )
		{
			_e.printStackTrace();
		}

		return _ret;
	}
}
