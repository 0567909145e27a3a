/*
 * Filled by Gson through its fields, which take the JSON keys description, utc and value.
 */
package zalmeno.crypto.gui.form.settings;

/**
 * One entry of timezones.json: the text shown, the offset id stored in TIME_ZONE ("GMT+5:30") and
 * its whole hours as TimeZone.getRawOffset() / 3600000 gives them.
 */
public class SettingsTimezoneBean {

	private String description;
	private String utc;
	/**
	 * e.g. GMT+5:30 has a raw offset of 19800000 ms, and 19800000 / 3600000 is 5, because integer
	 * division drops the half hour.
	 */
	private int value;

	public String getDescription() {
		return description;
	}

	public String getUtc() {
		return utc;
	}

	public int getValue() {
		return value;
	}
}
