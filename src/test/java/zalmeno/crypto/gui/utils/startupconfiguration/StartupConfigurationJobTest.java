/*
 * Runs StartupConfiguration's blocking update against a temporary base folder. Before each test,
 * the base folder, TSL folder and certificate database settings are pointed at dir, and the
 * old-version flag is cleared. run sets the trusted-list URL, raises the update flags and starts
 * the update on a new View. Even if the start throws, run then waits up to ten seconds for the
 * update to finish and checks that its panel is gone. The tests cover a database update followed
 * by a refused client configuration, restoring the old database after a failed update from an old
 * version, and a run skipped because the lock file is held elsewhere.
 */
package zalmeno.crypto.gui.utils.startupconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalmeno.crypto.gui.TrustedListTestData.subjects;
import static zalmeno.crypto.gui.TrustedListTestData.trustedList;
import static zalmeno.crypto.gui.utils.CardRemoteTestData.certificate;
import static zalmeno.crypto.gui.utils.CardRemoteTestData.keyPair;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import it.arubapec.armpclient.exception.ArubaLicensingException;
import zalmeno.stubs.update.LocalUpdateServer;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.armp.ARMPThread;
import zalmeno.crypto.gui.utils.lock.LockableFile;
import zalmeno.desktop.View;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.validator.ValidatorConfig;

class StartupConfigurationJobTest {

    @TempDir
    Path dir;

    /**
     * The certificate database path under the TSL folder, checked by the tests after each update.
     */
    private File db;

    @BeforeEach
    void settings() {
        ClientProperties properties = ClientProperties.getInstance();
        properties.set(AppProperties.BASE_FOLDER, dir.toString(), ClientProperties.Priority.USER);
        properties.set(AppProperties.TSL_FOLDER, dir.resolve("tsl").toString(), ClientProperties.Priority.USER);
        db = dir.resolve("tsl/cert_tsl.cdb").toFile();
        properties.set(AppProperties.CDB_FILE, db.getPath(), ClientProperties.Priority.USER);
        // The flag is static state, so it is reset here in case an earlier test set it.
        StartupConfiguration.setFromOldVersion(false);
    }

    private static void run(String listUrl, boolean downloadConfiguration) throws Exception {
        ValidatorConfig config = GUIUtils.getValidatorConfig();
        // The URL replaces the trusted-list location in the validator configuration used by the
        // update.
        config.setElement("customTSLItaUrl", listUrl);
        StartupConfiguration.setNeedCertDBUpdate(true);
        StartupConfiguration.setNeedCustomConfigurationUpdate(downloadConfiguration);
        View view = new View();
        try {
            // The finally block makes every run wait for the update and check the panel. An
            // exception from the start therefore reaches the caller only after the update has
            // ended.
            StartupConfiguration.startBlockingUpdate(config, view.getElementById("body"), view);
        } finally {
            assertTimeoutPreemptively(Duration.ofSeconds(10), StartupConfiguration::waitUpdate);
            assertNull(view.getElementById("rootUpdater_minimal_container"), "the update closes the panel");
        }
    }

    @Test
    void startupUpdatesTheDatabaseThenTheLicenceRefusesTheClientConfiguration() throws Exception {
        // The trusted list is served from dir by the server below, and carries one new CA
        // certificate whose subject later appears in the database.
        Files.write(dir.resolve("tsl.xml"), trustedList("IT", "2099-01-01T00:00:00Z", List.of(), certificate("Startup CA", 1, keyPair())));
        // No credentials are passed to the server for this test.
        try (LocalUpdateServer server = new LocalUpdateServer(dir.toFile(), 0, null, null)) {
            ARMPThread.start("test-client", "test-secret", "", "1.0", LoggerFactory.getLogger("licence"));
            // With the configuration download requested, the licence refusal surfaces as the
            // exception thrown by run.
            ArubaLicensingException refused = assertThrows(ArubaLicensingException.class, () -> run(server.getBaseUrl() + "tsl.xml", true));
            assertTrue(refused.getMessage().contains("licenza non valida"), refused.getMessage());
        }
        // The refusal came after the database step: the database holds the one CA and the update
        // flag is cleared.
        assertEquals(List.of("C=IT,O=Test,CN=Startup CA"), subjects(db));
        assertFalse(StartupConfiguration.needCertDBUpdate());
    }

    @Test
    void failedUpdateFromAnOldVersionRestoresTheOldDatabaseAndTheUserCertificates() throws Exception {
        // Two databases are prepared: cert.cdb in the base folder holds a CA_QC entry, and the
        // current database holds a certificate of type User.
        try (CertDb old = CertDbBuilder.get().setFile(dir.resolve("cert.cdb").toFile()).build();
             CertDb current = CertDbBuilder.get().setFile(db).build()) {
            old.importService(new X509ServiceDbItem(certificate("Old CA", 2, keyPair()), TSLServiceTypeIdentifiers.CA_QC));
            current.importService(new X509ServiceDbItem(certificate("User CA", 3, keyPair()), TSLServiceTypeIdentifiers.User));
        }
        StartupConfiguration.setFromOldVersion(true);
        try (LocalUpdateServer server = new LocalUpdateServer(dir.toFile(), 0, null, null)) {
            // missing.xml does not exist on the server, so the update fails; with the old-version
            // flag set, the database afterwards holds the old CA plus the user certificate.
            run(server.getBaseUrl() + "missing.xml", false);
        }
        assertEquals(List.of("C=IT,O=Test,CN=Old CA", "C=IT,O=Test,CN=User CA"), subjects(db));
    }

    @Test
    void withTheLockHeldElsewhereNothingIsUpdatedButWaitersWake() throws Exception {
        // The lock file sits in the TSL folder. Holding it here makes the startup update find it
        // already taken.
        File lockFile = dir.resolve("tsl/rootUpdater.lck").toFile();
        LockableFile holder = new LockableFile(lockFile);
        assertTrue(holder.lock());
        try {
            ValidatorConfig config = GUIUtils.getValidatorConfig();
            // With the lock held the update must not run, so this URL is never fetched;
            // db.exists() being false afterwards confirms it.
            config.setElement("customTSLItaUrl", "http://127.0.0.1:9/never-read.xml");
            StartupConfiguration.setNeedCertDBUpdate(true);
            StartupConfiguration.setNeedCustomConfigurationUpdate(false);
            View view = new View();
            StartupConfiguration.startBlockingUpdate(config, view.getElementById("body"), view);
            // waitUpdate still returns within the timeout, so waiters are released even though
            // nothing ran.
            assertTimeoutPreemptively(Duration.ofSeconds(10), StartupConfiguration::waitUpdate);
            assertFalse(db.exists());
            assertTrue(StartupConfiguration.needCertDBUpdate(), "the flag stays set");
        } finally {
            // Released in finally so the lock never outlives the test.
            holder.release();
        }
    }
}
