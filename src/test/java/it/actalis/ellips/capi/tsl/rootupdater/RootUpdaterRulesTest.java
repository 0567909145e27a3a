package it.actalis.ellips.capi.tsl.rootupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalmeno.crypto.gui.TrustedListTestData.newCa;
import static zalmeno.crypto.gui.TrustedListTestData.subjects;
import static zalmeno.crypto.gui.TrustedListTestData.trustedList;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmeno.crypto.gui.TrustedListTestData.ListServer;
import zalmeno.validator.ValidatorConfig;

class RootUpdaterRulesTest {

    private static final String LATER = "2099-01-01T00:00:00Z";

    @TempDir
    Path dir;

    private final List<RootUpdater> opened = new ArrayList<>();

    private RootUpdater updater(String url) {
        ValidatorConfig config = new ValidatorConfig();
        config.setElement("certdb.file", dir.resolve("cert.cdb").toString());
        RootUpdater updater = RootUpdaterBuilder.get(dir.toString()).withConfig(config).build();
        updater.useCustomTSLDSIta(url, "");
        opened.add(updater);
        return updater;
    }

    @Test
    void updateReadsPointedListsExceptIgnoredOnesAndNeedDependsOnTheDatabase() throws Exception {
        X509Certificate it = newCa("IT CA");
        File db = dir.resolve("cert.cdb").toFile();
        try (ListServer server = new ListServer()) {
            server.files.put("lotl.xml", trustedList("EU", LATER, List.of(new String[] {"FR", server.url("fr.xml")},
                    new String[] {"DE", server.url("de.xml")}), it));
            server.files.put("fr.xml", trustedList("FR", LATER, List.of(), newCa("FR CA")));
            server.files.put("de.xml", trustedList("DE", LATER, List.of(), newCa("DE CA")));

            RootUpdater first = updater(server.url("lotl.xml"));
            first.setIgnoreTSLList(new ArrayList<>(List.of("DE")));
            first.setMergeDiffFileName("diff.txt");
            assertTrue(first.isUpdateNeeded(), "an empty database needs an update");
            assertTrue(first.doUpdate());
            assertEquals(List.of("CN=FR CA", "CN=IT CA"), subjects(db));
            assertEquals(List.of("+ CN=FR CA", "+ CN=IT CA"), Files.readAllLines(dir.resolve("diff.txt")).stream().sorted().toList());
            assertTrue(Files.readString(dir.resolve("LastUpdateReport.txt")).contains("ignored DE"));

            assertFalse(updater(server.url("lotl.xml")).isUpdateNeeded(), "up to date before the next update");
            assertTrue(updater(server.url("fr.xml")).isUpdateNeeded(), "another list was configured");

            server.files.remove("lotl.xml");
            assertFalse(updater(server.url("lotl.xml")).doUpdate(), "a missing list fails");
            assertEquals(List.of("CN=FR CA", "CN=IT CA"), subjects(db), "a failed update keeps the database");

            server.files.put("lotl.xml", trustedList("EU", "2001-01-01T00:00:00Z", List.of(), it));
            assertTrue(updater(server.url("lotl.xml")).doUpdate());
            assertEquals(List.of("CN=IT CA"), subjects(db));
            assertTrue(updater(server.url("lotl.xml")).isUpdateNeeded(), "the next update date has passed");
        } finally {
            for (RootUpdater u : opened) {
                u.getCertificateDB().close();
            }
        }
    }
}
