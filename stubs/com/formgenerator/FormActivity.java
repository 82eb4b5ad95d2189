// Replacement for the form generator library, which can't be had: it builds a form's widgets
// from its JSON schema (property -> {"type", "label", "validators"}) into the descriptor's scroll
// view, with spinners for the branch, country and state lists, and reads their values back.
package com.formgenerator;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.vo.ATOptionVO;
import com.mivevex.app.view.descriptors.ATFormDescriptor;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class FormActivity extends Activity {

	public static final String		SCHEMA_KEY_INT	=	"integer";

	protected ATFormDescriptor		descriptor;
	protected ArrayList<FormWidget>	_widgets		=	new ArrayList<FormWidget>();
	protected ArrayList<ATOptionVO>	branchList;
	protected ArrayList<ATOptionVO>	countryList;
	protected ArrayList<ATOptionVO>	stateList;

	/** The asset's text, or "" when it can't be read. */
	public static String parseFileToString(Context context, String filename) {
		try {
			return IOUtils.toString(context.getAssets().open(filename), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public void generateForm(String json, View.OnClickListener submitListener) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		_widgets.clear();
		try {
			JSONObject schema = new JSONObject(json);
			Iterator<String> keys = schema.keys();
			while (keys.hasNext()) {
				String property = keys.next();
				FormWidget widget = new FormWidget(this, property, schema.getJSONObject(property), getOptions(property));
				_widgets.add(widget);
				layout.addView(widget.getView());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Button submit = new Button(this);
		submit.setText(Translate.__("Send"));
		submit.setOnClickListener(submitListener);
		layout.addView(submit);
		descriptor.getScrollView().removeAllViews();
		descriptor.getScrollView().addView(layout);
	}

	private ArrayList<ATOptionVO> getOptions(String property) {
		if (property.equals("branch")) {
			return branchList;
		} else if (property.equals("country")) {
			return countryList;
		} else if (property.equals("state")) {
			return stateList;
		}
		return null;
	}

	/** Each widget's property with its value. */
	public JSONObject save() {
		JSONObject data = new JSONObject();
		for (FormWidget widget : _widgets) {
			try {
				data.put(widget.getProperty(), widget.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
}
