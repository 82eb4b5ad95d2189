/*
 * Tests the catalog's manufacturer, top-partner and designer lists, and the parser behind the
 * manufacturer list. Helpers open a list screen from a catalog row, read the first text of every
 * row, and wait until those texts join into an expected string. The list tests type into the
 * search field and pick filter options through chained dialogs. They then check that cancelling
 * the filter dialog or pressing the close button brings the full list back. In the expected
 * strings, single letters are section rows that sit before the names starting with them.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.dorvotec.app.R;
import com.mivevex.app.core.parser.ParserGetManufacturerList;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATManufacturerVO;
import com.mivevex.app.view.catalog.ATCatalogViewController;
import com.mivevex.app.view.designer.ATDesignerListViewController;
import com.mivevex.app.view.manufacturer.ATManufacturerListViewController;
import com.mivevex.app.view.productList.ATProductListViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Manufacturer, top-partner and designer lists, searched and filtered. */
@RunWith(RobolectricTestRunner.class)
public class FindTest extends AppTestBase {

	/**
	 * Clicks the named row of the catalog screen that is current, then waits for the target list
	 * screen and for its rows. Callers therefore get a list that is already filled.
	 */
	private static <T extends android.app.ListActivity> T openFromCatalog(String row, Class<T> screen) throws Exception {
		ATCatalogViewController catalog = (ATCatalogViewController) AppHost.current();
		AppHost.clickRow(AppHost.waitForRows(catalog.getListView()), row);
		T list = AppHost.waitForScreen(screen);
		AppHost.waitForRows(list.getListView());
		return list;
	}

