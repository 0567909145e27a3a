/*
 * Checks the general, TSA and verify settings panels against a temporary settings file. Each test
 * clears the touched keys at USER priority, points the key file property and the settings file
 * into a temporary directory, and builds the main and notice containers on the UI thread; panels
 * are built the same way through open. Tests set stored values, check that the controls show them,
 * change the controls by view commands and call saveSettings, then read the file back to see what
 * was written.
 */
package zalmeno.crypto.gui.form.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import secretstoreutils.SecretStore;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ClientProperties.Priority;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.SettingsFileFixture;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.utils.Constants;
import zalmeno.crypto.gui.utils.CryptUtils;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.swt.SWTView;

class SettingsPanelsJobTest {

	/**
	 * Every key a test may set; forget clears them so no value passes between tests through the
	 * singleton.
	 */
	private static final Property[] TOUCHED = { UserProperties.OPEN_FOLDER_BEHAVIOR, UserProperties.TIME_ZONE,
			UserProperties.SHOW_FEA, UserProperties.SHOW_COMPRESSED, UserProperties.SHOW_COMPRESSED_INTERMEDIATE,
			AppProperties.PREFER_OCSP, AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS, ServerProperties.TSA_ACCOUNT,
			ServerProperties.TSA_PASSWORD, ServerProperties.TSA_POLICY, ServerProperties.TSA_SERVER_ADDRESS,
			ServerProperties.IS_LOCAL_TSA };

	@TempDir
	Path dir;
	private final ClientProperties props = ClientProperties.getInstance();
	private final View view = new View();
	private DivContainer main;
	private DivContainer notice;

	@BeforeEach
	void page() throws Exception {
		// Cleared first as well, in case an earlier run left values behind.
		forget();
		// The key file path is set before any panel is built, inside this test's temporary
		// directory.
		System.setProperty("crypto.gui.keyFile", dir.resolve("custom.key").toString());
		SettingsFileFixture.use(dir.resolve("gui.properties").toFile());
		SWTView.runOnUIThread(() -> {
			main = new DivContainer("settings_mainContainer", "body", view);
			notice = new DivContainer("settings_notice", "body", view);
			// Hidden at start so the verify test can see it become visible.
			notice.setVisible(false);
		});
	}

	@AfterEach
	void cleanUp() throws Exception {
		forget();
		SettingsFileFixture.release();
	}

	private void forget() {
		for (Property key : TOUCHED) {
			props.remove(key, Priority.USER);
		}
	}

	private SettingsPanel open(Supplier<SettingsPanel> panel) {
		// made[0] is read right after the call, so this relies on runOnUIThread having run the
		// supplier before it returns.
		SettingsPanel[] made = { null };
		SWTView.runOnUIThread(() -> made[0] = panel.get());
		return made[0];
	}

	private boolean checked(String id) {
		return view.getElementById(id).isChecked();
	}

	@Test
	void generalPanelShowsStoredChoicesAndSavesChanges() throws Exception {
		props.set(UserProperties.OPEN_FOLDER_BEHAVIOR, "false", Priority.USER);
		props.set(UserProperties.TIME_ZONE, "GMT-5", Priority.USER);
		SettingsPanel panel = open(() -> new SettingsGeneralPanel(main, view, notice));
		assertTrue(checked("settings_generali_output_folder_radio_button_false"));
		assertFalse(checked("settings_generali_output_folder_radio_button_true"));
		// The stored "GMT-5" is shown as the matching entry of the list.
		assertEquals("(UTC-05:00) Bogota, New York", view.getElementById("settings_generali_timezone_combobox_selected").getText());

		// Clicking the label selects its radio button and clears the other.
		view.command("click settings_generali_output_folder_radio_button_true_label");
		view.command("select settings_generali_timezone_combobox (UTC+05:30) Kolkata, Mumbai");
		assertFalse(checked("settings_generali_output_folder_radio_button_false"));
		panel.saveSettings();

		Properties saved = SettingsFileFixture.read();
		assertEquals("true", saved.getProperty(UserProperties.OPEN_FOLDER_BEHAVIOR.getValue()));
		// The Kolkata entry is saved as the zone "GMT+5:30".
		assertEquals("GMT+5:30", saved.getProperty(UserProperties.TIME_ZONE.getValue()));
	}

	@Test
	void tsaPasswordIsSavedEncryptedByTheChosenStoreAndReadsBack() throws Exception {
		// the custom store, with no password stored yet
		props.set(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS, "false", Priority.USER);
		SettingsPanel panel = open(() -> new SettingsTSAPanel(main, view));
		view.command("type settings_verifica_TSA_parameters_account alice");
		view.command("type settings_verifica_TSA_parameters_password s3cret pass");
		panel.saveSettings();
		String stored = SettingsFileFixture.read().getProperty(ServerProperties.TSA_PASSWORD.getValue());
		// With the flag false, the password is encrypted by the custom store and stays plain in
		// props.
		assertEquals("s3cret pass", CryptUtils.get().decryptByCustomStore(stored));
		assertEquals("s3cret pass", props.get(ServerProperties.TSA_PASSWORD, ""));
		// Saving the account also marks the TSA as local.
		assertEquals("true", props.get(ServerProperties.IS_LOCAL_TSA));

		// Without the flag, the next save uses SecretStore's password-based encryption instead.
		props.remove(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS, Priority.USER);
		view.command("type settings_verifica_TSA_parameters_password other");
		panel.saveSettings();
		stored = SettingsFileFixture.read().getProperty(ServerProperties.TSA_PASSWORD.getValue());
		assertNotEquals("other", stored);
		assertEquals("other", SecretStore.DecryptByPassword(Constants.USER_NAME, Constants.CRYPT_SALT, stored));
		assertEquals("other", props.get(ServerProperties.TSA_PASSWORD, ""));
	}

	@Test
	void verifyPanelWritesOnlyTouchedChoicesOnConfirm() throws Exception {
		props.set(UserProperties.SHOW_FEA, "false", Priority.USER);
		props.set(AppProperties.PREFER_OCSP, "OCSPFIRST", Priority.USER);
		SettingsPanel panel = open(() -> new SettingsVerifyPanel(main, view, notice));
		assertTrue(checked("settings_verifica_show_fea_radio_button_false"));
		// The compressed format shows true though it was never set, so true is its default.
		assertTrue(checked("settings_verifica_show_compressed_format_radio_button_true"));
		assertTrue(checked("settings_verifica_OCSPPREF_OCSP_First_radio_button"));

		view.command("click settings_verifica_show_compressed_format_radio_button_false");
		view.command("click settings_verifica_OCSPPREF_CRL_Only_radio_button");
		// Changing the revocation choice shows the notice but leaves the stored value until save.
		assertTrue(notice.isVisible());
		assertEquals("OCSPFIRST", props.get(AppProperties.PREFER_OCSP, ""));
		panel.saveSettings();

		Properties saved = SettingsFileFixture.read();
		assertEquals("CRLONLY", saved.getProperty(AppProperties.PREFER_OCSP.getValue()));
		assertEquals("false", saved.getProperty(UserProperties.SHOW_COMPRESSED.getValue()));
		// SHOW_FEA was set before the panel opened, so its value is in the file.
		assertEquals("false", saved.getProperty(UserProperties.SHOW_FEA.getValue()));
		// The intermediate choice was never touched, so nothing is written for it.
		assertNull(saved.getProperty(UserProperties.SHOW_COMPRESSED_INTERMEDIATE.getValue()));
	}
}
