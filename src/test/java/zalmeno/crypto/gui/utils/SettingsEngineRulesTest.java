/*
 * Tests two helpers the settings use. TimezoneUtils.getTimezone turns the user's GMT offset
 * setting into a time zone ID, and with AUTOMATIC_HOUR on it moves the zone an hour east while
 * daylight saving applies. FileSystemUtils.getFilesFromPath expands folders while skipping links,
 * shortcuts and missing paths. FileSystemUtils.isFileSafeToOpen judges by extension, or by content
 * when the extension is empty. Settings go at USER priority on the shared ClientProperties, and
 * cleanUp removes the time zone keys after each test.
 */
package zalmeno.crypto.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zalmeno.crypto.gui.properties.ClientProperties.Priority;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;

/** TimezoneUtils and FileSystemUtils, the settings engine's helpers. */
class SettingsEngineRulesTest {

	private final ClientProperties props = ClientProperties.getInstance();

	@AfterEach
	void cleanUp() {
		props.remove(UserProperties.AUTOMATIC_HOUR, Priority.USER);
		props.remove(UserProperties.TIME_ZONE, Priority.USER);
	}

	@Test
	void automaticHourMovesTheOffsetOneHourEastDuringDaylightSaving() {
		props.set(UserProperties.AUTOMATIC_HOUR, "true", Priority.USER);
		// Newfoundland and Adelaide are never both out of daylight saving time
		String[][] cases = { { "GMT-3:30", "Canada/Newfoundland", "GMT-02:30", "GMT-03:30" },
				{ "GMT+9:30", "Australia/Adelaide", "GMT+10:30", "GMT+09:30" },
				{ "GMT-1", "Atlantic/Azores", "GMT+00:00", "GMT-01:00" } };
		boolean shifted = false;
		for (String[] c : cases) {
			props.set(UserProperties.TIME_ZONE, c[0], Priority.USER);
			// Uses the current instant, so which branch each row takes depends on the date the
			// test runs.
			boolean summer = ZoneId.of(c[1]).getRules().isDaylightSavings(Instant.now());
			// Records whether any row took the summer branch; the assertTrue after the loop
			// requires at least one.
			shifted |= summer;
			assertEquals(summer ? c[2] : c[3], TimezoneUtils.getTimezone().getID(), c[0]);
		}
		assertTrue(shifted);

		// With the automatic hour off, the offset is only normalised, never shifted.
		props.set(UserProperties.AUTOMATIC_HOUR, "false", Priority.USER);
		props.set(UserProperties.TIME_ZONE, "GMT-3:30", Priority.USER);
		assertEquals("GMT-03:30", TimezoneUtils.getTimezone().getID());
	}

	@TempDir
	Path dir;

	@Test
	void filesFromPathListsFilesOfFoldersSkippingLinksAndShortcuts() throws Exception {
		Path sub = Files.createDirectories(dir.resolve("folder/sub"));
		Path inner = Files.createFile(sub.resolve("a.pdf"));
		Files.createFile(dir.resolve("folder/b.lnk"));
		Path single = Files.createFile(dir.resolve("c.xml"));
		// Creating symbolic links can throw on systems where the process lacks the right to make
		// them.
		Files.createSymbolicLink(dir.resolve("folder/link.pdf"), single);
		Files.createSymbolicLink(dir.resolve("linkedFolder"), sub);
		// Inputs are a folder (searched recursively into sub, skipping b.lnk and link.pdf), a
		// plain file, a missing path (dropped) and a linked folder (skipped entirely). Only a.pdf
		// and c.xml remain.
		List<File> files = FileSystemUtils.getFilesFromPath(new String[] { dir.resolve("folder").toString(), single.toString(),
				dir.resolve("missing.pdf").toString(), dir.resolve("linkedFolder").toString() });
		Set<File> expected = Set.of(inner.toFile(), single.toFile());
		assertEquals(expected, files.stream().collect(Collectors.toSet()));
		// The size check also catches duplicates, which the set comparison alone would hide.
		assertEquals(2, files.size());
	}

	@Test
	void safeToOpenByGivenExtensionOrElseByContent() throws Exception {
		// Two in-memory inputs: one starting with a PDF header and one a shell script.
		try (InputHandler pdf = DataHandlerBuilder.get().setBytes("%PDF-1.7\n".getBytes(StandardCharsets.US_ASCII)).buildInput();
				InputHandler script = DataHandlerBuilder.get().setBytes("#!/bin/sh\nrm -rf /\n".getBytes(StandardCharsets.US_ASCII)).buildInput()) {
			// A non-empty extension decides on its own, whatever the content: the script passes as
			// PDF, and the PDF fails as exe. With an empty extension the content decides instead.
			assertTrue(FileSystemUtils.isFileSafeToOpen(script, "PDF"));
			assertFalse(FileSystemUtils.isFileSafeToOpen(pdf, "exe"));
			assertTrue(FileSystemUtils.isFileSafeToOpen(pdf, ""));
			assertFalse(FileSystemUtils.isFileSafeToOpen(script, ""));
		}
	}
}
