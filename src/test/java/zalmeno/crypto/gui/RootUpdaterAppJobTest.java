package zalmeno.crypto.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zalmeno.crypto.gui.TrustedListTestData.newCa;
import static zalmeno.crypto.gui.TrustedListTestData.subjects;
import static zalmeno.crypto.gui.TrustedListTestData.trustedList;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.stubs.update.LocalUpdateServer;

class RootUpdaterAppJobTest {

    @TempDir
    Path dir;

    @Test
    void mainFillsTheCertificateDatabaseFromTheServedTrustedList() throws Exception {
        Files.write(dir.resolve("tsl.xml"), trustedList("IT", "2099-01-01T00:00:00Z", List.of(), newCa("Job One CA")));
        try (LocalUpdateServer server = new LocalUpdateServer(dir.toFile(), 0, null, null)) {
            ClientProperties properties = ClientProperties.getInstance();
            properties.set(AppProperties.TSL_FOLDER, dir.resolve("tsl").toString(), ClientProperties.Priority.USER);
            File db = dir.resolve("tsl/cert.cdb").toFile();
            properties.set(AppProperties.CDB_FILE, db.getPath(), ClientProperties.Priority.USER);
            System.setProperty("customTSLItaUrl", server.getBaseUrl() + "tsl.xml");
            try {
                RootUpdaterApp.main(new String[0]);
                // the report is written when the update has ended
                File report = dir.resolve("tsl/LastUpdateReport.txt").toFile();
                for (int i = 0; i < 300 && !report.exists(); i++) {
                    Thread.sleep(100);
                }
            } finally {
                System.clearProperty("customTSLItaUrl");
            }
            assertEquals(List.of("CN=Job One CA"), subjects(db));
        }
    }
}
