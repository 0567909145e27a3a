/*
 * Static-only helper with a private constructor; its one method syncs a radio-button pair with a
 * stored property.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;

/**
 * Helpers shared by the settings panels.
 */
public class SettingsUtils {

	private SettingsUtils() {
	}

	/**
	 * Preselects a two-button choice from the stored value, silently (no change handler runs).
	 * secondValue is the value the second button writes and the default for an unset key: the
	 * second button is checked when the stored value equals it, the first one otherwise.
	 */
	public static void changeDefaultTrueOrFalseRadioButtonsHandler(Property key, CGRadioButton first, CGRadioButton second,
			String secondValue) {
		// An unset key falls back to secondValue and so checks the second button. e.g. with
		// secondValue "true", a stored "false" checks the first button, and so does "TRUE",
		// because equals is case-sensitive.
		if (secondValue.equals(ClientProperties.getInstance().get(key, secondValue))) {
			second.check(false);
		} else {
			first.check(false);
		}
	}
}
