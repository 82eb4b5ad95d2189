/*
 * A Button carrying either a toolbar value object or a template string; each constructor sets just
 * one, leaving the other null.
 */
package com.mivevex.app.component;

import android.content.Context;
import android.widget.Button;

import com.mivevex.app.model.vo.ATToolbarVO;

public class ToolbarButton extends Button {
	public ATToolbarVO vo = null;
	public String template;
	
	public ToolbarButton(Context context, ATToolbarVO menuVO) {
		super(context);
		vo = menuVO;
	}
	
	public ToolbarButton(Context context, String _template) {
		super(context);
		template = _template;	
	}
}
