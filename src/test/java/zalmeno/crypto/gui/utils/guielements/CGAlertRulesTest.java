/*
 * Builds a warning alert on a fresh View through CGAlert.builder on the UI thread, then drives it
 * with view commands. The alert has a primary and a third button, a checkbox, and
 * savePropertiesAndSetOnClose with 2. Every callback appends to calls, so the list records which
 * callbacks ran and in what order. The saved count is removed from ClientProperties in the finally
 * block even when an assert fails.
 */
package zalmeno.crypto.gui.utils.guielements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.utils.guielements.CGAlert.AlertType;
import zalmeno.crypto.gui.utils.guielements.CGAlert.CGAlertButton;
import zalmeno.crypto.gui.utils.guielements.CGAlert.CGAlertCheckbox;
import zalmeno.desktop.View;
import zalmeno.desktop.swt.SWTView;

class CGAlertRulesTest {

	private final View view = new View();
	private final List<String> calls = new ArrayList<>();

	private void alert(String id) {
		// Element IDs derive from the alert ID, for example first_checkbox, first_alertThirdBtn
		// and first_alert for "first".
		SWTView.runOnUIThread(() -> CGAlert.builder(view).setAlertId(id).setParentId("body").setTitle("Title")
				.setBodyText("Body").setType(AlertType.WARNING)
				.setPrimaryButton(new CGAlertButton("Ok", true, event -> calls.add("primary")))
				.setThirdButton(new CGAlertButton("Never", false, event -> calls.add("third")))
				.setCheckbox(new CGAlertCheckbox("Box", event -> calls.add("box " + event.getTarget().isChecked())))
				.savePropertiesAndSetOnClose(event -> calls.add("closed"), 2).build());
	}

	@Test
	void thirdButtonSavesTheNextCountAndOnlyExitOrEscRunOnClose() {
		try {
			alert("first");
			view.command("check first_checkbox");
			// The third button runs its own callback after the checkbox's, saves "3" (one more
			// than the 2 passed) as CERT_EXPIRATION_ALERT, and removes the alert without running
			// the close callback.
			view.command("click first_alertThirdBtn");
			assertEquals(List.of("box true", "third"), calls);
			assertEquals("3", ClientProperties.getInstance().get(UserProperties.CERT_EXPIRATION_ALERT));
			assertNull(view.getElementById("first_alert"));

			calls.clear();
			alert("second");
			// Key code 27 is Escape; it runs only the close callback and removes the alert's
			// elements.
			view.command("key second_alert 27");
			assertEquals(List.of("closed"), calls);
			assertNull(view.getElementById("second_alertDummy"));
		} finally {
			ClientProperties.getInstance().remove(UserProperties.CERT_EXPIRATION_ALERT, ClientProperties.Priority.USER);
		}
	}
}
