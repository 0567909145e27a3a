/*
 * Exercises the layered settings of the ClientProperties singleton. Values are set per Priority
 * layer; get returns the highest layer present, while save writes only some layers. Restore
 * points, encryption of stored secrets, and the proxy observers that push settings into
 * NetworkConfig and the validator configuration are covered too. Because the singleton is shared
 * by the whole JVM, each test removes in finally every value it set.
 */
package zalmeno.crypto.gui.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import zalmeno.crypto.gui.properties.ClientProperties.Priority;
import zalmeno.crypto.gui.utils.CryptUtils;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.validator.ValidatorConfig;

class ClientPropertiesJobTest {

	/**
	 * Shared with every other test in the JVM, so leftover values would leak into them.
	 */
	private final ClientProperties props = ClientProperties.getInstance();

	/**
	 * Saves into memory and loads it back, showing exactly what would be written to the settings
	 * file.
	 */
	private Properties saved() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.save(out, "");
		Properties saved = new Properties();
		saved.load(new ByteArrayInputStream(out.toByteArray()));
		return saved;
	}

	/**
	 * Polls up to 200 times at 10 ms, about two seconds, because the observers update
	 * NetworkConfig asynchronously; the final assertion fails if the condition never holds.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void higherLayerWinsOnlyFileAndUserAreSavedAndRestoreGoesBack() throws Exception {
		AppProperties key = AppProperties.ONLINE_GUIDE_URL;
		try {
			props.set(key, "file", Priority.FILE);
			props.set(key, "custom", Priority.CUSTOM);
			// CUSTOM outranks FILE.
			assertEquals("custom", props.get(key, "default"));
			props.set(key, "cmd", Priority.CMD_LINE);
			props.set(key, "user", Priority.USER);
			// USER outranks CMD_LINE; with the next step the order is USER > CMD_LINE > CUSTOM >
			// FILE.
			assertEquals("user", props.get(key));
			assertEquals("user", saved().getProperty(key.getValue()));
			props.remove(key, Priority.USER);
			assertEquals("cmd", props.get(key));
			// get now gives the command-line value, but the saved file holds the FILE value: the
			// CMD_LINE and CUSTOM layers are never written.
			assertEquals("file", saved().getProperty(key.getValue()));

			props.createRestorePoint();
			props.set(key, "changed", Priority.USER);
			props.removeAll(Priority.CMD_LINE);
			// The snapshot brings back the CMD_LINE layer cleared after it and drops the USER
			// value set after it, so get again returns "cmd".
			props.restore();
			assertEquals("cmd", props.get(key));
		} finally {
			// Removing from every layer leaves the singleton as it was before the test.
			props.deleteRestorePoint();
			for (Priority priority : Priority.values()) {
				props.remove(key, priority);
			}
		}
	}

	@Test
	void customStoreValueThatFailsToDecryptIsReStoredAndReadBack(@TempDir Path dir) throws Exception {
		// Keeps a key file already configured for the JVM; otherwise it uses one in the temp
		// folder.
		System.setProperty("crypto.gui.keyFile", System.getProperty("crypto.gui.keyFile", dir.resolve("custom.key").toString()));
		ServerProperties key = ServerProperties.TSA_PASSWORD;
		Properties plain = new Properties();
		plain.setProperty(key.getValue(), "typed by hand");
		try {
			// Turns encryption of settings on for this test.
			props.set(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS, "false", Priority.USER);
			// The plain value is given as if typed by hand, not in encrypted form.
			props.setAll(plain, Priority.USER);
			assertEquals("typed by hand", props.get(key));
			// The saved form is encrypted with the custom store and decrypts back to the text
			// typed, while get still returns plain text.
			assertEquals("typed by hand", CryptUtils.get().decryptByCustomStore(saved().getProperty(key.getValue())));
			props.remove(key, Priority.USER);
			assertEquals("default", props.get(key, "default"));
		} finally {
			props.remove(key, Priority.USER);
			props.remove(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS, Priority.USER);
		}
	}

	@Test
	void proxySettingsReachTheNetworkConfigAndTheValidatorConfig() throws Exception {
		// The same NetworkConfig instance is watched through the whole test, so the changes have
		// to reach it rather than a new object.
		NetworkConfig network = props.getNetworkConfig();
		try {
			props.set(NetworkProperties.PROXY_GENERIC_MODE, "manual", Priority.USER);
			Properties proxy = new Properties();
			proxy.setProperty(NetworkProperties.PROXY_GENERIC_HOST.getValue(), "127.0.0.1");
			proxy.setProperty(NetworkProperties.PROXY_GENERIC_PORT.getValue(), "3128");
			props.setAll(proxy, Priority.USER);
			props.set(NetworkProperties.PROXY_LDAP_HOST, "127.0.0.2", Priority.USER);
			// Host and port from setAll, the LDAP host from set, and manual mode turning off
			// automatic discovery all arrive through the observers.
			await(() -> "127.0.0.1".equals(network.getProxy()) && "3128".equals(network.getProxyPort())
					&& "127.0.0.2".equals(network.getLdapProxy()) && !network.isAutomaticProxyDiscovery());
			// Read again after the change, since the validator configuration is derived from the
			// current settings.
			ValidatorConfig config = GUIUtils.getValidatorConfig();
			assertTrue(config.getBinElement("http.proxy", false));
			assertEquals("127.0.0.1", config.getElement("http.proxy.host", null));
			assertEquals("3128", config.getElement("http.proxy.port", null));
			assertTrue(config.getBinElement("ldap.proxy", false));
			assertEquals("127.0.0.2", config.getElement("ldap.proxy.host", null));

			// "noProxy" clears the HTTP proxy and, through a second observer, the LDAP proxy
			props.set(NetworkProperties.PROXY_GENERIC_MODE, "noProxy", Priority.USER);
			await(() -> "".equals(network.getProxy()) && "".equals(network.getLdapProxy()) && "direct".equals(network.getProxyType()));
			config = GUIUtils.getValidatorConfig();
			assertFalse(config.getBinElement("http.proxy", true));
			assertFalse(config.getBinElement("ldap.proxy", true));
			// The host key is removed and not just emptied.
			assertEquals(null, config.getElement("http.proxy.host", null));
		} finally {
			// Only the USER layer was touched, so only it is cleared.
			for (NetworkProperties key : new NetworkProperties[] { NetworkProperties.PROXY_GENERIC_MODE,
					NetworkProperties.PROXY_GENERIC_HOST, NetworkProperties.PROXY_GENERIC_PORT, NetworkProperties.PROXY_LDAP_HOST }) {
				props.remove(key, Priority.USER);
			}
		}
	}
}
