/*
 * Starts the app under Robolectric with native graphics and checks the first things the user
 * meets. Those are the installed skin's config file, its navigation bar colour, the four tab
 * titles and the catalog list on the first tab. It lays the catalog window out at a fixed phone
 * size, collects its visible texts, and saves a drawn image of it.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.catalog.ATCatalogViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest extends AppTestBase {

	/** The start, as the README runs it: the skin, the catalog's tab bar, and the first tab's screen. */
	@Test
	public void startShowsTheCatalogTabs() throws Exception {
		Main main = AppHost.startMain();
		// The skin is unpacked into the app's files folder, in a folder named after the dealer id,
		// so its config file proves the install ran.
		File skinDir = new File(main.getFilesDir(), "skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID);
		assertTrue(new File(skinDir, "home/config.json").exists());
		assertEquals(Color.rgb(0x2E, 0x5D, 0x8C), Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
		assertEquals("[Catalog, Products, Search, More]", AppHost.tabTitles(main).toString());

		final Activity screen = AppHost.openTab(main, 0);
		assertTrue(screen instanceof ATCatalogViewController);
		final ListView list = ((ATCatalogViewController) screen).getListView();
		// The adapter is set once the catalog reply arrives, so the test waits for more than one
		// row before it reads any text.
		AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		View decor = screen.getWindow().getDecorView();
		// An activity window under Robolectric has no size until it is measured and laid out; 480
		// by 800 pixels gives the texts and the drawing a real phone frame.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		List<String> texts = AppHost.texts(decor);
		System.out.println("Screen texts: " + texts);
		assertTrue(texts.contains("Manufacturers"));
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The PNG goes under target so a person can look at the rendered screen after the run; the
		// test asserts nothing about it.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
