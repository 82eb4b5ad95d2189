/*
 * Runs the catalog's detail screens in Robolectric against the content server, opening a grid from
 * the catalog tab and following taps into family, project and product screens. Each test starts
 * Main again through AppHost, which resets Model first. Screens fill from replies that arrive
 * asynchronously, so each check waits on the main looper for the expected title, rows or screen
 * before asserting.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvotec.app.R;
import com.mivevex.app.component.DDGallery;
import com.mivevex.app.core.parser.ParserGetProject;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.view.catalog.ATCatalogViewController;
import com.mivevex.app.view.family.ATFamilyViewController;
import com.mivevex.app.view.product.ATProductViewController;
import com.mivevex.app.view.productList.ATProductListViewController;
import com.mivevex.app.view.project.ATProjectViewController;
import com.mivevex.app.view.projectList.ATProjectListViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Project list and detail, family detail, product detail. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestBase {

	/**
	 * Detail screens show their image position here, such as "1 of 2", which tells a test that the
	 * screen's data has arrived.
	 */
	private static String title(android.app.Activity screen) {
		return ((TextView) screen.findViewById(R.id.titlebar_title)).getText().toString();
	}

	private static void waitForTitle(final android.app.Activity screen, final String title) throws InterruptedException {
		AppHost.waitFor(() -> title.equals(title(screen)));
	}

	/** Opens a catalog row whose screen is a grid, and taps one of the grid's cells. */
	static android.app.Activity openCellOf(String row, Class<? extends android.app.Activity> grid, int cell) throws Exception {
		AppHost.startMain();
		ATCatalogViewController catalog = (ATCatalogViewController) AppHost.current();
		// Rows come from a reply, so the test waits for the list before it looks for a row by its
		// text.
		AppHost.clickRow(AppHost.waitForRows(catalog.getListView()), row);
		android.app.Activity screen = AppHost.waitForScreen(grid);
		GridView cells = AppHost.waitForRows((GridView) screen.findViewById(R.id.android_gridview));
		// No row view is passed and the id is 0, so the grid's click handling has to work from the
		// position alone.
		cells.performItemClick(null, cell, 0);
		return screen;
	}

	private static ATFamilyViewController family() throws Exception {
		openCellOf("Families", ATProductListViewController.class, 0);
		final ATFamilyViewController family = AppHost.waitForScreen(ATFamilyViewController.class);
		// The family data and its list adapter are set separately, so the test waits for both
		// before reading either.
		AppHost.waitFor(() -> family.family != null && family.getListView().getAdapter() != null);
		return family;
	}

	@Test
	public void familyShowsItsHeaderRowsAndToolbar() throws Exception {
		ATFamilyViewController family = family();
		assertEquals("Chair One", ((TextView) family.findViewById(R.id.header_title)).getText().toString());
		assertTrue(AppHost.rowTexts(family.getListView()).containsAll(java.util.Arrays.asList("Chair One, oak", "Chair One, walnut", "Chair One, black")));
		// The bottom bar's first child holds the toolbar's buttons, four of them for a family.
		ViewGroup toolbar = (ViewGroup) ((ViewGroup) family.findViewById(R.id.bottom_bar)).getChildAt(0);
		assertEquals(4, toolbar.getChildCount());

		AppHost.clickRow(family.getListView(), "Chair One, walnut");
		ATProductViewController product = AppHost.waitForScreen(ATProductViewController.class);
		// Tapping the second row still opens at "1 of 2", so the title counts the product's own
		// images, not the row it came from.
		waitForTitle(product, "1 of 2");
		assertEquals("Chair One, walnut", ((TextView) product.findViewById(R.id.infoview_title)).getText().toString());
	}

	@Test
	public void familyWithoutProductsShowsNoRows() throws Exception {
		AppHost.startMain();
		// Built straight from its link and template extras rather than through the catalog; this
		// family has no products, so its adapter exists but is empty.
		Intent intent = new Intent().putExtra(ExtrasKeys.LINK, "/promat/getFamily/id/20").putExtra(ExtrasKeys.TEMPLATE, Template.GET_FAMILY);
		final ATFamilyViewController family = Robolectric.buildActivity(ATFamilyViewController.class, intent).setup().get();
		AppHost.waitFor(() -> family.family != null && family.getListView().getAdapter() != null);
		assertEquals(0, family.getListView().getAdapter().getCount());
	}

	@Test
	public void familyHeaderOpensTheFamilysGallery() throws Exception {
		ATFamilyViewController family = family();
		family.findViewById(R.id.family_header).performClick();
		ATProductViewController gallery = AppHost.waitForScreen(ATProductViewController.class);
		waitForTitle(gallery, "1 of 3");
	}

	@Test
	public void familyProjectBoxOpensTheProjectAtItsImage() throws Exception {
		ATFamilyViewController family = family();
		android.view.View box = family.findViewById(R.id.project_view);
		// The box is placed below the list and above the bottom bar only once it is visible and
		// has a height.
		AppHost.waitFor(() -> box.getVisibility() == android.view.View.VISIBLE && box.getHeight() > 0);
		assertTrue(family.getListView().getBottom() <= box.getTop());
		assertTrue(box.getBottom() <= family.findViewById(R.id.bottom_bar).getTop());
		box.performClick();
		ATProjectViewController project = AppHost.waitForScreen(ATProjectViewController.class);
		waitForTitle(project, "2 of 2");
	}

	@Test
	public void productGallerySwipesAndCutsLongInfoLines() throws Exception {
		openCellOf("Families", ATProductListViewController.class, 1);
		final ATFamilyViewController tables = AppHost.waitForScreen(ATFamilyViewController.class);
		AppHost.waitFor(() -> tables.getListView().getAdapter() != null);
		AppHost.clickRow(tables.getListView(), "Table Two, oak");
		final ATProductViewController product = AppHost.waitForScreen(ATProductViewController.class);
		waitForTitle(product, "1 of 2");
		String info = ((TextView) product.findViewById(R.id.infoview_description)).getText().toString();
		// The line is cut after 30 characters, "Manufacturer: Birch and Compan", and ends with
		// three dots before its line break.
		assertTrue(info, info.contains("Manufacturer: Birch and Compan...\n"));

		DDGallery gallery = (DDGallery) ((ViewGroup) product.findViewById(R.id.subview_holder)).getChildAt(0);
		gallery.gotoNext();
		waitForTitle(product, "2 of 2");
		// The index counts from zero while the title counts from one, so "2 of 2" is index 1.
		assertEquals(1, product.currentImageIndex);
		// The gallery is measured and laid out at 320 by 400 pixels; after that it has a touch
		// listener, which create with a null first argument removes.
		gallery.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		gallery.layout(0, 0, 320, 400);
		assertNotNull(shadowOf(gallery).getOnTouchListener());
		gallery.create(null, 0, 0);
		assertNull(shadowOf(gallery).getOnTouchListener());
	}

	@Test
	public void projectListOpensAProjectWhoseProductBoxOpensTheProduct() throws Exception {
		android.app.Activity list = openCellOf("Projects", ATProjectListViewController.class, 0);
		ATProjectViewController project = AppHost.waitForScreen(ATProjectViewController.class);
		waitForTitle(project, "1 of 2");
		ParserGetProject parser = new ParserGetProject();
		// A reply with an empty item and empty lists still yields a dataProvider.
		parser.parse("{\"meta\":{\"page_title\":\"P\",\"image_host\":\"h/\"},\"item\":{},\"product_list\":[],\"project_list\":[]}");
		assertNotNull(parser.dataProvider);
		assertEquals("Hotel Nord", ((TextView) project.findViewById(R.id.infoview_title)).getText().toString());
		project.findViewById(R.id.product_item).performClick();
		ATProductViewController product = AppHost.waitForScreen(ATProductViewController.class);
		waitForTitle(product, "1 of 2");

		GridView cells = (GridView) list.findViewById(R.id.android_gridview);
		int count = cells.getAdapter().getCount();
		// Delivering the list's own intent again must not add cells, so the count is the same
		// before and after.
		new android.app.Instrumentation().callActivityOnNewIntent(list, list.getIntent());
		assertEquals(count, cells.getAdapter().getCount());
	}
}
