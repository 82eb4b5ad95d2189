/*
 * List-with-title descriptor for the home screen that adds no lookups of its own.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;

public class ATHomeListDescriptor extends ATListWithTitleDescriptor{

	public ATHomeListDescriptor(View row) {
		super(row);
    }

}
