/*
 * List row descriptor that adds nothing to the row it extends and uses the same lookups.
 */
package com.mivevex.app.view.descriptors;

import android.view.View;

public class ATDesignerListRowDescriptor extends ATListRowDescriptor{
	

	public ATDesignerListRowDescriptor(View row) {
		super(row);

    }

}
