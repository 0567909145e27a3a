/*
 * Runs the root updater end to end against a local server. It writes a trusted list with one
 * certificate into a temporary folder, serves that folder, and points the settings and a system
 * property at it. It then runs RootUpdaterApp.main and waits for the report file. Finally it
 * checks the certificate database and the texts of the updater window.
 */
package zalmeno.crypto.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zalmeno.crypto.gui.TrustedListTestData.subjects;
import static zalmeno.crypto.gui.TrustedListTestData.trustedList;
import static zalmeno.crypto.gui.utils.CardRemoteTestData.certificate;
import static zalmeno.crypto.gui.utils.CardRemoteTestData.keyPair;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.desktop.View;
import zalmeno.stubs.update.LocalUpdateServer;

class RootUpdaterAppJobTest {

    /**
     * JUnit creates this folder for the test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void mainFillsTheCertificateDatabaseFromTheServedTrustedList() throws Exception {
        Files.write(dir.resolve("tsl.xml"), trustedList("IT", "2099-01-01T00:00:00Z", List.of(), certificate("Job One CA", 1, keyPair())));
        // The server serves the temporary folder, so the list written above is reachable at
        // getBaseUrl() + "tsl.xml". try-with-resources keeps it open until the assertions are
        // done.
        try (LocalUpdateServer server = new LocalUpdateServer(dir.toFile(), 0, null, null)) {
            ClientProperties properties = ClientProperties.getInstance();
            // The list folder and the database both live under dir/tsl, so the run writes only
            // inside the temporary folder.
            properties.set(AppProperties.TSL_FOLDER, dir.resolve("tsl").toString(), ClientProperties.Priority.USER);
            File db = dir.resolve("tsl/cert.cdb").toFile();
            properties.set(AppProperties.CDB_FILE, db.getPath(), ClientProperties.Priority.USER);
            // The system property is cleared in finally, so later tests do not inherit the local
            // URL even if main throws.
            System.setProperty("customTSLItaUrl", server.getBaseUrl() + "tsl.xml");
            try {
                RootUpdaterApp.main(new String[0]);
                // the report is written when the update has ended
                File report = dir.resolve("tsl/LastUpdateReport.txt").toFile();
                // The loop polls up to 300 times at 100 ms, about 30 seconds in total. If the
                // report never appears, the loop simply ends and the assertions below fail.
                for (int i = 0; i < 300 && !report.exists(); i++) {
                    Thread.sleep(100);
                }
            } finally {
                System.clearProperty("customTSLItaUrl");
            }
            // The served list holds one certificate, so the database must hold exactly that one
            // subject.
            assertEquals(List.of("C=IT,O=Test,CN=Job One CA"), subjects(db));
            // the window shows the update's title, status, progress and detail
            Field field = RootUpdaterApp.class.getDeclaredField("view");
            // getDeclaredField with setAccessible reads the field whatever its access, and
            // get(null) reads it as a static field.
            field.setAccessible(true);
            View view = (View) field.get(null);
            assertEquals("Root certificate update", view.getElementById("rootUpdater_minimal_title").getText());
            // The count of 1 in the status and detail texts matches the single certificate in the
            // served list.
            assertEquals("Update completed: 1 certificates", view.getElementById("rootUpdater_minimal_status").getText());
            assertEquals("100%", view.getElementById("rootUpdater_minimal_progressBar").getStyle("width"));
            assertEquals("IT: 1 certificates from " + server.getBaseUrl() + "tsl.xml",
                    view.getElementById("rootUpdater_minimal_detail").getText());
        }
    }
}
