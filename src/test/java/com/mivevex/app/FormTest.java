/*
 * Tests the request forms that open from a family screen's toolbar. A helper reaches the form
 * through the Requests chooser, another collects the form's text inputs, and a third fills them in
 * order and presses the first button in the content. The checks cover a contact request that is
 * posted with its fields, and empty or malformed input refused before any post. They also cover an
 * error alert when the form entry is missing from the fake server's data, and the dealer form's
 * number and select checks. Each test counts the server's posts before sending, to find its own
 * post or to show that none was made.
 */
package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorvotec.app.R;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.view.family.ATFamilyViewController;
import com.mivevex.app.view.form.ATFormViewController;
import com.mivevex.app.view.productList.ATProductListViewController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The request list and the request forms. */
@RunWith(RobolectricTestRunner.class)
public class FormTest extends AppTestBase {

	/** From a family's toolbar, the request chooser's entry opens its form, as Android would. */
	private static ATFormViewController form(String request) throws Exception {
		// The second toolbar button opens the Requests chooser. Robolectric records the intent
		// that the chosen entry starts, and the form is then built and set up from that intent.
		DetailTest.openCellOf("Families", ATProductListViewController.class, 0);
		final ATFamilyViewController family = AppHost.waitForScreen(ATFamilyViewController.class);
		AppHost.waitFor(() -> family.family != null);
		((ViewGroup) ((ViewGroup) family.findViewById(R.id.bottom_bar)).getChildAt(0)).getChildAt(1).performClick();
		AppHost.choose("Requests", request);
		Intent intent = shadowOf(family).getNextStartedActivity();
		final ATFormViewController form = Robolectric.buildActivity(ATFormViewController.class, intent).setup().get();
		// The inputs appear only after the form definition has loaded, so the wait is for at least
		// one EditText.
		AppHost.waitFor(() -> !inputs(form).isEmpty());
		return form;
	}

	/**
	 * Collects the EditTexts under the content view in the order descendants returns them, and
	 * send relies on that order to match values to fields.
	 */
	static List<EditText> inputs(ATFormViewController form) {
		List<EditText> inputs = new ArrayList<EditText>();
		for (android.view.View v : AppHost.descendants(form.findViewById(R.id.content))) {
			if (v instanceof EditText) {
				inputs.add((EditText) v);
			}
		}
		return inputs;
	}

	private static void send(ATFormViewController form, String... values) {
		List<EditText> inputs = inputs(form);
		for (int i = 0; i < values.length; i++) {
			inputs.get(i).setText(values[i]);
		}
		// The first button inside the content is pressed as the submit button.
		AppHost.buttons(form.findViewById(R.id.content)).get(0).performClick();
	}

	@Test
	public void validContactRequestReachesTheServer() throws Exception {
		ATFormViewController form = form("Contact");
		assertEquals("Contact us", AppHost.allTexts(form.findViewById(R.id.titlebar)).get(0));
		int posts = AppHost.server().posts.size();
		// Fills the first four inputs in order.
		send(form, "Ann Lee", "ann@example.com", "0301234", "Please call me.");
		AppHost.waitForAlert("Message send request successfully").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(form::isFinishing);
		Map<String, String> post = AppHost.server().posts.get(posts);
		assertEquals("contact", post.get("kind"));
		assertEquals("Ann Lee", post.get("name"));
		assertEquals("0301234", post.get("phone"));
		// The id and mobile values are sent by the app itself and are not typed into the form.
		assertEquals("7", post.get("id"));
		assertEquals("2", post.get("mobile"));
		// The email just sent is kept as user form data, where the controller returns it by key.
		assertEquals("ann@example.com", Controller.getInstance().getUserFormData("email"));
	}

	@Test
	public void emptyRequiredFieldAndBadEmailAreRefused() throws Exception {
		ATFormViewController form = form("Contact");
		int posts = AppHost.server().posts.size();
		// An empty required name and an email without a domain must be refused with an alert, and
		// the post count must not change.
		send(form, "", "ann@", "", "");
		AppHost.waitForAlert("Please correct or complete the highlighted fields").dismiss();
		assertEquals(posts, AppHost.server().posts.size());

		JSONObject forms = AppHost.server().data.getJSONObject("forms");
		// Taking the contact entry out of the fake server's data makes the send end in an error
		// alert. The finally block puts the entry back so that later tests see the same data.
		Object contact = forms.remove("contact");
		try {
			send(form, "Ann Lee", "ann@example.com", "", "");
			AppHost.waitForAlert("error MESSAGE 1");
		} finally {
			forms.put("contact", contact);
		}
		// After the error, no progress dialog may still be showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	@Test
	public void dealerFormChecksNumbersAndItsSelects() throws Exception {
		ATFormViewController form = form("Dealer");
		List<Spinner> selects = new ArrayList<Spinner>();
		for (android.view.View v : AppHost.descendants(form.findViewById(R.id.content))) {
			if (v instanceof Spinner) {
				selects.add((Spinner) v);
			}
		}
		// The first select begins with a placeholder entry, and its first real choice sits at
		// position 1.
		assertEquals("Please select", selects.get(0).getItemAtPosition(0).toString());
		assertEquals("Furniture retail", selects.get(0).getItemAtPosition(1).toString());
		int posts = AppHost.server().posts.size();
		// Three sends follow. A zip with a letter is refused, and an empty zip is still refused
		// after a branch is chosen. A five-digit zip then passes and posts branch "1", the
		// selected position.
		send(form, "Ann Lee", "ann@example.com", "1234a");
		AppHost.waitForAlert("Please correct or complete the highlighted fields").dismiss();
		selects.get(0).setSelection(1);
		send(form, "Ann Lee", "ann@example.com", "");
		AppHost.waitForAlert("Please correct or complete the highlighted fields").dismiss();
		send(form, "Ann Lee", "ann@example.com", "12345");
		AppHost.waitForAlert("Message send request successfully");
		assertEquals("1", AppHost.server().posts.get(posts).get("branch"));
		assertEquals("12345", AppHost.server().posts.get(posts).get("zip"));
	}
}
