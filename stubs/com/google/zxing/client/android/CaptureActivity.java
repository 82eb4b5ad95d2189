// Stand-in for the zxing camera scanner activity: the camera is a device, so nothing here opens
// one. A run hands a decoded Result to handleDecode, as the camera pipeline would.
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.Result;

public class CaptureActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	/**
	 * Empty here, while zxing's activity shows the decoded result.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
	}
}
