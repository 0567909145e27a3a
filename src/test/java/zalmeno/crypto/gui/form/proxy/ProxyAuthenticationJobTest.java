/*
 * Drives the proxy login dialog through view commands and checks which credentials end up saved.
 * Each test points the settings at a temporary file via SettingsFileFixture and clears the four
 * proxy user and password keys at USER priority before and after. dialog builds a controller
 * pre-filled with user "old", types new credentials, runs the given commands and requires the
 * dialog to be closed. Ticking save and pressing next stores the user in the pair the connection
 * type selects, LDAP for "ldaps" and generic for null, while unticked or cancelled dialogs store
 * nothing.
 */
package zalmeno.crypto.gui.form.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ClientProperties.Priority;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.properties.SettingsFileFixture;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;

class ProxyAuthenticationJobTest {

	/**
	 * Every key a test may write; clearing them at USER priority keeps credentials from passing
	 * between tests through the shared singleton.
	 */
	private static final NetworkProperties[] PAIRS = { NetworkProperties.PROXY_LDAP_USER, NetworkProperties.PROXY_LDAP_PSW,
			NetworkProperties.PROXY_GENERIC_USER, NetworkProperties.PROXY_GENERIC_PSW };

	@TempDir
	Path dir;
	/**
	 * The singleton, so values set here are seen by the controller.
	 */
	private final ClientProperties props = ClientProperties.getInstance();

	@BeforeEach
	void settingsFile() throws Exception {
		// The fixture is set before the keys are cleared, so each test starts with a fresh file in
		// its own temporary directory.
		SettingsFileFixture.use(dir.resolve("gui.properties").toFile());
		for (NetworkProperties key : PAIRS) {
			props.remove(key, Priority.USER);
		}
	}

	@AfterEach
	void cleanUp() throws Exception {
		for (NetworkProperties key : PAIRS) {
			props.remove(key, Priority.USER);
		}
		// Keys are removed while the temporary file is still in use, and the fixture is released
		// only afterwards.
		SettingsFileFixture.release();
	}

	private ProxyAuthenticationFormController dialog(String connectionType, String... commands) {
		// The connection type picks the saved pair: "ldaps" goes to the LDAP keys, null and "http"
		// to the generic ones, as the tests show.
		ProxyAuthenticationFormController controller = new ProxyAuthenticationFormController("127.0.0.1:3128", "old", null,
				connectionType);
		View view = new ViewBuilder(controller).build();
		// Checking the preset before typing proves that "bob" later replaces it.
		assertEquals("old", view.getElementById("proxyAuthentication_userName_input").getText());
		view.command("type proxyAuthentication_userName_input bob");
		// The later assertion on "pw 1" shows that everything after the element id is typed,
		// spaces included.
		view.command("type proxyAuthentication_password_input pw 1");
		for (String command : commands) {
			view.command(command);
		}
		// Every command list must end with next or cancel, since the helper fails if the dialog is
		// still open.
		assertTrue(view.isClosed());
		return controller;
	}

	@Test
	void tickedCredentialsAreSavedAsThePairTheConnectionTypeSelects() throws Exception {
		ProxyAuthenticationFormController controller = dialog("ldaps", "check proxyAuthentication_saveCredentials_cb",
				"click proxyAuthentication_next_button");
		assertEquals("bob", controller.getPasswordAuthentication().getUserName());
		assertEquals("pw 1", new String(controller.getPasswordAuthentication().getPassword()));
		Properties saved = SettingsFileFixture.read();
		assertEquals("bob", saved.getProperty(NetworkProperties.PROXY_LDAP_USER.getValue()));
		assertEquals("pw 1", props.get(NetworkProperties.PROXY_LDAP_PSW, ""));
		// The file holds something other than the plain password while props.get returns it, so
		// the password is transformed on write and restored on read.
		assertTrue(!"pw 1".equals(saved.getProperty(NetworkProperties.PROXY_LDAP_PSW.getValue())));
		// An LDAP connection leaves the generic pair untouched.
		assertNull(saved.getProperty(NetworkProperties.PROXY_GENERIC_USER.getValue()));

		// A null connection type saves to the generic pair instead.
		dialog(null, "check proxyAuthentication_saveCredentials_cb", "click proxyAuthentication_next_button");
		assertEquals("bob", SettingsFileFixture.read().getProperty(NetworkProperties.PROXY_GENERIC_USER.getValue()));
	}

	@Test
	void untickedOrCancelledCredentialsAreNotSaved() throws Exception {
		// Without the tick, next still hands back the typed credentials.
		assertEquals("bob", dialog("http", "click proxyAuthentication_next_button").getPasswordAuthentication().getUserName());
		// Cancel returns null authentication even when save is ticked.
		assertNull(dialog("http", "check proxyAuthentication_saveCredentials_cb", "click proxyAuthentication_cancel_button")
				.getPasswordAuthentication());
		// Neither the unticked nor the cancelled dialog wrote the generic user.
		assertNull(props.get(NetworkProperties.PROXY_GENERIC_USER));
	}
}
