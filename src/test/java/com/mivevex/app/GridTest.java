/*
 * Tests the product grid, the search screen and the image loader. The grid test pages to the end
 * of the products, applies and closes filters, and opens a product. A parser test shows the paging
 * rule with fixed pages, and the search test covers the minimum query length, its hits and the
 * no-match message. Two helpers count the real products and check that a recycled cell drops the
 * "new" flag. The last test builds the screens directly to hand them a configuration change and a
 * repeated intent.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotec.app.R;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.FileCache;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetProductList;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATProductVO;
import com.mivevex.app.view.product.ATProductViewController;
import com.mivevex.app.view.productList.ATProductListViewController;
import com.mivevex.app.view.search.ATSearchListViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.util.List;

/** The product grid with paging and filters, and search. */
@RunWith(RobolectricTestRunner.class)
public class GridTest extends AppTestBase {

	/**
	 * Counts the entries whose id differs from 999999999. The grid's extra entry at position 20
	 * carries that id, so the result is the number of products.
	 */
	private static int products(List<ATProductVO> list) {
		int count = 0;
		for (ATProductVO vo : list) {
			count += vo.id == 999999999 ? 0 : 1;
		}
		return count;
	}

	/** A reused cell shows the "new" flag only for a new item. */
	private static void assertFlagFollowsTheItem(GridView grid, int newItem, int oldItem) throws InterruptedException {
		// Builds a cell for an item expected to carry the flag and waits until its flag image is
		// set.
		View cell = grid.getAdapter().getView(newItem, null, grid);
		ImageView flag = (ImageView) cell.findViewById(R.id.new_flag);
		AppHost.waitFor(() -> flag.getBackground() != null);
		// Passing that cell back as the convertView for an item without the flag must reuse the
		// same view and clear the flag, so a recycled cell does not show it.
		assertSame(cell, grid.getAdapter().getView(oldItem, cell, grid));
		assertNull(flag.getBackground());
	}

	@Test
	public void gridPagesToTheEndThenFilters() throws Exception {
		Main main = AppHost.startMain();
		final ATProductListViewController grid = (ATProductListViewController) AppHost.openTab(main, 1);
		AppHost.waitFor(() -> grid.dataProvider != null && !grid.dataProvider.isEmpty());
		// The first page holds 20 products and one extra entry at index 20.
		assertEquals(21, grid.dataProvider.size());
		assertEquals(999999999, grid.dataProvider.get(20).id);

		GridView view = (GridView) grid.findViewById(R.id.android_gridview);
		assertFlagFollowsTheItem(view, 0, 3);
		// Clicking position 20 loads the rest. The list grows to 24 entries, all of them products,
		// with no extra entry left.
		view.performItemClick(null, 20, 0);
		AppHost.waitFor(() -> grid.dataProvider.size() == 24);
		assertEquals(24, products(grid.dataProvider));

		grid.findViewById(R.id.filter_button).performClick();
		AppHost.choose("Product filter", "Manufacturer");
		AppHost.choose("Manufacturer", "Acme");
		// The manufacturer filter leaves 9 products. Adding a designer filter leaves none and
		// empties the adapter, and the close button brings back the first page of 21 entries.
		AppHost.waitFor(() -> grid.dataProvider.size() == 9);
		assertTrue(grid.dataProvider.get(0).name.startsWith("Chair One"));
		grid.findViewById(R.id.filter_button).performClick();
		AppHost.choose("Product filter", "Designer");
		AppHost.choose("Designer", "Dora Lind");
		AppHost.waitFor(() -> grid.dataProvider.isEmpty());
		assertEquals(0, view.getAdapter().getCount());
		grid.findViewById(R.id.close_button).performClick();
		AppHost.waitFor(() -> grid.dataProvider.size() == 21);

		view.performItemClick(null, 0, 0);
		AppHost.waitForScreen(ATProductViewController.class);
	}

	@Test
	public void pagingRulesShowTheMoreCellUntilAllAreLoaded() throws Exception {
		AppHost.startMain();
		Model model = Model.getInstance();
		// Worked paging example with a total of 22. Page 1 brings 20 items, which gives 21 entries
		// and sets showMoreProductsCell. Page 2 brings the last two items and clears the flag.
		StringBuilder page = new StringBuilder("{\"meta\":{\"page_title\":\"P\",\"image_host\":\"h/\"},\"list\":{\"_attributes\":{\"template\":\"getProduct\",\"link_prefix\":\"\",\"total\":\"22\"}");
		for (int i = 0; i < 20; i++) {
			page.append(",\"" + i + "\":{\"id\":" + i + ",\"name\":\"P" + i + "\",\"link\":\"/p\",\"template\":\"getProduct\",\"image\":\"p.png\"}");
		}
		// currentPage is set before each parse because the parse result depends on which page it
		// is.
		model.currentPage = 1;
		ParserGetProductList first = new ParserGetProductList();
		first.parse(page + "}}");
		assertTrue(model.showMoreProductsCell);
		assertEquals(21, first.dataProvider.size());

		model.currentPage = 2;
		ParserGetProductList last = new ParserGetProductList();
		last.parse("{\"meta\":{\"page_title\":\"P\",\"image_host\":\"h/\"},\"list\":{\"_attributes\":{\"template\":\"getProduct\",\"link_prefix\":\"\",\"total\":\"22\"},"
				+ "\"0\":{\"id\":20,\"name\":\"P20\",\"link\":\"/p\",\"template\":\"getProduct\",\"image\":\"p.png\"},\"1\":{\"id\":21,\"name\":\"P21\",\"link\":\"/p\",\"template\":\"getProduct\",\"image\":\"p.png\"}}}");
		assertFalse(model.showMoreProductsCell);
		// The second item of page 2 gets index 21, counted across all products rather than within
		// the page.
		assertEquals(21, last.dataProvider.get(1).index);
	}

