/*
 * Runs one whole update against the test server set up by UpdaterTestServer, whose fields give the
 * work folder, the staging folder, the server folder and its URL. The test first checks that a new
 * version is seen. It then builds the download map, which also writes action.info into the staging
 * folder, downloads every file, and applies the staged update to the work folder. The result is
 * checked file by file, and a second check finds nothing new.
 */
package zalmeno.crypto.gui.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** An update is detected, downloaded with its SHA-1 checked, and applied into the work folder. */
class UpdaterJobTest extends UpdaterTestServer {

	@Test
	void updateIsDetectedDownloadedVerifiedAndApplied() throws Exception {
		assertTrue(UpdaterUtils.haveNewVersion(work.getPath(), url, null));

		Map<String, UpdaterUtils.DownloadFile> downloads = UpdaterUtils.prepareDownloadMap(work.getPath(), stage, url);
		assertEquals(Set.of(url + "app.jar", url + "conf/new.cfg"), downloads.keySet());
		// action.info lists the steps in order; only COPY lines lead to downloads, so
		// DELETE:old.txt has no entry in the map.
		assertEquals("COPY:app.jar\nDELETE:old.txt\nCOPY:conf/new.cfg\n", Files.readString(Path.of(stage, "action.info")));
		// The expected size is taken from the server's copy of the file.
		assertEquals(new File(srv, "app.jar").length(), downloads.get(url + "app.jar").getSize());
		for (UpdaterUtils.DownloadFile df : downloads.values()) {
			UpdaterUtils.downloadFileFromURL2(df, null, true);
			// The shared download state is read after each file, since it holds only the latest
			// outcome.
			assertEquals(Updater.DownloadState.COMPLETE_OK, UpdaterUtils.getDownloadState().getValue());
		}

		assertTrue(UpdaterUtils.applyUpdate(work.getPath(), stage, null));
		assertEquals("app 2.1.0", Files.readString(work.toPath().resolve("app.jar")));
		assertEquals("colour=blue", Files.readString(work.toPath().resolve("conf/new.cfg")));
		assertFalse(new File(work, "old.txt").exists());
		// update.info is copied byte for byte, which is why the next check at the end sees no
		// newer version.
		assertArrayEquals(Files.readAllBytes(srv.toPath().resolve("update.info")), Files.readAllBytes(work.toPath().resolve("update.info")));
		assertFalse(new File(stage).exists());
		try (var files = Files.walk(work.toPath())) {
			// lib/core.jar, absent from action.info, is left untouched; old.txt is gone and the
			// staging folder was removed.
			assertEquals(Set.of("app.jar", "lib/core.jar", "conf/new.cfg", "update.info"),
					files.filter(Files::isRegularFile).map(p -> work.toPath().relativize(p).toString()).collect(Collectors.toSet()));
		}
		assertFalse(UpdaterUtils.haveNewVersion(work.getPath(), url, null));
	}
}
