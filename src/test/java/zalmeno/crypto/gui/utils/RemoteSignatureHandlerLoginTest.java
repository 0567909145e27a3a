/*
 * Exercises RemoteSignatureHandler against a remote-signature service simulated by a temporary
 * folder. The folder holds two PEM certificates and a users.properties that gives each user a
 * password, authentication methods and certificate names. Before each test the folder path, domain
 * and USE_DSD are set at USER priority in the shared ClientProperties. login fills
 * RemoteCertificateListHandler and sets the state, and the logout after each test empties both, so
 * tests never see each other's signers. The tests cover a normal login, ignored or refused
 * credentials, and how USE_DSD treats a server address stored at FILE priority.
 */
package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.beans.RemoteCertificateListHandler;
import zalmeno.crypto.gui.model.signer.RemoteSigner;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;

import it.actalis.ellips.capi.core.CapiException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalmeno.crypto.gui.properties.ClientProperties.Priority.FILE;
import static zalmeno.crypto.gui.properties.ClientProperties.Priority.USER;

class RemoteSignatureHandlerLoginTest {

    /**
     * Static, so one folder is created for the whole class and is already available to the
     * BeforeAll method.
     */
    @TempDir
    static File service;
    private static final ClientProperties properties = ClientProperties.getInstance();

    @BeforeAll
    static void makeService() throws Exception {
        // Serials are 0x5100 + i, that is 0x5101 and 0x5102, which appear as "5101" and "5102" in
        // the first test's hexadecimal comparison.
        for (int i = 1; i <= 2; i++) {
            Files.writeString(new File(service, "sig" + i + ".pem").toPath(), CardRemoteTestData.pem(
                    CardRemoteTestData.certificate("Anna Rossi " + i, 0x5100 + i, CardRemoteTestData.keyPair())));
        }
        // Keys are user@domain, matching the domain "firma" set below. anna has two methods and
        // two certificates; minus has password "-1", one certificate and no methods.
        Files.writeString(new File(service, "users.properties").toPath(), String.join("\n",
                "anna@firma.password=secret", "anna@firma.authMethods=ARUBACALL,SMS",
                "anna@firma.certificates=sig1,sig2", "minus@firma.password=-1", "minus@firma.certificates=sig1"));
    }

    @BeforeEach
    void pointAtService() {
        // The service folder path stands in as the server address.
        properties.set(ServerProperties.REMOTE_SIGNATURE_SERVER_1, service.getPath(), USER);
        properties.set(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma", USER);
        properties.set(ServerProperties.USE_DSD, "true", USER);
    }

    @AfterEach
    void logout() {
        // Clears the singleton certificate list and login state between tests.
        RemoteSignatureHandler.logout();
    }

    @Test
    void loginListsTheUsersSignersAndLogoutEmptiesTheList() throws Exception {
        RemoteSignatureHandler.login("anna", "secret");

        List<RemoteSigner> signers = RemoteCertificateListHandler.getInstance().getRemoteCerts();
        // Serials are lowercased before comparing, so letter case in the returned hexadecimal text
        // does not matter.
        Set<String> serials = signers.stream().map(s -> s.getValidatedCertificate().getCertSerial())
                .map(String::toLowerCase).collect(Collectors.toSet());
        assertEquals(Set.of("5101", "5102"), serials);
        assertEquals(Set.of("sig1", "sig2"), signers.stream().map(RemoteSigner::getAlias).collect(Collectors.toSet()));
        assertEquals(RemoteSignatureHandler.RemoteState.LOGGED, RemoteSignatureHandler.getState());
        // Both flags come from the two authMethods listed for anna.
        assertTrue(RemoteSignatureHandler.hasArubaCall() && RemoteSignatureHandler.hasArubaSms());
        assertTrue(RemoteSignatureHandler.sendCredentials(RemoteSignatureHandler.CredentialType.SMS).startsWith("OK"));

        // The latch starts at 1 and the listener counts it down. await returns false after 5
        // seconds if the listener never ran, which fails the assert.
        CountDownLatch listenerRan = new CountDownLatch(1);
        RemoteSignatureHandler.addUsersListeners(listenerRan::countDown);
        RemoteSignatureHandler.addUser("anna");
        assertTrue(listenerRan.await(5, TimeUnit.SECONDS));
        // Undoes addUser so the user list returns to its earlier state.
        RemoteSignatureHandler.removeUser("anna");

        RemoteSignatureHandler.logout();
        assertTrue(RemoteCertificateListHandler.getInstance().getRemoteCerts().isEmpty());
        assertEquals(RemoteSignatureHandler.RemoteState.NOT_LOGGED, RemoteSignatureHandler.getState());
    }

    @Test
    void emptyWrongOrPlaceholderCredentialsLoadNoNewSigners() throws Exception {
        RemoteSignatureHandler.login("anna", "secret");
        // An empty user or empty password neither throws nor replaces the current session: anna
        // stays logged in with her two signers.
        RemoteSignatureHandler.login("", "secret");
        RemoteSignatureHandler.login("anna", "");
        assertEquals(2, RemoteCertificateListHandler.getInstance().getRemoteCerts().size());
        assertEquals("anna", RemoteSignatureHandler.getLoggedUser());
        RemoteSignatureHandler.logout();

        // Runs after a logout; the wrong password throws CapiException and the state stays
        // NOT_LOGGED.
        assertThrows(CapiException.class, () -> RemoteSignatureHandler.login("anna", "wrong"));
        assertEquals(RemoteSignatureHandler.RemoteState.NOT_LOGGED, RemoteSignatureHandler.getState());

        // This login succeeds and reaches LOGGED, yet loads no signers even though sig1 is listed
        // for this user.
        RemoteSignatureHandler.login("minus", "-1");
        assertEquals(RemoteSignatureHandler.RemoteState.LOGGED, RemoteSignatureHandler.getState());
        assertTrue(RemoteCertificateListHandler.getInstance().getRemoteCerts().isEmpty());
    }

    @Test
    void useDsdDropsServerAddressesFromTheSettingsFile() throws Exception {
        // Moves the address from USER to FILE priority.
        properties.remove(ServerProperties.REMOTE_SIGNATURE_SERVER_1, USER);
        properties.set(ServerProperties.REMOTE_SIGNATURE_SERVER_1, service.getPath(), FILE);
        // With USE_DSD true the login fails and the FILE-priority address is removed; it then
        // reads back as the empty default.
        assertThrows(CapiException.class, () -> RemoteSignatureHandler.login("anna", "secret"));
        assertEquals("", properties.get(ServerProperties.REMOTE_SIGNATURE_SERVER_1, ""));

        // With USE_DSD false the same FILE-priority address is kept and the login loads both
        // signers.
        properties.set(ServerProperties.USE_DSD, "false", USER);
        properties.set(ServerProperties.REMOTE_SIGNATURE_SERVER_1, service.getPath(), FILE);
        RemoteSignatureHandler.login("anna", "secret");
        assertEquals(2, RemoteCertificateListHandler.getInstance().getRemoteCerts().size());
        // Removes the FILE value so it does not reach later tests; pointAtService restores the
        // USER value before each test.
        properties.remove(ServerProperties.REMOTE_SIGNATURE_SERVER_1, FILE);
    }
}