	@Test
	public void searchWithThreeOrMoreCharactersShowsItsHits() throws Exception {
		Main main = AppHost.startMain();
		final ATSearchListViewController search = (ATSearchListViewController) AppHost.openTab(main, 2);
		EditText input = (EditText) search.findViewById(R.id.searchbar);
		int asked = AppHost.server().requests.size();
		// Two characters send no request, so the count of server requests is unchanged.
		input.setText("oa");
		search.findViewById(R.id.searchbutton).performClick();
		// A condition that is always true only gives pending work a turn before the count is
		// checked.
		AppHost.waitFor(() -> true);
		assertEquals(asked, AppHost.server().requests.size());

		input.setText("oak");
		search.findViewById(R.id.searchbutton).performClick();
		AppHost.waitFor(() -> search.dataProvider != null && search.dataProvider.size() == 6);
		assertEquals("Chair One, oak", search.dataProvider.get(0).name);
		assertFlagFollowsTheItem((GridView) search.findViewById(R.id.android_gridview), 0, 1);

		input.setText("zzz");
		search.findViewById(R.id.searchbutton).performClick();
		// A new search empties the grid at once. The no-match message becomes visible once the
		// reply has arrived.
		assertEquals(0, ((GridView) search.findViewById(R.id.android_gridview)).getAdapter().getCount());
		final TextView error = (TextView) search.findViewById(R.id.error);
		AppHost.waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Your search did not match any Products.", error.getText().toString());
	}

	/**
	 * A handler whose run does nothing, so the test can read the bitmap field that the loader
	 * fills.
	 */
	private static SmartImageLoaderHandler handler() {
		return new SmartImageLoaderHandler() {
			public void run() {
			}
		};
	}

	@Test
	public void imageLoaderGivesEveryWaitingHandlerItsBitmapThenServesItFromMemory() throws Exception {
		AppHost.startMain();
		SmartImageLoader loader = SmartImageLoader.getSharedInstance(RuntimeEnvironment.getApplication());
		// A query string unique to this run keeps these URLs apart from images cached by earlier
		// tests.
		String run = "?" + System.nanoTime();
		loader.getImageBitmap(new URL("http://localhost:8765/img/logo.png" + run), null, null);
		URL product = new URL("http://localhost:8765/img/product.png" + run);
		final SmartImageLoaderHandler first = handler(), second = handler(), again = handler(), scaled = handler();
		// Two handlers ask for the same URL before it is loaded, and both must receive the bitmap.
		loader.getImageBitmap(product, null, first);
		loader.getImageBitmap(product, null, second);
		AppHost.waitFor(() -> first.bitmap != null && second.bitmap != null);
		// A third request made after loading gets its bitmap before the call returns, with no
		// wait.
		loader.getImageBitmap(product, null, again);
		assertNotNull(again.bitmap);

		// The cached file is looked up under the MD5 of the URL string.
		File file = FileCache.getInstance(RuntimeEnvironment.getApplication()).getFile(Controller.getInstance().MD5(product.toString()));
		// Loading from the file with Point(20, 10) yields a bitmap exactly 20 wide and 10 high.
		loader.getImageBitmap(file, new Point(20, 10), false, scaled);
		assertEquals(20, scaled.bitmap.getWidth());
		assertEquals(10, scaled.bitmap.getHeight());
		// isValidArgument accepts a non-empty name together with a file and refuses an empty
		// string.
		assertTrue(SmartImageLoader.isValidArgument("product.png", file));
		assertFalse(SmartImageLoader.isValidArgument(""));
	}

	/** A grid and a search with their cells, handed a new intent as Android does for a screen on top. */
	@Test
	public void gridAndSearchRenderAgainOnANewIntentAndTurnBeforeTheirRows() throws Exception {
		Main main = AppHost.startMain();
		Activity tab = AppHost.openTab(main, 1);
		// onConfigurationChanged is called on a grid that is created but not yet set up, before
		// any rows exist.
		Robolectric.buildActivity(ATProductListViewController.class, tab.getIntent()).create().get().onConfigurationChanged(new Configuration());
		ActivityController<ATProductListViewController> grid = Robolectric.buildActivity(ATProductListViewController.class, tab.getIntent()).setup();
		AppHost.waitForRows((GridView) grid.get().findViewById(R.id.android_gridview));
		// Handing the loaded grid its intent again renders it anew with the same 21 cells.
		grid.newIntent(tab.getIntent());
		assertEquals(21, ((GridView) grid.get().findViewById(R.id.android_gridview)).getAdapter().getCount());

		ActivityController<ATSearchListViewController> search = Robolectric.buildActivity(ATSearchListViewController.class, AppHost.openTab(main, 2).getIntent()).setup();
		((EditText) search.get().findViewById(R.id.searchbar)).setText("oak");
		search.get().findViewById(R.id.searchbutton).performClick();
		AppHost.waitForRows((GridView) search.get().findViewById(R.id.android_gridview));
		// The search screen keeps its 6 hits when it receives its own intent again.
		search.newIntent(search.get().getIntent());
		assertEquals(6, ((GridView) search.get().findViewById(R.id.android_gridview)).getAdapter().getCount());
	}
}
