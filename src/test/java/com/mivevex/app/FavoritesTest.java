/*
 * Drives the favourites feature through the app's screens under Robolectric. One helper opens a
 * product detail screen and another taps a toolbar button and returns the entries of the
 * favourites dialog that follows. The single test chains several steps: it adds a product, reads
 * what was stored, downloads the favourites as a PDF and lists them in a grid. It then hands that
 * screen its intent again and deletes one favourite in edit mode. The steps depend on their order,
 * because the download entry appears once a favourite exists, and the final count of 1 relies on
 * the two favourites stored earlier.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.dorvotec.app.R;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.favorites.ATFavoriteJSONItem;
import com.mivevex.app.model.favorites.ATFavoriteJSONModel;
import com.mivevex.app.view.family.ATFamilyViewController;
import com.mivevex.app.view.favorites.ATFavoriteListViewController;
import com.mivevex.app.view.product.ATProductViewController;
import com.mivevex.app.view.productList.ATProductListViewController;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** The favourites tool list, add, the favourites grid with edit and delete, the PDF. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestBase {

	/**
	 * Opens the first cell of the Families list, waits until the family screen has an adapter and
	 * picks the product row. It then waits until the product screen's family field is set, so
	 * callers can use that screen's toolbar at once.
	 */
	private static ATProductViewController product() throws Exception {
		DetailTest.openCellOf("Families", ATProductListViewController.class, 0);
		final ATFamilyViewController family = AppHost.waitForScreen(ATFamilyViewController.class);
		AppHost.waitFor(() -> family.getListView().getAdapter() != null);
		AppHost.clickRow(family.getListView(), "Chair One, walnut");
		final ATProductViewController product = AppHost.waitForScreen(ATProductViewController.class);
		AppHost.waitFor(() -> product.family != null);
		return product;
	}

	/** Taps the favourites button of the screen's toolbar and gives the dialog's entries. */
	private static String tools(android.app.Activity screen, int button) throws Exception {
		// Counting the dialogs before the click lets the wait tell the new favourites dialog apart
		// from any older dialog that has the same title.
		int shown = ShadowDialog.getShownDialogs().size();
		((ViewGroup) ((ViewGroup) screen.findViewById(R.id.bottom_bar)).getChildAt(0)).getChildAt(button).performClick();
		AppHost.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Favorites".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		// Arrays.toString gives text such as "[Add to favorites, Show favorites]", which the test
		// compares whole, so both the order and the number of entries matter.
		return Arrays.toString(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());
	}

	@Test
	public void addShowDeleteAndDownload() throws Exception {
		ATProductViewController product = product();
		assertEquals("[Add to favorites, Show favorites]", tools(product, 0));
		AppHost.choose("Favorites", "Add to favorites");
		// The cache is cleared before a fresh model is built, so the assertions that follow check
		// the stored list of favourites.
		Controller.getInstance().clearCache(false);
		ATFavoriteJSONModel stored = new ATFavoriteJSONModel();
		assertEquals(1, stored.dataProvider.size());
		assertEquals("/promat/getProduct/id/702", stored.dataProvider.get(0).link);
		assertEquals("http://localhost:8765/img/product.png", stored.dataProvider.get(0).image);

		// With one favourite stored, the same dialog gains a third entry for the download.
		assertEquals("[Add to favorites, Show favorites, Download favorites]", tools(product, 0));
		AppHost.choose("Favorites", "Download favorites");
		// Confirming the leave-the-app alert makes the screen start a viewer intent. Robolectric
		// records that intent instead of launching it, and the next wait picks it up.
		AppHost.waitForAlert("Open link in Safari").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> shadowOf(AppHost.current()).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(AppHost.current()).getNextStartedActivity();
		assertEquals("application/pdf", viewer.getType());
		// Reading as ISO-8859-1 maps each byte of the PDF to one char, so the binary file can be
		// searched for its header and text markers.
		String pdf = FileUtils.readFileToString(new File(viewer.getData().getPath()), "ISO-8859-1");
		assertTrue(pdf.startsWith("%PDF") && pdf.contains("(702 Chair One, walnut)"));
		// The fake server's request log must hold the PDF request answered with status 200.
		assertTrue(AppHost.server().requests.contains("GET /pdf/1/generate_pdf/NzAy/2 200"));

		// An item whose image URL holds a comma is added straight through the model. The grid then
		// has two stored favourites to show.
		ATFavoriteJSONItem odd = new ATFavoriteJSONItem();
		odd.image = "http://localhost:8765/img/a,b.png";
		stored = new ATFavoriteJSONModel();
		stored.addToFavorites(odd);
		stored.saveFavorites();
		tools(product, 0);
		AppHost.choose("Favorites", "Show favorites");
		final ATFavoriteListViewController favorites = AppHost.waitForScreen(ATFavoriteListViewController.class);
		GridView grid = AppHost.waitForRows((GridView) favorites.findViewById(R.id.android_gridview));
		assertEquals(2, grid.getAdapter().getCount());
		// Delivering the screen's own intent again must not add cells, so the count stays at 2.
		new Instrumentation().callActivityOnNewIntent(favorites, favorites.getIntent());
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("[Download favorites]", tools(favorites, 0));
		((Dialog) ShadowDialog.getLatestDialog()).dismiss();

		// Every title bar button labelled Edit is clicked, which switches the grid into edit mode
		// before a cell is tapped.
		for (Button b : AppHost.buttons(favorites.findViewById(R.id.titlebar))) {
			if (b.getText().toString().equals("Edit")) {
				b.performClick();
			}
		}
		// The first cell is tapped, then the first toolbar button, and the stored list drops from
		// 2 favourites to 1.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		((ViewGroup) ((ViewGroup) favorites.findViewById(R.id.bottom_bar)).getChildAt(0)).getChildAt(0).performClick();
		assertEquals(1, new ATFavoriteJSONModel().dataProvider.size());
	}
}
