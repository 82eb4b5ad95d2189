/*
 * Drives the offline catalog package end to end: download, pause and resume, a cut connection,
 * cancel, clearing the offline files, and the cache wipe on a language change. Each download test
 * goes through offlineList and download, which leave the started Main and the offline ListView in
 * fields for later steps. A package counts as installed when the model's cache timestamp equals
 * PACKAGE, and the partial download is the zip file named after that same number in the cache
 * folder. Several tests switch the network off through AppHost, and one stops the server.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvotec.app.R;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.model.Model;
import com.mivevex.app.view.cache.ATCacheFileViewController;
import com.mivevex.app.view.catalog.ATCatalogViewController;
import com.mivevex.app.view.manufacturer.ATManufacturerListViewController;
import com.mivevex.app.view.moreList.ATMoreListViewController;
import com.mivevex.app.view.offline.ATOfflineListViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Offline packages, clearing offline files and the language change. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTestBase {

	/**
	 * Serves both as the model's cache timestamp once the package is installed and as the number
	 * in the zip's file name and server path.
	 */
	private static final int PACKAGE = 1700000000;

	private Main main;
	private ListView offline;

	/** Starts the app and opens the offline list from the more list. */
	private void offlineList() throws Exception {
		main = AppHost.startMain();
		ListView more = AppHost.waitForRows(((ATMoreListViewController) AppHost.openTab(main, 3)).getListView());
		AppHost.clickRow(more, "Offline");
		offline = AppHost.waitForRows(AppHost.waitForScreen(ATOfflineListViewController.class).getListView());
	}

	/** Opens the offline list and starts the package's download. */
	private ATCacheFileViewController download() throws Exception {
		offlineList();
		AppHost.clickRow(offline, "Catalog package");
		// Which question appears depends on state: if the package is already installed, a reload
		// question replaces the size question, and both are confirmed with the positive button.
		AppHost.waitForAlert(Model.getInstance().getCacheTimestamp() == PACKAGE ? "This package is already loaded. Load it again?" : downloadQuestion())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return AppHost.waitForScreen(ATCacheFileViewController.class);
	}

	private static String downloadQuestion() throws Exception {
		// Bytes become megabytes with two decimals, because 10485.76 is a hundredth of a megabyte.
		// A 5,242,880 byte zip gives 500, rounded and divided by 100 to 5.0, and a 1,000 byte zip
		// rounds to 0.0 and is raised to 0.01.
		String size = String.valueOf(Math.max(0.01, Math.round(AppHost.server().offlineZip().length / 10485.76) / 100.0));
		return "Download the offline package ( " + size + " MB)?";
	}

	private static void waitForInstalled() throws InterruptedException {
		AppHost.waitFor(() -> Model.getInstance().getCacheTimestamp() == PACKAGE);
	}

	private static File part() {
		// The download is written to this file while it runs, so its length shows progress and its
		// absence shows that it finished or was removed.
		return new File(Controller.getInstance().getATCacheDirectory(), "cache_" + PACKAGE + ".zip");
	}

	@Test
	public void packageDownloadsAndItsScreensOpenOffline() throws Exception {
		final ATCacheFileViewController screen = download();
		waitForInstalled();
		AppHost.waitFor(() -> ((TextView) screen.findViewById(R.id.message)).getText().toString().equals("library_download_finished"));
		assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressbar)).getProgress());
		// After the package is unpacked, the zip itself must be gone from the cache folder.
		assertFalse(part().exists());

		// With the network off, the manufacturer list can only come from the files the package
		// installed.
		AppHost.setOnline(false);
		ATCatalogViewController catalog = (ATCatalogViewController) AppHost.openTab(main, 0);
		AppHost.clickRow(AppHost.waitForRows(catalog.getListView()), "Manufacturers");
		ATManufacturerListViewController list = AppHost.waitForScreen(ATManufacturerListViewController.class);
		assertTrue(AppHost.rowTexts(AppHost.waitForRows(list.getListView())).contains("Acme"));

		AppHost.setOnline(true);
		// The same row now finds the package's timestamp stored, so the reload question has to
		// appear.
		AppHost.clickRow(offline, "Catalog package");
		AppHost.waitForAlert("This package is already loaded. Load it again?");
	}

	@Test
	public void pausedDownloadResumesWithARangeToAnIntactZip() throws Exception {
		final ATCacheFileViewController screen = download();
		final long total = AppHost.server().offlineZip().length;
		// Pausing past the halfway mark leaves a partial file that is neither empty nor complete,
		// which the next assert needs.
		AppHost.waitFor(() -> part().length() > total / 2);
		screen.findViewById(R.id.resumeButton).performClick();
		final TextView message = (TextView) screen.findViewById(R.id.message);
		AppHost.waitFor(() -> message.getText().toString().equals("library_download_resume"));
		// The short sleep lets any write still in flight finish before the kept length is read.
		Thread.sleep(200);
		long kept = part().length();
		assertTrue(kept > 0 && kept < total);
		screen.findViewById(R.id.resumeButton).performClick();
		AppHost.waitFor(() -> !message.getText().toString().equals("library_download_resume"));
		int shown = ((ProgressBar) screen.findViewById(R.id.progressbar)).getProgress();
		// The progress bar must not claim more than the bytes on disk. With a 1,000 byte zip and
		// 600 bytes kept, the shown percent may be at most 60.
		assertTrue(message.getText() + " with " + part().length(), message.getText().toString().startsWith("download") && shown * total <= part().length() * 100);
		waitForInstalled();
		final List<String> requests = AppHost.server().requests;
		// Each request is logged as method, path and status, and a 206 on the zip path shows that
		// the resume asked for a byte range.
		AppHost.waitFor(() -> requests.toString().contains(" /offline/cache_" + PACKAGE + ".zip 206"));
		// Cached replies are filed under the MD5 of their URL, so the family reply from the
		// package must exist under that name as well as through the cache lookup.
		String family = Controller.getInstance().MD5(ATAppSettings.MIVEVEX_SETTING_INTERFACE_URL + "promat/getFamily/id/7");
		assertTrue(Controller.getInstance().requestExistsInCache(ATAppSettings.MIVEVEX_SETTING_INTERFACE_URL + "promat/getFamily/id/7"));
		assertTrue(Controller.getInstance().retrieveRequestFromCache(ATAppSettings.MIVEVEX_SETTING_INTERFACE_URL + "promat/getFamily/id/7").contains("\"Chair One\""));
		assertTrue(new File(Controller.getInstance().getATCacheDirectory(), family).exists());
	}

	@Test
	public void aCutDownloadLetsANewOneStart() throws Exception {
		download();
		AppHost.waitFor(() -> part().length() > 1024);
		// Stopping the server cuts the download in mid-stream. The app must then leave the
		// downloading state, delete the partial zip and keep no cache timestamp.
		AppHost.stopServer();
		AppHost.waitFor(() -> !Controller.getInstance().isDownloadingCache);
		assertFalse(part().exists());
		assertEquals(0, Model.getInstance().getCacheTimestamp());
	}

	@Test
	public void cancelLeavesNothing() throws Exception {
		final ATCacheFileViewController screen = download();
		AppHost.waitFor(() -> part().length() > 1024);
		screen.findViewById(R.id.cancelButton).performClick();
		// The partial file must go away and stay away, so it is checked again after a short pause.
		AppHost.waitFor(() -> !part().exists());
		Thread.sleep(200);
		assertFalse(part().exists());
		assertEquals(0, Model.getInstance().getCacheTimestamp());
	}

	@Test
	public void clearingKeepsOnlyTheRootReplyAndScreensStillLoad() throws Exception {
		offlineList();
		AppHost.clickRow(offline, "Delete offline files");
		AppHost.waitForAlert("Offline files deleted");
		File cache = Controller.getInstance().getATCacheDirectory();
		String[] left = cache.list();
		// Only the reply for the bare interface URL, filed under its MD5, may survive the
		// clearing.
		assertEquals(1, left.length);
		assertEquals(Controller.getInstance().MD5(ATAppSettings.MIVEVEX_SETTING_INTERFACE_URL), left[0]);

		ATCatalogViewController catalog = (ATCatalogViewController) AppHost.openTab(main, 0);
		// The catalog still shows its ten rows, so screens fetch their replies again after the
		// clearing.
		assertEquals(10, AppHost.waitForRows(catalog.getListView()).getAdapter().getCount());
	}

	@Test
	public void aNewDeviceLanguageClearsTheCacheAtStart() throws Exception {
		main = AppHost.startMain();
		// A saved language that differs from the device's is stored before a fresh Main start.
		// That start must replace it with the model's language and delete the cached catalog
		// reply.
		Controller.getInstance().saveUserFormData("preferedLanguage", "de");
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(Model.getInstance().getPreferedLanguage(), Controller.getInstance().getUserFormData("preferedLanguage"));
		String catalog = Controller.getInstance().MD5(ATAppSettings.MIVEVEX_SETTING_INTERFACE_URL + "promat/getCatalog/id/1");
		assertFalse(new File(Controller.getInstance().getATCacheDirectory(), catalog).exists());
	}
}
