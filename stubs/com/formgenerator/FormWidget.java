// Part of the form generator's replacement: one labelled field of a form, a text field or, for
// an integer field, a spinner over its options whose value is the chosen option's id.
package com.formgenerator;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.vo.ATOptionVO;

import org.json.JSONObject;

import java.util.ArrayList;

public class FormWidget {

	private String					property;
	private LinearLayout			layout;
	private EditText				input;
	private Spinner					spinner;
	private ArrayList<ATOptionVO>	options;

	public FormWidget(Context context, String property, JSONObject schema, ArrayList<ATOptionVO> options) {
		this.property = property;
		this.options = options;
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(context);
		label.setText(Translate.__(schema.optString("label", property)));
		label.setTextColor(Color.BLACK);
		layout.addView(label);
		String saved = Controller.getInstance().getUserFormData(property);
		if (schema.optString("type").equals(FormActivity.SCHEMA_KEY_INT) && options != null) {
			ArrayList<String> names = new ArrayList<String>();
			for (ATOptionVO option : options) {
				names.add(option.name);
			}
			spinner = new Spinner(context);
			spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, names));
			for (int i = 0; i < options.size(); i++) {
				if (String.valueOf(options.get(i).id).equals(saved)) {
					spinner.setSelection(i);
				}
			}
			layout.addView(spinner);
		} else {
			input = new EditText(context);
			input.setTextColor(Color.BLACK);
			if (property.equals("message")) {
				input.setMinLines(4);
			} else {
				input.setSingleLine(true);
				input.setText(saved);
			}
			if (schema.optString("type").equals(FormActivity.SCHEMA_KEY_INT)) {
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			layout.addView(input);
		}
	}

	public String getProperty() {
		return property;
	}

	public View getView() {
		return layout;
	}

	public String getValue() {
		if (spinner != null) {
			return String.valueOf(options.get(spinner.getSelectedItemPosition()).id);
		}
		return input.getText().toString();
	}

	/** An invalid field is marked red. */
	public void setState(boolean valid) {
		layout.setBackgroundColor(valid ? Color.TRANSPARENT : Color.rgb(255, 200, 200));
	}
}
