/*
 * Root object of timezones.json. The list is null if that key is absent from the JSON.
 */
package zalmeno.crypto.gui.form.settings;

import java.util.List;

/**
 * The content of timezones.json, read by Gson.
 */
public class SettingsTimezoneList {

	private List<SettingsTimezoneBean> timezoneList;

	public List<SettingsTimezoneBean> getTimezoneList() {
		return timezoneList;
	}
}
