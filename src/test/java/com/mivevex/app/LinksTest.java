/*
 * Tests the links that leave the app and the screens behind the More tab and the catalog. A helper
 * confirms the leave-the-app alert and returns the intent the screen then starts, and another
 * opens a row of the More tab. The checks cover homepage and price links from a family toolbar, a
 * retailer's homepage, and magazine PDFs that are downloaded once and reused. They also cover
 * video pages, a news list with shortened texts and a detail view with buttons, and HTML news
 * shown in a WebView. The last part destroys a news screen before its reply arrives, to show that
 * the late reply is handled.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.dorvotec.app.R;
import com.mivevex.app.component.ResizableImageView;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.view.catalog.ATCatalogViewController;
import com.mivevex.app.view.family.ATFamilyViewController;
import com.mivevex.app.view.magazine.ATMagazineListViewController;
import com.mivevex.app.view.moreList.ATMoreListViewController;
import com.mivevex.app.view.news.ATNewsViewController;
import com.mivevex.app.view.newsfeeddetail.ATNewsFeedDetailViewController;
import com.mivevex.app.view.productList.ATProductListViewController;
import com.mivevex.app.view.retailerList.ATRetailerListViewController;
import com.mivevex.app.view.video.ATVideoListViewController;
import com.mivevex.app.view.web.ATURLViewController;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Homepage and price links, PDFs, magazines and videos, news, retailers. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends AppTestBase {

	/** Confirms the leave-the-app dialog and gives the browser's intent. */
	private static Intent leave(String message) throws Exception {
		// Pressing the positive button starts an intent that Robolectric records. The wait then
		// holds until the current screen has one, and the intent is taken off the queue so the
		// next call sees only its own.
		AppHost.waitForAlert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> shadowOf(AppHost.current()).peekNextStartedActivity() != null);
		return shadowOf(AppHost.current()).getNextStartedActivity();
	}

	private static ListView moreRow(String row) throws Exception {
		Main main = AppHost.startMain();
		// The fourth tab is the More list, and its rows must be loaded before one can be clicked.
		ListView more = AppHost.waitForRows(((ATMoreListViewController) AppHost.openTab(main, 3)).getListView());
		AppHost.clickRow(more, row);
		return more;
	}

	@Test
	public void homepageAndPriceLinksAreResolvedThenOpened() throws Exception {
		DetailTest.openCellOf("Families", ATProductListViewController.class, 0);
		final ATFamilyViewController family = AppHost.waitForScreen(ATFamilyViewController.class);
		AppHost.waitFor(() -> family.family != null);
		ViewGroup toolbar = (ViewGroup) ((ViewGroup) family.findViewById(R.id.bottom_bar)).getChildAt(0);
		// The third toolbar button leads to the homepage and the fourth to the price list, each
		// through its own alert text.
		toolbar.getChildAt(2).performClick();
		assertEquals("http://www.acme.example/", leave("You will leave the application for homepage").getDataString());
		toolbar.getChildAt(3).performClick();
		assertEquals("http://www.acme.example/prices", leave("You will leave the application for price list").getDataString());
	}

	@Test
	public void retailerRowOpensItsHomepage() throws Exception {
		moreRow("Retailers");
		ATRetailerListViewController retailers = AppHost.waitForScreen(ATRetailerListViewController.class);
		ListView list = AppHost.waitForRows(retailers.getListView());
		// A retailer row shows its address and its homepage on two lines of one text.
		assertTrue(AppHost.rowTexts(list).contains("Hauptstrasse 1, Berlin\nhttp://www.moebel.example/"));
		AppHost.clickRow(list, "Moebel Haus");
		assertEquals("http://www.moebel.example/", leave("You will leave the application for homepage").getDataString());
	}

	@Test
	public void magazineRowDownloadsItsPdfOnceAndOpensIt() throws Exception {
		moreRow("Magazines");
		ATMagazineListViewController magazines = AppHost.waitForScreen(ATMagazineListViewController.class);
		ListView list = AppHost.waitForRows(magazines.getListView());
		AppHost.clickRow(list, "Spring issue");
		Intent viewer = leave("You will leave the application for pdf");
		assertEquals("application/pdf", viewer.getType());
		// The first open downloads the PDF, and the file the viewer gets holds the issue's title.
		assertTrue(FileUtils.readFileToString(new File(viewer.getData().getPath()), "ISO-8859-1").contains("(Spring issue)"));
		int asked = AppHost.server().requests.size();
		AppHost.clickRow(list, "Spring issue");
		assertEquals(viewer.getData(), leave("You will leave the application for pdf").getData());
		// A second open reuses the same file URI without another server request, so the downloaded
		// file is kept and found again.
		assertEquals(asked, AppHost.server().requests.size());

		AppHost.clickRow(list, "Winter issue");
		AppHost.waitForAlert("You will leave the application for pdf").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A magazine whose download fails shows an "error" toast and leaves nothing cached for its
		// URL.
		AppHost.waitFor(() -> "error".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Controller.getInstance().requestExistsInCache(ATAppSettings.SERVER + "/files/winter.pdf"));
	}

	@Test
	public void videoRowOpensItsPage() throws Exception {
		moreRow("Videos");
		ATVideoListViewController videos = AppHost.waitForScreen(ATVideoListViewController.class);
		AppHost.clickRow(AppHost.waitForRows(videos.getListView()), "Making of Chair One");
		ATURLViewController page = AppHost.waitForScreen(ATURLViewController.class);
		// A video row opens an in-app web screen that loads the video page URL.
		assertEquals("http://localhost:8765/web/video.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void newsListCutsLongTextsAndOpensADetailWithItsLinks() throws Exception {
		AppHost.startMain();
		ATCatalogViewController catalog = (ATCatalogViewController) AppHost.current();
		AppHost.clickRow(AppHost.waitForRows(catalog.getListView()), "News");
		final ATNewsViewController news = AppHost.waitForScreen(ATNewsViewController.class);
		AppHost.waitFor(() -> AppHost.descendants(news.findViewById(R.id.contentView)).size() > 1);
		ListView list = AppHost.waitForRows((ListView) ((ViewGroup) news.findViewById(R.id.contentView)).getChildAt(0));
		// The second row's text is its title, a line break and a body that is cut so the whole
		// text is 103 characters long and ends in "...".
		String fair = AppHost.rowTexts(list).get(1);
		assertEquals(103, fair.length());
		assertTrue(fair.startsWith("Fair\nMeet us") && fair.endsWith("..."));

		// A row is clicked by its full text, title and body joined by a line break.
		AppHost.clickRow(list, "New colours\nChair One now comes in black.");
		final ATNewsFeedDetailViewController detail = AppHost.waitForScreen(ATNewsFeedDetailViewController.class);
		// The detail is ready once it shows two buttons, and it must also contain an image view.
		AppHost.waitFor(() -> AppHost.buttons(detail.findViewById(R.id.scrollview)).size() == 2);
		boolean image = false;
		for (android.view.View v : AppHost.descendants(detail.findViewById(R.id.scrollview))) {
			image |= v instanceof ResizableImageView;
		}
		assertTrue(image);
		assertTrue(AppHost.allTexts(detail.findViewById(R.id.scrollview)).contains("Chair One now comes in black."));
		// recreate() tears the detail down and builds it again from the same intent, and the
		// rebuilt screen must show both buttons as well.
		final ATNewsFeedDetailViewController again = Robolectric.buildActivity(ATNewsFeedDetailViewController.class, detail.getIntent()).setup().recreate().get();
		AppHost.waitFor(() -> AppHost.buttons(again.findViewById(R.id.scrollview)).size() == 2);
		// The second button opens the news item's link through the homepage alert.
		Button link = AppHost.buttons(detail.findViewById(R.id.scrollview)).get(1);
		link.performClick();
		assertEquals("http://www.acme.example/news", leave("You will leave the application for homepage").getDataString());
	}

	@Test
	public void htmlNewsIsShownAsItsPage() throws Exception {
		moreRow("News page");
		final ATNewsViewController news = AppHost.waitForScreen(ATNewsViewController.class);
		AppHost.waitFor(() -> ((ViewGroup) news.findViewById(R.id.contentView)).getChildCount() > 0);
		WebView page = (WebView) ((ViewGroup) news.findViewById(R.id.contentView)).getChildAt(0);
		// HTML news is loaded into a WebView through loadDataWithBaseURL, and the page text holds
		// the news item.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("New colours for Chair One."));

		// left before its reply arrives
		final java.util.List<String> requests = AppHost.server().requests;
		final int asked = requests.size();
		// A second news screen is created and destroyed at once, and the wait confirms that its
		// request still reached the server.
		Robolectric.buildActivity(ATNewsViewController.class, news.getIntent()).create().destroy();
		AppHost.waitFor(() -> requests.size() > asked);
		// The sleep and the final wait let the reply arrive and be handled after the screen is
		// gone.
		Thread.sleep(300);
		AppHost.waitFor(() -> true);
	}
}
