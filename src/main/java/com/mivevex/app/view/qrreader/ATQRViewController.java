/*
 * A QR scanner screen built on ZXing's CaptureActivity that turns the scanned text into a product
 * string and asks the server which product family it belongs to. handleDecode keeps a trailing
 * seven-digit number, or else the whole text, in scannedProduct. It then Base64-encodes that value
 * into a request link and sends it with _requestHandler and a new LoadingController. The handler
 * stops the loader and navigates either to the first parsed item or, when there is no connection,
 * to a family page built from scannedProduct read as a number. The lifecycle methods keep the
 * controller's current activity set and re-add the home button on resume.
 */
package com.mivevex.app.view.qrreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.parser.IATParser;
import com.mivevex.app.core.parser.ParserGetFamilyByQrCodeUrl;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.qritem.ATQrListItem;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATQrDescriptor;
import com.dorvotec.app.R;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * QR Reader View Controller
 * 
 *
 */

public class ATQRViewController extends CaptureActivity implements IATView {
    private Controller controller   = Controller.getInstance();
    protected Model model           = Model.getInstance();
    private Skin           skin           = Skin.getInstance();
    private Button homeButton;
    private String scannedProduct;
    /**
     * Descriptor
     */
    protected ATQrDescriptor         descriptor;
    public void clearAllImages()
    {
        removeHomeButton();
    }
    /**
     * Both null checks let this run before onCreate has set descriptor. Clearing the field makes a
     * second call do nothing.
     */
    public void removeHomeButton()
    {
        if(homeButton != null && descriptor != null){
            descriptor.getTitleBar().removeView(homeButton);
            homeButton = null;
        }
    }
    /**
     * Removing first means repeated calls still leave only one home button in the title bar.
     */
    public void setAllImages()
    {
        removeHomeButton();
        homeButton = controller.addHomeButton(this, descriptor.getTitleBar());
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        controller.currentActivity = this;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        controller.currentActivity = this;
        setAllImages();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        DDCallLater delayedCall = new DDCallLater();
        delayedCall.clearImages(this, 1000);
    }
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	
	
    return super.onKeyDown(keyCode, event);
}

protected LayoutInflater mInflater;
private LoadingController         requestLoader;
private Handler            _requestHandler = new Handler() {
public void handleMessage(Message m) {
    // handleDecode creates requestLoader before it sends the request, so it is set whenever a
    // reply arrives.
    requestLoader.stop();
    
    Bundle data = m.getData();
    if (data != null) {

        // Look for error in data object
        String error = data.getString(ATVSRRequest.ERROR);
        if (error != null) {
        	// Only the no-connection error is handled here. Any other error falls through to the
        	// result lookup below.
        	if (error.equals(ATAppSettings.NO_CONNECTION)) {
        		 try {
                    // bad luck try scanned product
                    int familyId = Integer.parseInt(scannedProduct);
                    if(familyId > 0){
                        controller.navigateToTemplate(ATQRViewController.this, Template.GET_FAMILY, "", "/promat/getFamily/id/" + familyId);
                    }
        		 	} catch (Exception e) { /* Wrong format*/ }
                return;
            }
        }
        
        String hash = data.getString(ATVSRRequest.RESULT);
        // The reply carries only a key into the model's parser cache. A cached entry of any other
        // type, or none at all, leads to no navigation.
        IATParser p = model.parserCache.get(hash);
        if(p instanceof ParserGetFamilyByQrCodeUrl){
            ParserGetFamilyByQrCodeUrl parser = (ParserGetFamilyByQrCodeUrl) p;
            // Only the first entry of the parsed list decides the target template and link.
            ATQrListItem vo = parser.dataProvider.get(0);
            controller.navigateToTemplate(ATQRViewController.this, vo.template, "", vo.link);
        }
        
    }
}

};
	
/**
 * Native onCreate Function
 * 
 * @param icicle
 * @return void
 */
@Override
public void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
	mInflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	
	LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View layout = mInflater.inflate(R.layout.qr_capture, null);
	setContentView(layout);
	
	descriptor = new ATQrDescriptor(layout);
    homeButton = controller.addHomeButton(this, descriptor.getTitleBar());
    skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());

	// setAllImages removes the button added just above and adds a new one, and onResume repeats
	// this.
	setAllImages();
    
}

/**
 * Create Options Menu
 * Inactive
 * 
 * @param menu
 * @return
 */
public boolean onCreateOptionsMenu(Menu menu) {
    // No super call and no items are added.
    return true;
}

/*
 * (non-Javadoc)
 * 
 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
}

/**
 * Handle a successful decode
 * 
 */
@Override
public void handleDecode(Result rawResult, Bitmap barcode) {
   
    String qrText = rawResult.getText();
    // The pattern needs a slash, exactly seven digits, then any run of slashes or spaces up to the
    // end. For "shop/item/1234567/" the match is "/1234567/", and stripping slashes gives
    // "1234567".
    Pattern p = Pattern.compile( "/(\\d{7})[/ ]*$" );
    Matcher m = p.matcher(qrText);
    String product = "";
    // The match runs to the end of the text, so find succeeds at most once and the loop keeps that
    // single match.
    while(m.find()){
        product = m.group();
    }
    // With no seven-digit ending, the whole scanned text becomes the product. Otherwise only
    // slashes are stripped, so trailing spaces stay.
    if(product.equals("")) product = qrText;
    else product = product.replace("/", "");
    scannedProduct = product;
    // Base64.DEFAULT wraps long output and ends with a newline, so the next line removes every
    // newline to keep the link on one line.
    String link = "/promat/getFamilyByQrCodeUrl/url/" + Base64.encodeToString(scannedProduct.getBytes(), Base64.DEFAULT);
    link = link.replace("\n", "");
    // Each decode gets a fresh loader, and the handler stops whichever loader was created last.
    requestLoader = new LoadingController(this);
    controller.sendRequest(this, "getFamilyByQrCodeUrl", link, _requestHandler, requestLoader);
}
}
