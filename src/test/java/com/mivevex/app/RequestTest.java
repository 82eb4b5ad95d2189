/*
 * Checks the request layer's cache branches through the catalog and more tabs. Opening the catalog
 * twice must end in a 304 from the server while the cached rows are still shown. With the network
 * off, a cached reply must be served without any request, and an uncached screen must show the
 * no-connection error. Each check relies on the server's live request log.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorvotec.app.R;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.view.catalog.ATCatalogViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import contentserver.ContentServer;

/** ATVSRRequest's branches: a 304 and no network are served from the cache, or report no connection. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest extends AppTestBase {

	private static final String CATALOG = ATAppSettings.MIVEVEX_SETTING_INTERFACE_URL + "promat/getCatalog/id/1";

	/** The catalog screen's rows, once its reply and the reply's ETag are stored. */
	private static ListAdapter rows(Activity screen) throws InterruptedException {
		final ATCatalogViewController catalog = (ATCatalogViewController) screen;
		// Waiting for a stored ETag as well as an adapter ensures the reply is cached before the
		// next request, which can then be conditional.
		AppHost.waitFor(() -> catalog.getListView().getAdapter() != null && !Controller.getInstance().retrieveETagFromCache(CATALOG).isEmpty());
		return catalog.getListView().getAdapter();
	}

	@Test
	public void repeatedRequestAnswered304IsServedFromTheCache() throws Exception {
		Main main = AppHost.startMain();
		ContentServer server = AppHost.server();
		assertEquals(10, rows(AppHost.openTab(main, 0)).getCount());
		// The server's request list grows while the test runs, so its last entry is read after the
		// second open.
		List<String> requests = server.requests;
		assertEquals(10, rows(AppHost.openTab(main, 0)).getCount());
		// The second open sends the stored ETag, the server answers 304, and the ten rows still
		// come from the cache.
		assertEquals("GET /api/promat/getCatalog/id/1 304", requests.get(requests.size() - 1));
	}

	@Test
	public void offlineACachedRequestIsServedAndAnUncachedOneReportsNoConnection() throws Exception {
		Main main = AppHost.startMain();
		assertEquals(10, rows(AppHost.openTab(main, 0)).getCount());
		AppHost.setOnline(false);
		// The request count is taken before the offline opens; an unchanged count at the end shows
		// that neither screen reached the server.
		int asked = AppHost.server().requests.size();
		assertEquals(10, rows(AppHost.openTab(main, 0)).getCount());
		final Activity more = AppHost.openTab(main, 3);
		final TextView error = (TextView) more.findViewById(R.id.error);
		AppHost.waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("No Internet Connection!", error.getText().toString());
		assertEquals(asked, AppHost.server().requests.size());
	}
}
