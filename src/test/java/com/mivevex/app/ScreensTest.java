/*
 * Checks that rows in the catalog and more lists open the right screens and that those screens
 * show their content. This includes the manufacturer, group and product lists, the about, profile
 * and web pages, the home zones and server pop-ups. It also rebuilds list screens from their saved
 * state and checks that they load the same rows again. Screens are reached through AppHost, which
 * starts Main, opens tabs, clicks rows by their text and waits for the next activity, so each test
 * builds on the screen the previous step opened.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.dorvotec.app.R;
import com.mivevex.app.view.about.ATAboutViewController;
import com.mivevex.app.view.catalog.ATCatalogViewController;
import com.mivevex.app.view.family.ATFamilyViewController;
import com.mivevex.app.view.groupList.ATGroupListViewController;
import com.mivevex.app.view.home.ATHomeViewController;
import com.mivevex.app.view.manufacturer.ATManufacturerListViewController;
import com.mivevex.app.view.moreList.ATMoreListViewController;
import com.mivevex.app.view.productList.ATProductListViewController;
import com.mivevex.app.view.profile.ATProfileViewController;
import com.mivevex.app.view.web.ATURLViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Lists opened from the tabs, and the screens their rows open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

	/**
	 * Starts the app, opens tab 3, and returns the more list once its rows have loaded.
	 */
	private static ListView more() throws Exception {
		Main main = AppHost.startMain();
		ATMoreListViewController more = (ATMoreListViewController) AppHost.openTab(main, 3);
		return AppHost.waitForRows(more.getListView());
	}

	/** The screen built again by the system from its saved state, as after the process was ended. */
	private static android.app.ListActivity recreated(android.app.ListActivity screen) {
		// The rebuilt activity gets the old one's class and intent, and recreate then destroys it
		// and builds it again from the state it saved.
		return Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup().recreate().get();
	}

	@Test
	public void listsRecreatedFromTheirSavedStateLoadTheirRowsAgain() throws Exception {
		ListView more = more();
		// The rebuilt more list must come back with the same row texts as the one loaded before.
		assertEquals(AppHost.rowTexts(more), AppHost.rowTexts(AppHost.waitForRows(recreated((ATMoreListViewController) AppHost.current()).getListView())));
		ATCatalogViewController catalog = (ATCatalogViewController) AppHost.openTab(AppHost.startMain(), 0);
		AppHost.clickRow(AppHost.waitForRows(catalog.getListView()), "Manufacturers");
		ListView makers = AppHost.waitForRows(AppHost.waitForScreen(ATManufacturerListViewController.class).getListView());
		assertEquals(AppHost.rowTexts(makers), AppHost.rowTexts(AppHost.waitForRows(recreated((ATManufacturerListViewController) AppHost.current()).getListView())));
	}

	@Test
	public void catalogRowOpensItsList() throws Exception {
		Main main = AppHost.startMain();
		ATCatalogViewController catalog = (ATCatalogViewController) AppHost.openTab(main, 0);
		AppHost.clickRow(AppHost.waitForRows(catalog.getListView()), "Manufacturers");
		ATManufacturerListViewController list = AppHost.waitForScreen(ATManufacturerListViewController.class);
		assertTrue(AppHost.rowTexts(AppHost.waitForRows(list.getListView())).contains("Acme"));
	}

	@Test
	public void groupListRowOpensItsGrid() throws Exception {
		Main main = AppHost.startMain();
		ATCatalogViewController catalog = (ATCatalogViewController) AppHost.openTab(main, 0);
		AppHost.clickRow(AppHost.waitForRows(catalog.getListView()), "Groups");
		ATGroupListViewController groups = AppHost.waitForScreen(ATGroupListViewController.class);
		AppHost.clickRow(AppHost.waitForRows(groups.getListView()), "Tables");
		AppHost.waitForScreen(ATProductListViewController.class);
	}

	@Test
	public void moreListOpensAboutAndProfile() throws Exception {
		ListView more = more();
		AppHost.clickRow(more, "About");
		final ATAboutViewController about = AppHost.waitForScreen(ATAboutViewController.class);
		AppHost.waitFor(() -> AppHost.texts(about.getWindow().getDecorView()).contains("About"));
		// The about page is loaded as a file from the installed skin's about folder, so only the
		// end of its path is checked.
		String page = shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(page, page.endsWith("/skin_1/about/about.html"));

		AppHost.clickRow(more, "Profile");
		final ATProfileViewController profile = AppHost.waitForScreen(ATProfileViewController.class);
		// The profile is rendered from HTML passed with a base URL rather than loaded from a URL,
		// so the test waits for that data and checks that the server's markup is in it.
		AppHost.waitFor(() -> shadowOf((WebView) profile.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf((WebView) profile.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<b>Acme</b> makes furniture.") && html.contains("Since 1990"));
		assertEquals("Profile", AppHost.texts(profile.findViewById(R.id.titlebar)).get(0));
	}

	@Test
	public void homeButtonReturnsToMain() throws Exception {
		ListView more = more();
		AppHost.clickRow(more, "About");
		ATAboutViewController about = AppHost.waitForScreen(ATAboutViewController.class);
		// The title bar's second child is the home button.
		Button home = (Button) ((android.view.ViewGroup) about.findViewById(R.id.titlebar)).getChildAt(1);
		home.performClick();
		// Home must start Main, read from the intent the about screen started next.
		assertEquals(Main.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void webViewRowLoadsItsPageAndTakesItsTitle() throws Exception {
		AppHost.clickRow(more(), "Web page");
		ATURLViewController web = AppHost.waitForScreen(ATURLViewController.class);
		WebView view = (WebView) web.findViewById(R.id.webview);
		// The web row's page is served by the local test server on port 8765.
		assertEquals("http://localhost:8765/web/welcome.html", shadowOf(view).getLastLoadedUrl());
		// The host's part: the engine reports that the page has loaded, with the page's title.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		assertEquals(view.getTitle(), AppHost.allTexts(web.findViewById(R.id.titlebar)).get(0));
	}

	@Test
	public void homeZoneOpensItsTemplate() throws Exception {
		AppHost.clickRow(more(), "Home");
		final ATHomeViewController home = AppHost.waitForScreen(ATHomeViewController.class);
		AppHost.waitFor(() -> !AppHost.buttons(home.getWindow().getDecorView()).isEmpty());
		// The second button of the home template opens a product list.
		AppHost.touch(AppHost.buttons(home.getWindow().getDecorView()).get(1));
		AppHost.waitForScreen(ATProductListViewController.class);
	}

	@Test
	public void serverPopUpWithALinkOpensItsScreen() throws Exception {
		Main main = AppHost.startMain();
		ListView more = AppHost.waitForRows(((ATMoreListViewController) AppHost.openTab(main, 3)).getListView());
		AppHost.clickRow(more, "Notice");
		AlertDialog notice = AppHost.waitForAlert("The shop is closed on Monday.");
		// A notice with no link shows no negative button.
		assertFalse(notice.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		notice.dismiss();

		AppHost.clickRow(more, "Offers");
		AlertDialog offer = AppHost.waitForAlert("Chair One is on offer.");
		// Confirming a pop-up that has a link makes Main start the family screen, with the link as
		// an intent extra.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> true);
		Intent family = shadowOf(main).getNextStartedActivity();
		assertEquals(ATFamilyViewController.class.getName(), family.getComponent().getClassName());
		assertEquals("/promat/getFamily/id/7", family.getStringExtra("link"));
	}
}
