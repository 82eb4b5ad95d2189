/*
 * Shows a form whose fields and option lists come from the server. onCreate reads link and
 * template from saved state or intent extras, builds the layout and sends the first request.
 * _requestHandler then walks a fixed chain of replies (template, branch, country, state), routed
 * by lastRequest, before render builds the widgets from the JSON schema file. On submit,
 * getFormData checks each value against the schema's validators, stores the non-empty fields
 * through the controller and posts the data; the same handler takes that reply because lastRequest
 * is set to "request". Back in a tab calls controller.quit().
 */
package com.mivevex.app.view.form;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.parser.IATOptionParser;
import com.mivevex.app.core.parser.IATRequestParser;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATFormDescriptor;
import com.dorvotec.app.R;
import com.formgenerator.FormActivity;
import com.formgenerator.FormWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ATFormViewController extends FormActivity implements IATView {
private Model model = Model.getInstance();
/**
 * Path handed to parseFileToString, set in onCreate as forms/<template>.json, so template
 * contactRequest gives forms/contactRequest.json.
 */
public String formFile = "";
/**
 * Step marker for _requestHandler: it starts as the template, then becomes branch, country and
 * state, and becomes request after a submit. Each reply is routed by its current value, so it must
 * be set before the matching send.
 */
public String lastRequest = "";
/**
 * Keeps the original template after lastRequest moves on, because getFormData derives the submit
 * endpoint from it.
 */
public String requestTemplate = "";

/**
 * Parsed form schema keyed by field name, filled by render and read by validate for each field's
 * type and validators.
 */
private JSONObject form = null;

private String link = "";
private String template = "";

private LoadingController requestLoader;
private Controller controller = Controller.getInstance();
private Skin skin = Skin.getInstance();

/**
 * True when the launch extras or saved state hold the IS_TAB key; it changes how the back key is
 * handled.
 */
private Boolean activityIsTab = false;

/**
 * Removes the subview holder's background resource; setAllImages puts the colors back.
 */
public void clearAllImages() {
    // Subviews
    descriptor.getSubviewHolder().setBackgroundResource(0);
}

public void setAllImages() {
    descriptor.getSubviewHolder().setBackgroundColor(Color.WHITE);
    
    descriptor.getScrollView().setBackgroundColor(
        skin.getColorByKey(Skin.FORM_BACKGROUND_COLOR,
        Skin.FORM_BACKGROUND_ALPHA));
    descriptor.getScrollView().setDrawingCacheBackgroundColor(0);

}


@Override
protected void onPause() {
	super.onPause();
   	// Hands this activity to DDCallLater.clearImages with an argument of 1000, so image clearing
   	// is deferred rather than done here.
   	DDCallLater delayedCall = new DDCallLater();
    delayedCall.clearImages(this, 1000);
}

@Override
protected void onStart() {
    super.onStart();
    // Set on both start and resume, so the controller's current activity points at this form again
    // after returning from another screen.
    controller.currentActivity = this;
    controller.debug(ATAppSettings.TAG_CREATE, this.getLocalClassName() + " onStart");
}

@Override 
protected void onResume() {
    super.onResume();
    controller.currentActivity = this;
    controller.debug(ATAppSettings.TAG_CREATE, this.getLocalClassName() + " onResume");
}

@Override 
protected void onDestroy() {
    super.onDestroy();
    controller.debug(ATAppSettings.TAG_CREATE, this.getLocalClassName() + " onDestroy");
}





@Override 
public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled;
    // Back goes to controller.quit() only when this form is shown as a tab; otherwise the default
    // key handling runs.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && activityIsTab) {
        controller.quit();
        handled = true;
    } else {
        handled = super.onKeyDown(keyCode, event);
    }
    return handled;
}

@Override
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Stores link, template and the tab flag so that onCreate can rebuild the same request after
	// the activity is recreated.
	ExtrasKeys.save(outState, link, template, activityIsTab);
}

protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     
     requestLoader = new LoadingController(this);
     
    // Saved state takes precedence over intent extras; with neither, link and template stay empty
    // strings.
    if (savedInstanceState != null){
        link = savedInstanceState.getString(ExtrasKeys.LINK);
        template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);

        // The tab flag comes from whether the key is present, not from its stored value.
        activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
    } else {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(ExtrasKeys.TEMPLATE)) {
                template = extras.getString(ExtrasKeys.TEMPLATE);
            }
            if (extras.containsKey(ExtrasKeys.LINK)) {
                link = extras.getString(ExtrasKeys.LINK);
            }
            
            if (extras.containsKey(ExtrasKeys.IS_TAB)) {
            	activityIsTab = true;
            }
        }
    }
    
    // The last path segment of the link becomes the shared product id, e.g. /data/item/42 gives
    // 42. split drops trailing empty pieces, so a link ending in / yields the segment before it,
    // and an empty link yields an empty id.
    String [] split = link.split("/");
    Model.lastProductId = split[split.length - 1];
    
    formFile = "forms/" + template + ".json";
    // Seeding lastRequest with the template lets the handler treat the first reply as the template
    // step.
    lastRequest = template;
    requestTemplate = template;
    
    
    final LayoutInflater inflater = 
        (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.view_form, null);
    
    setContentView(view);

    // The descriptor must exist before setAllImages and before any reply reaches the handler,
    // since both use it.
    this.descriptor = new ATFormDescriptor(view);
    this.setAllImages();
    
    // Starts the request chain; the form is built only when the final state-list reply arrives.
    controller.sendRequest(this, template, link, _requestHandler, requestLoader);
    
    controller.debug(ATAppSettings.TAG_CREATE, this.getLocalClassName() + " onCreate: " + link);
}

public void render() {
    // The schema text is parsed into form for validation, and the same text is handed to
    // generateForm together with the submit listener.
    String formJson = FormActivity.parseFileToString(this, formFile);
    try {
	    this.form = new JSONObject(formJson);
    } catch(JSONException e) {
    	e.printStackTrace();
    }
    generateForm(formJson, _formSubmitListener);
}


public View.OnClickListener _formSubmitListener = new View.OnClickListener() {
    public void onClick(View v) {
        getFormData();
    }
};

/**
 * Collects values with save, validates them and marks each widget that has a result. It sends only
 * when every checked field passed; otherwise an alert asks for corrections and nothing is stored
 * or sent.
 */
