/*
 * Hosts a stack of child activities inside one activity group, showing each child by making its
 * window's decor view this group's content. On create it restores the link and template from saved
 * state or the launching intent, looks up a navigator for the template, and starts the navigator's
 * view class as the first child with the tab flag set. Each started child's id is pushed onto the
 * list. Back finishes the top child; when a child finishes, it is popped and the one below is
 * shown again, or the group finishes when only one child remains.
 */
package com.mivevex.app.view.tabbar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.navigator.DDNavigator;
import com.mivevex.app.core.statics.ExtrasKeys;

import java.util.ArrayList;

public class ATTabView extends ActivityGroup {
	private ArrayList<String> list;
	private String link;
	private String template;
	private int count = 0;

	protected Controller controller = Controller.getInstance();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The tab flag is saved as false for the group itself.
		ExtrasKeys.save(outState, link, template, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (list == null) {
			list = new ArrayList<String>();
		}

		if (savedInstanceState != null) {
			this.link = savedInstanceState.getString(ExtrasKeys.LINK);
			this.template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				this.template = extras.getString(ExtrasKeys.TEMPLATE);
				this.link = extras.getString(ExtrasKeys.LINK);
			}
		}

		// When no navigator matches the template, no child is started and the group shows no
		// content.
		DDNavigator navigator = DDNavigator.getNavigatorForTemplate(template);
		if (navigator != null) {

			Intent i = (new Intent()).setClass(this, navigator.viewClass);
			i.putExtra(ExtrasKeys.TEMPLATE, template);
			i.putExtra(ExtrasKeys.LINK, link);
			i.putExtra(ExtrasKeys.IS_TAB, true);

			startChildActivity(template, i);

		}

	}

	public void finishFromChild(Activity activity) {

		int top;
		LocalActivityManager manager;

		manager = getLocalActivityManager();

		top = list.size() - 1;

		// With zero or one child on the stack, closing that child closes the whole group instead
		// of leaving it empty.
		if (top < 1) {
			finish();
		} else {

			manager.destroyActivity(list.get(top), true);

			list.remove(top);
			top--;

			String id = list.get(top);
			Activity child = manager.getActivity(id);
			Intent i = child.getIntent();
			// Restarting the surviving id with its own intent returns that child's window, so it
			// can be shown again as the group's content.
			Window window = manager.startActivity(id, i);
			this.setContentView(window.getDecorView());

		}

	}

	public void startChildActivity(String name, Intent intent) {
		if (name == null || intent == null) {
			return;
		}

		// Ids are the name plus a running counter, so starting the same template twice gives
		// distinct ids, for example "list0" and then "list1".
		String id = name + count;
		count++;

		Window w = getLocalActivityManager().startActivity(id, intent);
		// Only a child that produced a window is pushed and displayed, but the counter advances
		// either way.
		if (w != null) {
			list.add(id);
			setContentView(w.getDecorView());
		}
	}

	public Activity getActivityById(String id) {
		return getLocalActivityManager().getActivity(id);
	}

	// To allow Device Key
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home key-downs are consumed so their default handling does not run; back is
		// handled in onKeyUp instead.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean response = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// go back
			onBackPressed();
			response = true;
		} else {
			response = super.onKeyUp(keyCode, event);
		}

		return response;
	}

	public void onBackPressed() {

		int length = list.size();

		// The root child is never finished here, so back does nothing when only one child is on
		// the stack. Finishing the top child makes the framework call finishFromChild, which pops
		// it.
		if (length > 1) {
			Activity current = getLocalActivityManager().getActivity(
					list.get(length - 1));

			if (current != null) {
				current.finish();
			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
