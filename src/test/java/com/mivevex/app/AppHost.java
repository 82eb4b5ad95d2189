package com.mivevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.dorvotec.app.R;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATTabbarVO;
import com.mivevex.app.view.tabbar.ATTabView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import contentserver.ContentServer;

/** Runs the app as the host would: the content server, Main, its tabs, and the main looper. */
public class AppHost {

	private static ContentServer server;

	public static synchronized ContentServer server() throws Exception {
		if (server == null) {
			// Started once and shared by all tests of a class until stopServer.
			server = new ContentServer(new File("stubs/contentserver"), new File("src/main/skin")).start();
		}
		return server;
	}

	/** Each test class may run in a sandbox of its own, so each one stops the server it started. */
	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** A new process starts with a new Model and no screen; the app's singletons outlive a test here. */
	public static void resetModel() throws Exception {
		Controller controller = Controller.getInstance();
		// Clearing the screen keeps waitForScreen from finding the last test's activity.
		controller.currentActivity = null;
		controller.isDownloading = false;
		controller.isDownloadingCache = false;
		Model fresh = new Model();
		// Only instance fields are replaced; static ones such as isTablet keep the values an
		// earlier test left.
		for (Field f : Model.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				f.set(Model.getInstance(), f.get(fresh));
			}
		}
	}

	/** Gives the device a connected Wi-Fi network, or no network. */
	public static void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		// Both network types get the same state, so a check of either one sees it.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			// Each network is marked available, with the given state and subtype 0.
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
		}
	}

	/** Runs the main looper, its clock going with the real one, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A condition that does not hold within 15 seconds fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each step moves the looper's clock 10 ms. The sleep lets the server and background
			// threads run in real time meanwhile.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// Runs what the step that made the condition true has posted, so its results are on
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app, waits for the catalog's tab bar and shows the first tab, as Android does. */
	public static Main startMain() throws Exception {
		server();
		resetModel();
		setOnline(true);
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		// dataProvider is set once the tab bar's reply is parsed; it may then be empty.
		waitFor(() -> main.dataProvider != null);
		if (!main.dataProvider.isEmpty()) {
			openTab(main, 0);
		}
		return main;
	}

	/** Opens a tab as Android does: the tab's activity built from its spec's intent, then its screen. */
	public static Activity openTab(Main main, int index) throws InterruptedException {
		// Tab specs are tagged with their template, so the tab's template finds its spec.
		Intent intent = shadowOf(shadowOf(main.tabHost).getSpecByTag(main.dataProvider.get(index).template)).getContentAsIntent();
		// Robolectric does not start a tab's content, so it is built here from the spec's intent.
		Robolectric.buildActivity(ATTabView.class, intent).setup();
		return current();
	}

	/** The titles on the tab bar's indicators. */
	public static List<String> tabTitles(Main main) {
		List<String> titles = new ArrayList<String>();
		for (ATTabbarVO tab : main.dataProvider) {
			View indicator = shadowOf(shadowOf(main.tabHost).getSpecByTag(tab.template)).getIndicatorAsView();
			titles.add(((TextView) indicator.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** The screen on top, as the app itself tracks it. */
	public static Activity current() {
		return (Activity) Controller.getInstance().currentActivity;
	}

	/** Taps the list's row that shows the text, as a user would. */
	public static void clickRow(AbsListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// With no view to reuse, each row is built anew. The first row holding the text is
			// clicked.
			View row = list.getAdapter().getView(i, null, list);
			if (allTexts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Waits for the screen of that class to be the one in front, and gives it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T waitForScreen(final Class<T> screen) throws InterruptedException {
		waitFor(() -> screen.isInstance(current()));
		return (T) current();
	}

	/** Waits for a list's rows to arrive, and gives the list. */
	public static <T extends AbsListView> T waitForRows(final T list) throws InterruptedException {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Waits for a shown alert of which the test holds, and gives it. */
	public static AlertDialog waitForDialog(final Predicate<AlertDialog> test) throws InterruptedException {
		// An array lets the lambda hand the dialog out.
		final AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof AlertDialog && dialog.isShowing() && test.test((AlertDialog) dialog)) {
					found[0] = (AlertDialog) dialog;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits for an alert with that message to be shown, and gives it. */
	public static AlertDialog waitForAlert(final String message) throws InterruptedException {
		// String.valueOf turns a missing message into "null", so a test can never expect no
		// message.
		return waitForDialog(dialog -> message.equals(String.valueOf(shadowOf(dialog).getMessage())));
	}

	/** Waits for a choice dialog with that title, and chooses the item with that label. */
	public static void choose(final String title, String item) throws InterruptedException {
		AlertDialog choice = waitForDialog(dialog -> title.equals(String.valueOf(shadowOf(dialog).getTitle())));
		CharSequence[] items = shadowOf(choice).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(item)) {
				shadowOf(choice).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	/** A finger down and up on the view. */
	public static void touch(View view) {
		// Down at 0 ms and up at 10 ms, both at (1, 1), so a touch listener sees one short tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The texts of all rows of a list. */
	public static List<String> rowTexts(AbsListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.addAll(allTexts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	/** A view and all views below it, in order. */
	public static List<View> descendants(View view) {
		List<View> views = new ArrayList<View>();
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views.addAll(descendants(((ViewGroup) view).getChildAt(i)));
			}
		}
		return views;
	}

	/** The buttons of a view tree, in order. */
	public static List<Button> buttons(View view) {
		List<Button> buttons = new ArrayList<Button>();
		for (View v : descendants(view)) {
			if (v instanceof Button) {
				buttons.add((Button) v);
			}
		}
		return buttons;
	}

	/** The texts of a view tree, shown or not. */
	public static List<String> allTexts(View view) {
		List<String> texts = new ArrayList<String>();
		for (View v : descendants(view)) {
			if (v instanceof TextView) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	/** The texts shown in a view tree, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		for (View v : descendants(view)) {
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}
}
