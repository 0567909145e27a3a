/*
 * Base class for settings tabs that holds the DOM parent and view and defines hooks for
 * subclasses. saveSettings calls writeProperties before saving ClientProperties, so any value a
 * panel keeps pending must be written there to reach the file. close only calls closePanel.
 * writeValuesOnSettings is the helper that pushes a SettingsBean into ClientProperties.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.form.settings.category.SubCategory;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;

import java.io.IOException;
import java.util.Map;

/**
 * A tab of the settings page. Panels build their elements under parent in their constructor. The
 * page confirms a tab through saveSettings (writeProperties, then the settings file is saved) and
 * leaves it through close.
 */
public abstract class SettingsPanel {

	protected DOMElement parent;
	protected View view;

	public SettingsPanel(DOMElement parent, View view) {
		this.parent = parent;
		this.view = view;
	}

	/**
	 * Writes what the panel keeps until confirmation; panels that write on every change have
	 * nothing to do here.
	 */
	protected void writeProperties() {
	}

	/**
	 * Writes the keys set on the bean at USER priority.
	 */
	protected void writeValuesOnSettings(SettingsBean bean) {
		ClientProperties properties = ClientProperties.getInstance();
		for (Map.Entry<Property, String> entry : bean.getValues().entrySet()) {
			// Only sets values in memory; nothing reaches disk until saveSettings calls save.
			properties.set(entry.getKey(), entry.getValue(), ClientProperties.Priority.USER);
		}
	}

	/**
	 * Releases what the panel registered outside itself.
	 */
	protected void closePanel() {
	}

	/**
	 * Shows one sub-page of the panel; panels without sub-pages ignore it.
	 */
	public void select(SubCategory subCategory) {
	}

	/**
	 * Confirms the panel: its pending values are written and the settings file is saved.
	 */
	public void saveSettings() throws IOException {
		writeProperties();
		// Runs even when writeProperties wrote nothing, so values a panel set directly are
		// persisted too; an IOException from save propagates to the caller.
		ClientProperties.getInstance().save();
	}

	public void close() {
		closePanel();
	}
}
