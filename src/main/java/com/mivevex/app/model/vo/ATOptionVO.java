/*
 * Builds a named option with an id, an optional code and a position. The position is passed in by
 * the caller as a string rather than read from the JSON. compareTo orders options by that
 * position, so a sorted list follows the caller's numbering.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATOptionVO implements Comparable<ATOptionVO>
{
	private static Controller controller = Controller.getInstance();

	public String	name;
	public int	    id;
	public int	    index;
	public String	code;

	public ATOptionVO()
	{
		super();
	}

	static public ATOptionVO valueObjectFromJSON( JSONObject pJson, String pIndex )
	{
		ATOptionVO _ret = new ATOptionVO();

		try
		{
			_ret.name   = pJson.getString( "name" );
			_ret.id     = pJson.getInt( "id" );
			// pIndex must be a decimal integer string; for example, "3" gives index 3.
			_ret.index  = Integer.parseInt( pIndex );
			
			// This inner catch takes any exception, so a missing code leaves code null without
			// discarding the option.
			try
			{
				_ret.code = pJson.getString( "code" );
			}
			catch ( Exception _e )
			{
				// code is optional
			}
			
		}
		catch ( JSONException _e )
		{
			controller.debug( ATAppSettings.TAG_ERROR, "malformed " + ATOptionVO.class.getSimpleName() + " :" + pJson.toString() );
			_e.printStackTrace();
			_ret = null;
		}

		return _ret;
	}

	@Override
	public int compareTo( ATOptionVO another )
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
}