public void getFormData() {
    
    JSONObject formdata = save();
    
    Iterator<String> it = formdata.keys();
    
    HashMap<String, Boolean> validator = validate(formdata);
    Boolean hasInvalids = false;
    // Widgets whose property has no entry in the result map keep their current state.
    for(FormWidget wi : this._widgets) {
        Boolean val = validator.get(wi.getProperty());
        if (val != null) {
            wi.setState(val);    
            if (!val) hasInvalids = true;
        }    
    }
    
    if (hasInvalids) {
        controller.makeAlert(Translate.__("Please correct or complete the highlighted fields"), null, null, this);
        
    } else {
    	while(it.hasNext()) {
            String key = it.next();
            // Every key except message that has a non-empty string value is remembered through
            // saveUserFormData; a value that cannot be read as a string is printed and skipped.
            if (!key.equals("message")) {
                try {
                    String value = formdata.getString(key);
                    if (!value.equals("")) {
                        controller.saveUserFormData(key, value);
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Endpoint suffix taken from the template: getContactRequest becomes ContactRequest, then
        // Contact, then contact. replace removes every occurrence of get and Request, not only a
        // leading or trailing one.
        String param = this.requestTemplate.replace("get", "").replace("Request", "").toLowerCase();
        
        // Switches the handler to the submit-reply branch before the send.
        lastRequest = "request";
        
        controller.sendFormRequest(this, ATAppSettings.MIVEVEX_SETTING_REQUEST_URL + param, _requestHandler, formdata, requestLoader);
    
    }
}

/**
 * Returns a pass flag for each submitted key. A field's validators string is split on '-', e.g.
 * required-email. required rejects -1 for int fields and values shorter than two characters for
 * other fields. email needs a full match of EMAIL_ADDRESS_PATTERN. numbersonly rejects any
 * non-digit and accepts an empty value.
 */
private HashMap<String, Boolean> validate(JSONObject formdata) {
	HashMap<String, Boolean> list = new HashMap<String,Boolean>();         
	Iterator<String> it = formdata.keys();	
	while(it.hasNext()) {
		String key = it.next();		
		Boolean valid = true;
		
		try {
			JSONObject formitem = this.form.getJSONObject(key);
			String value = formdata.getString(key);
			if (formitem.has("validators")) {
				String [] validators = formitem.getString("validators").split("-");
				for (String v : validators) {
					if (v.equals("required")) {
						if (formitem.getString("type").equals(FormActivity.SCHEMA_KEY_INT)) {
							if (value.equals("-1")) {
								valid = false;
							}							
						} else {
							if (value.length() < 2) {
								valid = false;
							}
						}
					}
					
					if (v.equals("email")) {
						valid =  validateEmail(value);					
					}
					
					if (v.equals("numbersonly")) {
						if (!value.matches("[0-9]*")) {
							valid = false;
						}
					}
				}
				
			}
			
		} catch(JSONException e) {
			// A key with no schema entry throws here and keeps its default of valid, as does an
			// entry without validators.
			e.printStackTrace();
		}
		
		list.put(key, valid);		
	}
	
    return list;
}

/**
 * Matches a local part of 1 to 256 allowed characters, an @, a label starting with a letter or
 * digit, and then one or more dot-separated labels. matches() needs the whole string, so a value
 * with no dot after the @ fails.
 */
public final Pattern EMAIL_ADDRESS_PATTERN 
= Pattern.compile(
  "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
  "\\@" +
  "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
  "(" +
  "\\." +
  "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
  ")+"
);

private boolean validateEmail(String email) {
    return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
}

/**
 * Handles every reply. Errors are checked first: no connection shows the inline error text and
 * stops. Any other error hides that text, and a parse error also shows an alert and stops.
 * Otherwise the reply is routed by lastRequest through the submit, template, branch, country and
 * state steps.
 */
private Handler _requestHandler = new Handler() {
        public void handleMessage(Message msg) {
    
        Bundle bundle = msg.getData();
        // Handle Error
        String error = null;
        if (bundle != null) {
            error = bundle.getString(ATVSRRequest.ERROR);
        }
        if (error != null) {
            if (error.equals(ATAppSettings.NO_CONNECTION)) {
                requestLoader.stop();
                descriptor.getErrorText().setVisibility(View.VISIBLE);
                descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
                return;
            } else {
                descriptor.getErrorText().setVisibility(View.INVISIBLE);
            }  
            if (error.equals(ATAppSettings.PARSE_ERROR)) {
                requestLoader.stop();
                controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);            
                return;
            }         
        }
        
        
        // For the chain steps the result string is a key into model.parserCache; for the submit
        // step the same string is parsed as JSON.
        String hash = null;
        if (bundle != null) {
    	    hash = bundle.getString(ATVSRRequest.RESULT);
        } 
        
		// Submit reply: a success key shows an alert whose button finishes the activity through
		// _clickListener; any other JSON shows an error alert and leaves the form open.
		if (lastRequest.equals("request")) {
            requestLoader.stop();
            JSONObject json =  null; 
            try {
                if (bundle != null) {
                    json =  new JSONObject(bundle.getString(ATVSRRequest.RESULT));
                }
                if (json != null) {
                	if (json.has("success")) {
                	    String message = Translate.__("Message send request successfully");
                        controller.makeAlert(message, null,  _clickListener, ATFormViewController.this);                    
                    } else {
                        String message = Translate.__("error MESSAGE 1");
                        controller.makeAlert(message, null, null, ATFormViewController.this);   
                    }
                }
                
            } catch(JSONException e) {
                e.printStackTrace();
            }
	    
	    
        } else if (Template.isRequestTemplate(lastRequest)) {
            IATRequestParser parser = (IATRequestParser)model.parserCache.get(hash);
            descriptor.getTitle().setText(parser.getTitle());
            skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());

            ATFormViewController.this.setAllImages();
            
                
            // Each step sets lastRequest before sending, so the next reply lands in the following
            // branch.
            lastRequest = "branch";
            controller.sendRequest(ATFormViewController.this, 
                        Template.GET_BRANCH,
                        "/data/getUserBranchList",
                        _requestHandler,
                        requestLoader);      
        }   else if (lastRequest.equals("branch")) {
            // The branch, country and state option lists are stored in turn before render builds
            // the form.
            IATOptionParser parser = (IATOptionParser)model.parserCache.get(hash);
            branchList = (ArrayList)parser.getDataProvider();
            
           lastRequest = "country";
            controller.sendRequest(ATFormViewController.this, 
                        Template.GET_COUNTRY,
                        "/data/getCountryList",
                        _requestHandler,
                        requestLoader);      
        } else if (lastRequest.equals("country")) {
            IATOptionParser parser = (IATOptionParser)model.parserCache.get(hash);
            countryList = (ArrayList)parser.getDataProvider();
            
            lastRequest = "state";
            controller.sendRequest(ATFormViewController.this, 
                        Template.GET_STATE,
                        "/data/getStateList",
                        _requestHandler,
                        requestLoader);      

        } else if (lastRequest.equals("state")) {
            IATOptionParser parser = (IATOptionParser)model.parserCache.get(hash);
            stateList = (ArrayList)parser.getDataProvider();
            
            // The loader runs across the whole chain and is stopped here, just before the form is
            // built.
            requestLoader.stop();
            ATFormViewController.this.render();
        }
    }
};

/**
 * Attached only to the success alert; it closes the form after a successful send.
 */
public DialogInterface.OnClickListener _clickListener = new DialogInterface.OnClickListener() {
  public void onClick(DialogInterface dialog, int which) {
    ATFormViewController.this.finish();
  }
};
    

}
