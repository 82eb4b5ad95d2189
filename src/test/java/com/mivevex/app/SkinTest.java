/*
 * Checks the promo screen, the skin update offered by the server, and the parsing, colour and
 * promo rules in Skin. Some tests edit the skin.xml of the installed skin or of a server copy,
 * then restart Main or parse the skin again. The server's skin folder is changed by some tests and
 * set back to the bundled skin after each one. The bundled skin has timestamp 100 and the server
 * copy gets 200, so the copy counts as newer.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;

import com.dorvotec.app.R;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.model.Model;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.moreList.ATMoreListViewController;
import com.mivevex.app.view.promo.ATPromoViewController;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The promo and the skin update, and the skin rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SkinTest extends AppTestBase {

	/**
	 * Runs after each test so that a newer skin put on the server does not carry over into the
	 * next test.
	 */
	@After
	public void bundledSkin() throws Exception {
		AppHost.server().skinFolder = new File("src/main/skin");
	}

	private static void editSkin(File folder, String key, String value) throws Exception {
		File xml = new File(folder, "skin.xml");
		// Replaces the text of every element named key. The pattern stops at the first '<', so it
		// only fits elements with plain text, and the value is written as given, which allows
		// escaped entities.
		FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8").replaceAll("<" + key + ">[^<]*<", "<" + key + ">" + value + "<"), "UTF-8");
	}

	/** The server offers a copy of the bundled skin with a newer timestamp, 200. */
	private static File newerSkinOnTheServer() throws Exception {
		File newer = new File("target/newer-skin");
		FileUtils.deleteDirectory(newer);
		FileUtils.copyDirectory(new File("src/main/skin"), newer);
		editSkin(newer, "timestamp", "200");
		AppHost.server().skinFolder = newer;
		return newer;
	}

	private static File installedSkin(Main main) {
		return new File(main.getFilesDir(), "skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID);
	}

	@Test
	public void duePromoShowsBeforeTheCatalogOncePerDay() throws Exception {
		Main first = AppHost.startMain();
		// Setting a promo time and resetting the model makes the next Main start read the edited
		// skin and find the promo due.
		editSkin(installedSkin(first), "promotime", "1.5");
		AppHost.resetModel();
		ActivityController<Main> start = Robolectric.buildActivity(Main.class).setup();
		Intent promo = shadowOf(start.get()).getNextStartedActivity();
		assertEquals(ATPromoViewController.class.getName(), promo.getComponent().getClassName());
		// While the promo is shown, Main has not yet set its data provider, so the catalog load
		// waits.
		assertEquals(null, start.get().dataProvider);

		ATPromoViewController screen = Robolectric.buildActivity(ATPromoViewController.class, promo).setup().get();
		screen.findViewById(R.id.promoimage).performClick();
		assertTrue(screen.isFinishing());
		// Taking Main back through stop and restart lets it go on loading, and the promo then
		// counts as shown for the day.
		start.pause().stop().restart().start().resume();
		AppHost.waitFor(() -> start.get().dataProvider != null);
		assertFalse(Skin.getInstance().hasPromo());
	}

	@Test
	public void newerSkinOnTheServerIsInstalledOnOk() throws Exception {
		editSkin(newerSkinOnTheServer(), "navigationbarcolor", "AA3300");

		Main main = AppHost.startMain();
		AppHost.waitForAlert("Update available").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK installs the server's skin, which shows as timestamp 200 and the colour edited into
		// the copy.
		AppHost.waitFor(() -> Skin.getInstance().getTimestamp() == 200);
		assertEquals(Color.rgb(0xAA, 0x33, 0x00), Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
		// After the install, Main starts itself again to apply the new skin.
		AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelKeepsTheSkinAndTheReloadRowSaysNoUpdate() throws Exception {
		newerSkinOnTheServer();

		Main main = AppHost.startMain();
		AppHost.waitForAlert("Update available").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancel keeps the bundled skin at timestamp 100.
		assertEquals(100, Skin.getInstance().getTimestamp());

		AppHost.server().skinFolder = new File("src/main/skin");
		// The server is back to the bundled skin and the model's stored skin URL is cleared, so
		// the reload row has to check again and finds nothing newer.
		Model.getInstance().tempSkinURL = "";
		ListView more = AppHost.waitForRows(((ATMoreListViewController) AppHost.openTab(main, 3)).getListView());
		AppHost.clickRow(more, "Skin update");
		assertFalse(AppHost.waitForAlert("No update available").getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
	}

	@Test
	public void promoRulesExpiryAndOneDay() throws Exception {
		AppHost.startMain();
		Skin skin = Skin.getInstance();
		long now = System.currentTimeMillis() / 1000;
		skin.mapping.put(Skin.PROMO_TIME, "2");
		// An expiration of 0 means no expiry, a past time turns the promo off and a future one
		// allows it.
		skin.mapping.put(Skin.PROMO_EXPIRATION, "0");
		assertTrue(skin.hasPromo());
		skin.mapping.put(Skin.PROMO_EXPIRATION, String.valueOf(now - 10));
		assertFalse(skin.hasPromo());
		skin.mapping.put(Skin.PROMO_EXPIRATION, String.valueOf(now + 1000));
		assertTrue(skin.hasPromo());
		// Marking the promo as shown now turns it off for the day.
		Controller.getInstance().updatePromoTime();
		assertFalse(skin.hasPromo());
		// A shown time of one day and one second ago makes the promo due again.
		Model.getInstance().userDefaults.edit().putInt(ATAppSettings.PROMO_SHOWN, (int) now - ATAppSettings.CACHE_POLICY_ONE_DAY - 1).commit();
		assertTrue(skin.hasPromo());
		// The promo time of 2 seconds comes back as 2000 milliseconds.
		assertEquals(2000, skin.getPromotime());
	}

	@Test
	public void colourAlphaFromItsKeyAndTheToolbarsForced() throws Exception {
		Main main = AppHost.startMain();
		Skin skin = Skin.getInstance();
		// An eight-digit hex keeps its own alpha of 0x80 even though an alpha of 0.5 is passed.
		assertEquals(0x80FF0000, skin.hexStringToUiColor("80FF0000", 0.5f));
		editSkin(installedSkin(main), Skin.PROMO_TIME, "");
		editSkin(installedSkin(main), "timestamp", "1&amp;2");
		skin.parseSkin();
		assertEquals("", skin.mapping.get(Skin.PROMO_TIME));
		// An empty element parses to an empty string, and the escaped ampersand comes back as a
		// plain '&'.
		assertEquals("1&2", skin.mapping.get("timestamp"));
		// The cell selection alpha comes out near half, 128 of 255, give or take 1, while the
		// colour without an alpha key is fully opaque.
		assertEquals(128, skin.getColorByKey(Skin.CELL_SELECTION_COLOR, Skin.CELL_SELECTION_COLOR_ALPHA) >>> 24, 1);
		assertEquals(0xFFF5A623, skin.getColorByKey(Skin.CELL_SELECTION_COLOR));
		skin.mapping.put(Skin.TOOLBAR_COLOR_ALPHA, "1");
		// Even with the toolbar alpha set to 1, the toolbar colour is expected at 153 of 255,
		// about 0.6, so that key does not decide it.
		assertEquals(153, skin.getColorByKey(Skin.TOOLBAR_COLOR, Skin.TOOLBAR_COLOR_ALPHA) >>> 24, 1);
	}
}
