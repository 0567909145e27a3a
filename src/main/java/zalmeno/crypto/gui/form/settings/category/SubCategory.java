/*
 * Card PIN and PUK sub-pages, passed through select to the panel that owns them.
 */
package zalmeno.crypto.gui.form.settings.category;

/**
 * Sub-pages a settings panel can be asked to show through SettingsPanel.select.
 */
public enum SubCategory {
	CARD_CHANGE_PIN,
	CARD_UNLOCK_PIN,
	CARD_CHANGE_PUK
}