	/**
	 * Builds each row view fresh from the adapter and takes its first text, so section letters and
	 * names appear in their list order.
	 */
	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(AppHost.allTexts(list.getAdapter().getView(i, null, list)).get(0));
		}
		return names;
	}

	private static void waitForRows(final ListView list, final String rows) throws InterruptedException {
		// Comparing the joined string lets the wait ride out the list being refilled after a
		// search or filter change.
		AppHost.waitFor(() -> rows(list).toString().equals(rows));
	}

	/** Opens the filter dialog and cancels it, as the back key does. */
	private static void cancelFilter(android.app.Activity screen, final String title) throws InterruptedException {
		screen.findViewById(R.id.filter_button).performClick();
		// cancel() takes the dialog's cancel path instead of choosing an entry, and each caller
		// then expects the unfiltered list to return.
		AppHost.waitForDialog(dialog -> title.equals(String.valueOf(shadowOf(dialog).getTitle()))).cancel();
	}

	@Test
	public void manufacturersSearchedFilteredAndOpened() throws Exception {
		AppHost.startMain();
		ATManufacturerListViewController screen = openFromCatalog("Manufacturers", ATManufacturerListViewController.class);
		ListView list = screen.getListView();
		assertEquals("[A, Acme, B, Birch and Company Furniture, C, Corvo]", rows(list).toString());

		((EditText) screen.findViewById(R.id.searchinput)).setText("co");
		// Typing "co" narrows the list to a single name and drops every section row. Clearing the
		// field restores all six rows.
		waitForRows(list, "[Corvo]");
		((EditText) screen.findViewById(R.id.searchinput)).setText("");
		waitForRows(list, "[A, Acme, B, Birch and Company Furniture, C, Corvo]");

		screen.findViewById(R.id.filter_button).performClick();
		AppHost.choose("Manufacturer filter", "Country");
		AppHost.choose("Country", "Italy");
		// The country filter keeps two manufacturers. The A section disappears with its only name,
		// while B and C stay in front of their names.
		waitForRows(list, "[B, Birch and Company Furniture, C, Corvo]");
		cancelFilter(screen, "Manufacturer filter");
		waitForRows(list, "[A, Acme, B, Birch and Company Furniture, C, Corvo]");
		screen.findViewById(R.id.filter_button).performClick();
		AppHost.choose("Manufacturer filter", "Country");
		AppHost.choose("Country", "Italy");
		waitForRows(list, "[B, Birch and Company Furniture, C, Corvo]");
		// The close button clears the filter just as cancelling the dialog did above.
		screen.findViewById(R.id.close_button).performClick();
		waitForRows(list, "[A, Acme, B, Birch and Company Furniture, C, Corvo]");

		// Opening a manufacturer row leads to a product list screen.
		AppHost.clickRow(list, "Corvo");
		AppHost.waitForScreen(ATProductListViewController.class);
	}

	@Test
	public void topPartnersListTheirManufacturers() throws Exception {
		AppHost.startMain();
		ATManufacturerListViewController screen = openFromCatalog("Top partners", ATManufacturerListViewController.class);
		// Top partners use the same screen class and show a subset of the manufacturers, still
		// with their section letters.
		assertEquals("[A, Acme, C, Corvo]", rows(screen.getListView()).toString());
	}

	@Test
	public void designersSearchedAndFilteredByManufacturer() throws Exception {
		AppHost.startMain();
		ATDesignerListViewController screen = openFromCatalog("Designers", ATDesignerListViewController.class);
		ListView list = screen.getListView();
		assertEquals("[A, Anna Berg, B, Bruno Conti, C, Carla Ott, D, Dora Lind]", rows(list).toString());
		((EditText) screen.findViewById(R.id.searchinput)).setText("car");
		waitForRows(list, "[Carla Ott]");
		((EditText) screen.findViewById(R.id.searchinput)).setText("");

		screen.findViewById(R.id.filter_button).performClick();
		AppHost.choose("Designer filter", "Manufacturer");
		AppHost.choose("Manufacturer", "Corvo");
		// Filtering by a manufacturer keeps the two designers the fake data links to it, each
		// behind its letter.
		waitForRows(list, "[B, Bruno Conti, C, Carla Ott]");
		cancelFilter(screen, "Designer filter");
		waitForRows(list, "[A, Anna Berg, B, Bruno Conti, C, Carla Ott, D, Dora Lind]");
	}

	@Test
	public void parserInsertsASectionRowAtEachNewLetterAndDropsOneItemFilters() throws Exception {
		AppHost.startMain();
		ParserGetManufacturerList parser = new ParserGetManufacturerList();
		// Worked example: abc_list gives A and D with abc_id 1 and 2. Alpha and Atlas have abc_id
		// 1 and Delta has 2, so the output is A, Alpha, Atlas, D, Delta. Items are grouped under
		// their letter even though Delta sits between Alpha and Atlas in the input.
		parser.parse("{\"meta\":{\"page_title\":\"M\",\"image_host\":\"h/\"},"
				+ "\"filters\":[{\"_attributes\":{\"title\":\"Country\",\"template\":\"t\",\"link_prefix\":\"/c/\"},\"0\":{\"id\":1,\"name\":\"Italy\",\"link\":\"it\",\"template\":\"t\"}}],"
				+ "\"abc_list\":{\"0\":{\"name\":\"A\"},\"1\":{\"name\":\"D\"}},"
				+ "\"list\":{\"_attributes\":{\"template\":\"getFamilyList\",\"link_prefix\":\"\"},"
				+ "\"0\":{\"id\":1,\"abc_id\":1,\"name\":\"Alpha\",\"link\":\"/a\",\"template\":\"x\",\"logo\":\"a.png\"},"
				+ "\"1\":{\"id\":2,\"abc_id\":2,\"name\":\"Delta\",\"link\":\"/d\",\"template\":\"x\",\"logo\":\"d.png\"},"
				+ "\"2\":{\"id\":3,\"abc_id\":1,\"name\":\"Atlas\",\"link\":\"/b\",\"template\":\"x\",\"logo\":\"b.png\"}}}");
		List<String> names = new ArrayList<String>();
		for (ATManufacturerVO vo : parser.dataProvider) {
			names.add(vo.name);
		}
		assertEquals("[A, Alpha, Atlas, D, Delta]", names.toString());
		// The only filter in the input, Country, offers a single option, and the model's
		// manufacturer filter list stays empty afterwards.
		assertTrue(Model.getInstance().manufacturerFilters.isEmpty());
	}
}
