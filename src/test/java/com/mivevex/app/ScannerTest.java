/*
 * Checks the QR scanner tab with ZXing codes made in the test and passed to the scanner's decode
 * handler. A back camera registered in the Robolectric camera shadow makes the Scanner tab appear;
 * without one the tab bar keeps its four tabs. Online, a family code is resolved through the
 * server's QR endpoint. With the network off, the seven-digit code in the URL opens family 7
 * directly.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mivevex.app.view.family.ATFamilyViewController;
import com.mivevex.app.view.qrreader.ATQRViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

/** The scanner tab, a decoded family code, and the offline seven-digit path. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends AppTestBase {

	/** The host gives the device a back camera. */
	private static void backCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Index 0 is the first camera the shadow reports, and its back-facing info is what adds
		// the Scanner tab.
		ShadowCamera.addCameraInfo(0, info);
	}

	/** A QR image of the text, made and decoded as the camera pipeline would. */
	private static Result decode(String text) throws Exception {
		// The 200 by 200 module matrix is turned into ARGB pixels, black for set modules and white
		// otherwise, stored row by row at index y*200+x, and then read back with ZXing's reader.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		int[] pixels = new int[200 * 200];
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels))));
	}

	private static ATQRViewController scanner(Main main) throws Exception {
		// The Scanner tab's content intent is taken from its tab spec and started in a tab view
		// activity, which then opens the scanner screen.
		Intent tab = Shadows.shadowOf(Shadows.shadowOf(main.tabHost).getSpecByTag("getScanner")).getContentAsIntent();
		Robolectric.buildActivity(com.mivevex.app.view.tabbar.ATTabView.class, tab).setup();
		return AppHost.waitForScreen(ATQRViewController.class);
	}

	private static void opensFamily7() throws InterruptedException {
		ATFamilyViewController family = AppHost.waitForScreen(ATFamilyViewController.class);
		assertEquals("/promat/getFamily/id/7", family.getIntent().getStringExtra("link"));
	}

	@Test
	public void decodedFamilyCodeOpensTheFamily() throws Exception {
		backCamera();
		Main main = AppHost.startMain();
		assertEquals("[Catalog, Products, Search, More, Scanner]", AppHost.tabTitles(main).toString());
		ATQRViewController scanner = scanner(main);
		scanner.handleDecode(decode("http://catalog.example/family/0000007"), null);
		opensFamily7();
		// Online, the scanned URL is sent to the server's QR lookup, and the log must show that
		// call answered 200.
		assertTrue(AppHost.server().requests.contains("GET /api/promat/getFamilyByQrCodeUrl/url/MDAwMDAwNw== 200"));
	}

	@Test
	public void offlineASevenDigitCodeOpensItsFamily() throws Exception {
		backCamera();
		ATQRViewController scanner = scanner(AppHost.startMain());
		AppHost.setOnline(false);
		// The URL here ends in a slash and the network is off, yet its seven digits still lead to
		// the same family.
		scanner.handleDecode(decode("http://catalog.example/family/0000007/"), null);
		opensFamily7();
	}

	@Test
	public void withoutABackCameraTheScannerIsDropped() throws Exception {
		Main main = AppHost.startMain();
		assertEquals("[Catalog, Products, Search, More]", AppHost.tabTitles(main).toString());
	}
}
