package com.mivevex.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix-up: on Android a child of an ActivityGroup has the group as its parent; under
 * Robolectric it has none, so it is given its group after it starts.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	@RealObject
	private LocalActivityManager realManager;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// @Direct runs the real method. Calling startActivity on realManager would come back into
		// this shadow.
		Window window = reflector(ManagerReflector.class, realManager).startActivity(id, intent);
		Activity child = realManager.getActivity(id);
		// A child that already has a parent keeps it.
		if (child != null && child.getParent() == null) {
			// mParent is private and is the activity that owns the manager. It is read by
			// reflection.
			Shadows.shadowOf(child).setParent(ReflectionHelpers.getField(realManager, "mParent"));
		}
		return window;
	}

	@ForType(LocalActivityManager.class)
	interface ManagerReflector {
		@Direct
		Window startActivity(String id, Intent intent);
	}
}
