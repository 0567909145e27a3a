/*
 * Before every test this prepares the two folders that an update compares. The server side gets
 * the new files and an updateVersion.info with the version, compliance and minimum versions, and
 * then publish builds and signs an update.info over three of those entries. The installed side
 * gets older files and an update.info that still lists old.txt. Only after all files exist does it
 * store the credentials and start the server, keeping its base URL for the tests. The credentials
 * stay in the shared ClientProperties instance after the test, because stopServer only closes the
 * server.
 */
package zalmeno.crypto.gui.updater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.utils.CryptUtils;
import zalmeno.stubs.update.LocalUpdateServer;

/**
 * An update server on 127.0.0.1 for each test, publishing release 2.1.0 from server/ with basic auth,
 * and an installed 1.8.0 in installed/; the updater's credentials are set in ClientProperties.
 */
abstract class UpdaterTestServer {

	static final String USER = "updater";
	static final String PASSWORD = "update-secret";

	@TempDir
	Path tmp;
	File srv;
	File work;
	String stage;
	String url;
	LocalUpdateServer server;

	@BeforeEach
	void startServer() throws Exception {
		srv = tmp.resolve("server").toFile();
		work = tmp.resolve("installed").toFile();
		// Only a path string: nothing here creates the stage folder.
		stage = tmp.resolve("stage").toString();
		LocalUpdateServer.writeFiles(srv, "app.jar", "app 2.1.0", "lib/core.jar", "core 1", "conf/new.cfg", "colour=blue",
				"updateVersion.info", "version=2.1.0\nminComplianceVersion=2.0.0\nminVersion=1.5.0\n");
		// Lists three of the files written above; updateVersion.info is left out of the signed
		// update.info.
		publish("app.jar", "lib/core.jar", "conf/new.cfg");
		// lib/core.jar has the same text on both sides, app.jar differs, conf/new.cfg exists only
		// on the server and old.txt only here. The two sides therefore differ by one changed, one
		// added and one removed file.
		LocalUpdateServer.writeFiles(work, "app.jar", "app 1.8.0", "lib/core.jar", "core 1", "old.txt", "gone in 2.1.0");
		LocalUpdateServer.writeUpdateInfo(work, "app.jar", "lib/core.jar", "old.txt");
		useCredentials(USER, PASSWORD);
		// Port 0 is passed, so the real address is read back from getBaseUrl on the next line
		// instead of being built from a known port.
		server = new LocalUpdateServer(srv, 0, USER, PASSWORD);
		url = server.getBaseUrl();
	}

	@AfterEach
	void stopServer() {
		server.close();
	}

	/** Writes the server's update.info for these entries and signs it as the publisher does. */
	void publish(String... entries) throws Exception {
		// The key UpdaterUtils derives, as the code derives it.
		UpdaterUtils.evaluateUpdateInfo(CryptUtils.passwordCrypt("HMAC_KEY_PLACEHOLDER".toCharArray()), LocalUpdateServer.writeUpdateInfo(srv, entries));
	}

	/**
	 * Writes at USER priority into the process-wide instance, so the values remain for later tests
	 * until another call overwrites them.
	 */
	static void useCredentials(String user, String password) {
		ClientProperties.getInstance().set(ServerProperties.UPDATER_BASIC_AUTH_USER, user, ClientProperties.Priority.USER);
		ClientProperties.getInstance().set(ServerProperties.UPDATER_BASIC_AUTH_PSW, password, ClientProperties.Priority.USER);
	}

	/**
	 * Writes or overwrites one server file without calling publish, so update.info is not rebuilt;
	 * call publish again if the file must be listed.
	 */
	void serverFile(String path, String text) throws IOException {
		LocalUpdateServer.writeFiles(srv, path, text);
	}
}
