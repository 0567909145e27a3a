/*
 * Checks that CGSwitchButton's on and off texts follow its state even when it is switched to the
 * state it already has. Calling switchOn twice leaves sw_onSpan shown and sw_offSpan hidden. After
 * a click on the label, switchOff shows only sw_offSpan. Construction and switching run on the UI
 * thread, and an AtomicReference carries the button out of the lambda.
 */
package zalmeno.crypto.gui.utils.guielements;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import zalmeno.desktop.View;
import zalmeno.desktop.swt.SWTView;

class CGSwitchButtonRulesTest {

	@Test
	void textsFollowTheStateWhenSwitchedToTheStateItHas() {
		View view = new View();
		AtomicReference<CGSwitchButton> button = new AtomicReference<>();
		SWTView.runOnUIThread(() -> button.set(new CGSwitchButton("sw", "body", view, "ON", "OFF")));
		SWTView.runOnUIThread(() -> {
			button.get().switchOn(false);
			button.get().switchOn(false);
		});
		assertEquals(true, view.getElementById("sw_onSpan").isVisible());
		assertEquals(false, view.getElementById("sw_offSpan").isVisible());
		view.command("click sw_label");
		SWTView.runOnUIThread(() -> button.get().switchOff(false));
		assertEquals(false, view.getElementById("sw_onSpan").isVisible());
		assertEquals(true, view.getElementById("sw_offSpan").isVisible());
	}
}
