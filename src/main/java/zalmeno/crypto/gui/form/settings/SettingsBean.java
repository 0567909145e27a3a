/*
 * Ordered map from property key to string, filled by a panel and read back by SettingsPanel.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.utils.Property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The choices a panel collected, in the order they were set. Only keys set here are written by
 * SettingsPanel.writeValuesOnSettings.
 */
public class SettingsBean {

	private final Map<Property, String> values = new LinkedHashMap<>();

	/**
	 * Setting a key again replaces its value but keeps its first position.
	 */
	public void setValue(Property key, String value) {
		values.put(key, value);
	}

	/**
	 * Read-only view backed by the map, so later setValue calls show through it.
	 */
	public Map<Property, String> getValues() {
		return Collections.unmodifiableMap(values);
	}
}
