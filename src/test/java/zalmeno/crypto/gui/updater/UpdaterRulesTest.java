/*
 * Covers the rules the updater depends on, each against the test server of UpdaterTestServer.
 * These are version ordering, the update level drawn from updateVersion.info, skipping
 * CHECKDISABLED files listed as disabled, and the HMAC that guards update.info. It also covers the
 * hash checked on download and the choice of installer by architecture. Server files are rewritten
 * per test through serverFile, publish and LocalUpdateServer.
 */
package zalmeno.crypto.gui.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.security.sasl.AuthenticationException;

import org.junit.jupiter.api.Test;

import zalmeno.stubs.update.LocalUpdateServer;

/** The rules the update job rests on: version order, update levels, the HMAC of update.info, the download hash. */
class UpdaterRulesTest extends UpdaterTestServer {

	@Test
	void compareVersionOrdersNumbersThenReleaseCandidatesAboveBetas() {
		// Parts compare as numbers, not text: 10 > 9 in the second place.
		assertEquals(1, UpdaterUtils.compareVersion("1.10.0", "1.9.12"));
		assertEquals(-1, UpdaterUtils.compareVersion("2.0.9", "2.1.0"));
		// The leading "v" and the trailing " build 7" are ignored, so the two are equal.
		assertEquals(0, UpdaterUtils.compareVersion("v2.1.0 build 7", "2.1.0"));
		assertEquals(1, UpdaterUtils.compareVersion("2.1.0RC2", "2.1.0RC1"));
		// At equal numbers RC ranks above BETA, and suffix numbers then order within a kind.
		assertEquals(1, UpdaterUtils.compareVersion("2.1.0RC1", "2.1.0BETA3"));
		assertEquals(-1, UpdaterUtils.compareVersion("2.1.0BETA3", "2.1.0RC1"));
		assertEquals(-1, UpdaterUtils.compareVersion("2.1.0BETA1", "2.1.0BETA2"));
		// Numbers decide before any suffix: 2.0.0 < 2.1.0 whatever RC or BETA follows.
		assertEquals(-1, UpdaterUtils.compareVersion("2.0.0RC9", "2.1.0BETA1"));
	}

	@Test
	void updateLevelFollowsUpdateVersionInfo() throws Exception {
		// published: version 2.1.0, minComplianceVersion 2.0.0, minVersion 1.5.0
		assertEquals(Updater.Update.STANDARD, UpdaterUtils.haveNewVersion(url, "2.1.0"));
		// 2.1.0 and 2.0.0 are at least minComplianceVersion 2.0.0, giving STANDARD; 1.9.9 and
		// 1.5.0 sit from minVersion up to below it, giving CRITICAL; 1.4.9 is below minVersion.
		assertEquals(Updater.Update.STANDARD, UpdaterUtils.haveNewVersion(url, "2.0.0"));
		assertEquals(Updater.Update.CRITICAL, UpdaterUtils.haveNewVersion(url, "1.9.9"));
		assertEquals(Updater.Update.CRITICAL, UpdaterUtils.haveNewVersion(url, "1.5.0"));
		assertEquals(Updater.Update.FORCED, UpdaterUtils.haveNewVersion(url, "1.4.9"));
		assertEquals(Updater.Update.FORCED, UpdaterUtils.haveNewVersion(url, "2.2.0"), "rollback");

		serverFile("updateVersion.info", "version=2.1.0\nminVersion=1.5.0\n");
		// Without minComplianceVersion the file is treated like a missing one, forcing the update.
		assertEquals(Updater.Update.FORCED, UpdaterUtils.haveNewVersion(url, "2.1.0"), "incomplete file");
		Files.delete(srv.toPath().resolve("updateVersion.info"));
		assertEquals(Updater.Update.FORCED, UpdaterUtils.haveNewVersion(url, "2.1.0"), "404");

		useCredentials(USER, "wrong");
		// A rejected login gives NO, unlike the 404 above.
		assertEquals(Updater.Update.NO, UpdaterUtils.haveNewVersion(url, "1.0.0"), "401 is no level");
	}

