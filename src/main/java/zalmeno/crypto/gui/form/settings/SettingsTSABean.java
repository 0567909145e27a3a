/*
 * Typed setters over SettingsBean for the four ServerProperties timestamp-server keys. Only the
 * setters the panel calls put their keys in the bean, so only those keys are written; setting one
 * twice keeps the last value.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.ServerProperties;

/**
 * The timestamp-server fields of SettingsTSAPanel. The password key is secure, so
 * ClientProperties stores it encrypted.
 */
public class SettingsTSABean extends SettingsBean {

	public void setTSAServerAddress(String address) {
		setValue(ServerProperties.TSA_SERVER_ADDRESS, address);
	}

	public void setTSAAccount(String account) {
		setValue(ServerProperties.TSA_ACCOUNT, account);
	}

	public void setTSAPassword(String password) {
		setValue(ServerProperties.TSA_PASSWORD, password);
	}

	public void setTSAPolicy(String policy) {
		setValue(ServerProperties.TSA_POLICY, policy);
	}
}
