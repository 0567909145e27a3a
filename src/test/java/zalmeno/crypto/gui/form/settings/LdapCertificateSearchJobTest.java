/*
 * Runs LdapModalControllerV2 against two in-process LDAP servers and checks which certificates a
 * group name search shows and what the confirmed selection returns. The first test issues a CA,
 * imports it into the certificate database as a User service, and publishes an expired and a
 * current certificate for one person, a certificate without key usage, one from an unknown CA, and
 * one on a second server that needs a bind. End points are saved through LdapEndPointLoader before
 * the dialog opens. The second test checks that leaving the add screen brings back the first end
 * point's search fields.
 */
package zalmeno.crypto.gui.form.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import zalmeno.crypto.gui.ldap.LdapEndPointLoader;
import zalmeno.crypto.gui.ldap.LdapEndPointV2;
import zalmeno.crypto.gui.ldap.LdapType;
import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.updater.UpdaterUtils;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.observable.ObservableObject;
import zalmeno.desktop.swt.SWTView;
import zalmeno.stubs.ldap.LocalLdapServer;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;

/** LdapModalControllerV2 searches two end points, keeps valid certificates, returns the selection. */
class LdapCertificateSearchJobTest {

    /**
     * One day in milliseconds, declared long so products such as 900 * DAY are computed in long.
     */
    static final long DAY = 24L * 3600 * 1000;

    /**
     * Issues an end-entity certificate for "CN=<cn>,C=IT" with a fresh key pair, signed with ca's
     * private key under issuer caDN, valid from from to to, with digital signature and key
     * encipherment usage.
     */
    static X509Certificate cert(String cn, String caDN, KeyPair ca, long from, long to) throws Exception {
        return LocalLdapServer.issue("CN=" + cn + ",C=IT", LocalLdapServer.newKeyPair().getPublic(), caDN,
                ca.getPrivate(), new Date(from), new Date(to), KeyUsage.digitalSignature | KeyUsage.keyEncipherment, false);
    }