	@Test
	void checkDisabledLinesAreSkippedForDisabledFiles() throws Exception {
		LocalUpdateServer.writeFiles(srv, "plugin.dll", "plugin 2");
		// The work folder's disabled.info lists plugin.dll, and its update.info matches the
		// server's.
		LocalUpdateServer.writeFiles(work, "plugin.dll", "plugin 1", "disabled.info", "plugin.dll\n");
		publish("plugin.dll:CHECKDISABLED", "lib/core.jar");
		LocalUpdateServer.writeUpdateInfo(work, "plugin.dll:CHECKDISABLED", "lib/core.jar");

		// With plugin.dll disabled its CHECKDISABLED line is skipped, so nothing is new; with
		// another name disabled the changed plugin counts.
		assertFalse(UpdaterUtils.haveNewVersion(work.getPath(), url, List.of("plugin.dll")));
		assertTrue(UpdaterUtils.haveNewVersion(work.getPath(), url, List.of("other.dll")));
		// The download map uses the work folder's disabled.info, so the plugin is not fetched.
		assertTrue(UpdaterUtils.prepareDownloadMap(work.getPath(), stage, url).isEmpty());
	}

	@Test
	void tamperedUpdateInfoFailsTheHmacCheck() throws Exception {
		Path info = srv.toPath().resolve("update.info");
		serverFile("evil.sh", "rm -rf ~");
		// The added line carries the true SHA-1 of the new file, so only the HMAC over update.info
		// can detect the change.
		Files.writeString(info, Files.readString(info) + LocalUpdateServer.sha1(new File(srv, "evil.sh")) + ":evil.sh:EXEC\n");

		assertThrows(AuthenticationException.class, () -> UpdaterUtils.prepareDownloadMap(work.getPath(), stage, url));
		assertThrows(AuthenticationException.class, () -> UpdaterUtils.prepareImage(work.getPath(), stage, url));
		// Both calls fail before anything is staged.
		assertFalse(new File(stage, "evil.sh").exists());
	}

	@Test
	void wrongHashFailsTheDownload() throws Exception {
		Map<String, UpdaterUtils.DownloadFile> downloads = UpdaterUtils.prepareDownloadMap(work.getPath(), stage, url);
		// The map already holds the hash of the published file, so the altered server copy no
		// longer matches it.
		serverFile("app.jar", "app 2.1.0 altered after publishing");

		UpdaterUtils.DownloadFile app = downloads.get(url + "app.jar");
		assertThrows(IOException.class, () -> UpdaterUtils.downloadFileFromURL2(app, null, true));
		// The shared state records the failure as well as the exception.
		assertEquals(Updater.DownloadState.COMPLETE_KO, UpdaterUtils.getDownloadState().getValue());

		// Same hash and size 0, but a file the server does not have: the download also throws
		// IOException.
		UpdaterUtils.DownloadFile missing = new UpdaterUtils.DownloadFile(url + "missing.jar", new File(stage, "missing.jar"), app.getHash(), 0);
		assertThrows(IOException.class, () -> UpdaterUtils.downloadFileFromURL2(missing, null, true));
	}

	@Test
	void theInstallerOfTheAskedArchitectureIsChosenWhereTheServerHoldsOne() throws Exception {
		// installer.info gives name, version, build and a kind; each installer is paired with a
		// .md5 file whose content is "-".
		LocalUpdateServer.writeFiles(srv, "installer.info", "App@2.1.0@b7@setup\n", "App-2.1.0b7.exe", "any", "App-2.1.0b7.exe.md5", "-",
				"App-2.1.0b7x64.exe", "installer x64", "App-2.1.0b7x64.exe.md5", "-");
		UpdaterUtils.DownloadFile x64 = UpdaterUtils.prepareInstallerMap(work.getPath(), url, "64").get(url + "/App-2.1.0b7x64.exe");
		// 13 is the length of "installer x64", so the 64 map points at the x64 file; map keys have
		// an extra slash after the URL.
		assertEquals(13, x64.getSize());
		assertEquals(url + "/App-2.1.0b7.exe", UpdaterUtils.prepareInstallerMap(work.getPath(), url, "32").keySet().iterator().next());
	}
}