    @Test
    void groupSearchAcrossTwoEndPointsSelectsValidCertificates() throws Exception {
        // Every validity window below is relative to this instant, so the test does not age.
        long now = System.currentTimeMillis();
        KeyPair ca = LocalLdapServer.newKeyPair();
        // Self-signed: subject and issuer share the DN and it signs with its own key, with
        // keyCertSign usage.
        X509Certificate caCert = LocalLdapServer.issue("CN=Search CA,C=IT", ca.getPublic(), "CN=Search CA,C=IT",
                ca.getPrivate(), new Date(now - DAY), new Date(now + 900 * DAY), KeyUsage.keyCertSign, true);
        // Expired one day ago, so the valid-only filter drops it and Rossi's row shows only the
        // current certificate.
        X509Certificate rossiOld = cert("Mario Rossi", "CN=Search CA,C=IT", ca, now - 400 * DAY, now - DAY);
        X509Certificate rossi = cert("Mario Rossi", "CN=Search CA,C=IT", ca, now - DAY, now + 400 * DAY);
        X509Certificate bianchi = cert("Mario Bianchi", "CN=Search CA,C=IT", ca, now - DAY, now + 400 * DAY);
        // No key usage extension: unrestricted, so kept.
        X509Certificate neri = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Principal("CN=Search CA,C=IT"), BigInteger.valueOf(now), new Date(now - DAY), new Date(now + 400 * DAY),
                new X500Principal("CN=Mario Neri,C=IT"), LocalLdapServer.newKeyPair().getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(ca.getPrivate())));
        // Signed by a separate key pair under an issuer that is not in the database, so it must be
        // left out.
        X509Certificate untrusted = cert("Mario Verdi", "CN=Other CA,C=IT", LocalLdapServer.newKeyPair(), now - DAY, now + DAY);

        ClientProperties props = ClientProperties.getInstance();
        // A temporary database file is set only when none is configured, so a value from an
        // earlier test is reused.
        if (props.get(AppProperties.CDB_FILE, "").isEmpty()) {
            props.set(AppProperties.CDB_FILE, Files.createTempDirectory("ldap-cdb").resolve("cert.cdb").toString(),
                    ClientProperties.Priority.USER);
        }
        // Importing the CA makes Rossi, Bianchi and Neri chain to a known issuer.
        UpdaterUtils.getCertDb().importService(new X509ServiceDbItem(caCert, TSLServiceTypeIdentifiers.User));
        // Group search must be enabled for the group option used below.
        props.set(AppProperties.DISABLE_GROUP_SEARCH_LDAP_OPTION, "false", ClientProperties.Priority.USER);
        // Sets the loader's files and deletes the saved user list, so only the two end points
        // added below are added to what load reads.
        LdapEndPointJobTest.folders();
        Files.deleteIfExists(LdapEndPointJobTest.dataFile.toPath());

        // Port 0 takes a free port; server two needs the reader bind DN and password, which end
        // point Two supplies.
        try (LocalLdapServer one = LocalLdapServer.start(0, "o=One,c=IT", null, null);
                LocalLdapServer two = LocalLdapServer.start(0, "o=Two,c=IT", "cn=reader,o=Two,c=IT", "pwd")) {
            // Rossi's entry carries both certificates, the expired one first.
            one.addPerson(new String[] {"Rossi Mario"}, "Rossi", "Mario Rossi", "mr@example.test", rossiOld, rossi);
            one.addPerson(new String[] {"Neri Mario"}, "Neri", "Mario Neri", "mn@example.test", neri);
            one.addPerson(new String[] {"Verdi Mario"}, "Verdi", "Mario Verdi", "mv@example.test", untrusted);
            two.addPerson(new String[] {"Bianchi Mario"}, "Bianchi", "Mario Bianchi", "mb@example.test", bianchi);
            LdapEndPointLoader.load();
            LdapEndPointLoader.addEndPoint(new LdapEndPointV2("One", one.getUrl(), one.getBaseDN(), null, null, true, LdapType.BDI));
            LdapEndPointLoader.addEndPoint(new LdapEndPointV2("Two", two.getUrl(), two.getBaseDN(), "cn=reader,o=Two,c=IT",
                    "pwd", true, LdapType.BDI));
            // Saved to the data file before the controller is built.
            LdapEndPointLoader.saveToFile();

            View view = new View();
            // Receives the controller's result once confirm is clicked.
            ObservableObject<LdapCertificateResult> result = new ObservableObject<>();
            List<SourcedCertificate> initial = new ArrayList<>();
            // Bianchi starts selected, so clicking his row later deselects him.
            initial.add(new SourcedCertificate(bianchi.getEncoded(), SourcedCertificate.CertificateSource.LDAP));
            // Built on the UI thread, as SWT widgets require.
            SWTView.runOnUIThread(() -> new LdapModalControllerV2("body", LoggerFactory.getLogger("test"), view, initial,
                    true, result));
            view.command("select ldap_combobox ldap_group_search_option");
            view.command("check ldap_validCheckbox");
            view.command("type ldap_BDI_NAMETextInput Mario");
            // One search covers both end points because group search is selected.
            Map<String, Integer> rows = search(view);

            // Rows: the current certificate of each trusted person, the untrusted one left out.
            assertEquals(Set.of("Mario Rossi", "Mario Bianchi", "Mario Neri"), rows.keySet());
            // Row indexes come from the search map, since row order across servers is not fixed.
            view.command("click ldap_selectButton" + rows.get("Mario Rossi"));
            view.command("click ldap_selectButton" + rows.get("Mario Bianchi"));
            // A new search shows the rows as changed since the initial selection.
            rows = search(view);
            // Rossi was clicked on and Bianchi clicked off, so the buttons now read Deselect and
            // Select.
            assertEquals("Deselect", view.getElementById("ldap_selectButton" + rows.get("Mario Rossi")).getText());
            assertEquals("Select", view.getElementById("ldap_selectButton" + rows.get("Mario Bianchi")).getText());
            // Confirm publishes the changes relative to the initial list into result.
            view.command("click ldap_confirm");

            // Only the current Rossi certificate is selected, not the expired one; Bianchi,
            // preselected then clicked, returns as deselected.
            assertEquals(List.of(rossi), result.getValue().getSelected().stream().map(c -> c.getInternalCert()).toList());
            assertEquals(List.of(bianchi), result.getValue().getDeselected().stream().map(c -> c.getInternalCert()).toList());
        }
    }

    /** Runs the search, waits for the loading overlay to hide and maps each row's name to its index. */
    private static Map<String, Integer> search(View view) throws InterruptedException {
        // Starting the search shows the loading container, which hides again once results are in.
        view.command("click ldap_search");
        DOMElement loading = view.getElementById("ldap_stepContainer");
        // Polls every 50 ms at most 400 times, about 20 s, and goes on even if still visible;
        // missing rows then fail the assertions.
        for (int i = 0; i < 400 && loading.isVisible(); i++) {
            Thread.sleep(50);
        }
        Map<String, Integer> rows = new HashMap<>();
        // Only rows 0 to 9 are scanned, and since names are keys, two rows with the same name keep
        // the later index.
        for (int i = 0; i < 10; i++) {
            DOMElement name = view.getElementById("ldap_name" + i);
            if (name != null) {
                rows.put(name.getText(), i);
            }
        }
        return rows;
    }

    @Test
    void afterTheAddDialogTheSearchFieldsAreThoseOfTheFirstEndPointAgain() throws Exception {
        // Starts from the defaults only, with the two end points below added; no server is
        // started, as only the search fields are checked.
        LdapEndPointJobTest.folders();
        Files.deleteIfExists(LdapEndPointJobTest.dataFile.toPath());
        LdapEndPointLoader.load();
        LdapEndPointLoader.addEndPoint(new LdapEndPointV2("One", "ldap://127.0.0.1:1", "o=One,c=IT", null, null, false, LdapType.DEFAULT));
        LdapEndPointLoader.addEndPoint(new LdapEndPointV2("Two", "ldap://127.0.0.1:1", "o=Two,c=IT", null, null, false, LdapType.BDI));
        LdapEndPointLoader.saveToFile();
        View view = new View();
        SWTView.runOnUIThread(() -> new LdapModalControllerV2("body", LoggerFactory.getLogger("test"), view, new ArrayList<>(),
                true, new ObservableObject<>()));
        // Two is of BDI type, so its name field appears.
        view.command("select ldap_combobox Two");
        assertNotNull(view.getElementById("ldap_BDI_NAMETextInput"));
        view.command("click ldap_add");
        view.command("click ldap_addendpoint_backbutton");
        // After Back the first end point, of DEFAULT type, is shown again, with the email field
        // instead of the BDI name field.
        assertNull(view.getElementById("ldap_BDI_NAMETextInput"));
        assertNotNull(view.getElementById("ldap_EMAILTextInput"));
    }
}
