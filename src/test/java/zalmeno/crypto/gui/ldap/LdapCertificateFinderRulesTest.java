/*
 * Runs LdapCertificateFinder against two LocalLdapServer instances filled in @BeforeAll and
 * stopped in @AfterAll. The server "open" is started without a bind DN and password; "locked" is
 * started with a reader DN and password. Endpoints built by ep choose the LdapType, which decides
 * which attributes the search values are matched against. The tests count the certificates
 * returned, so one person's entry holding two certificates counts twice. The last test checks that
 * several sources are gathered in order and that failing ones are skipped.
 */
package zalmeno.crypto.gui.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.stubs.ldap.LocalLdapServer;

/** LdapCertificateFinder: filters from the LdapType fields; gathering results. */
class LdapCertificateFinderRulesTest {

    static final long DAY = 24L * 3600 * 1000;
    static LocalLdapServer open;
    static LocalLdapServer locked;
    static X509Certificate rossiOld, rossiNew, bianchi;

    /**
     * Key usage is the bitwise OR of two KeyUsage flags; every certificate is signed by the same
     * CA key.
     */
    static X509Certificate cert(String cn, KeyPair ca, long from, long to) throws Exception {
        return LocalLdapServer.issue("CN=" + cn + ",C=IT", LocalLdapServer.newKeyPair().getPublic(), "CN=Rules CA,C=IT",
                ca.getPrivate(), new Date(from), new Date(to), KeyUsage.digitalSignature | KeyUsage.keyEncipherment, false);
    }

    @BeforeAll
    static void servers() throws Exception {
        long now = System.currentTimeMillis();
        KeyPair ca = LocalLdapServer.newKeyPair();
        // The first person gets two certificates: one that expired yesterday and one that is valid
        // from yesterday for 400 days, which lets the most-recent option choose between them.
        rossiOld = cert("Mario Rossi", ca, now - 400 * DAY, now - DAY);
        rossiNew = cert("Mario Rossi", ca, now - DAY, now + 400 * DAY);
        bianchi = cert("Anna Bianchi", ca, now - DAY, now + 400 * DAY);
        open = LocalLdapServer.start(0, "o=Open,c=IT", null, null);
        // The third cn value, name/fiscal code, holds the slash that the empty-search case relies
        // on.
        open.addPerson(new String[] {"Rossi Mario", "RSSMRA80A01H501U", "Rossi Mario/RSSMRA80A01H501U"}, "Rossi",
                "Mario Rossi", "mario.rossi@example.test", rossiOld, rossiNew);
        open.addPerson(new String[] {"Bianchi Anna", "BNCNNA85B41F205X", "Bianchi Anna/BNCNNA85B41F205X"}, "Bianchi",
                "Anna Bianchi", "anna.bianchi@example.test", bianchi);
        locked = LocalLdapServer.start(0, "o=Locked,c=IT", "cn=reader,o=Locked,c=IT", "pwd");
        // On "locked" the entry has only one cn, with no slash, and a single certificate.
        locked.addPerson(new String[] {"Bianchi Anna"}, "Bianchi", "Anna Bianchi", "anna.bianchi@example.test", bianchi);
    }

    @AfterAll
    static void stop() {
        open.close();
        locked.close();
    }

    /**
     * All endpoints share the name "ep" and pass false for the same boolean.
     */
    static LdapEndPointV2 ep(LocalLdapServer server, LdapType type, String user, String password) {
        return new LdapEndPointV2("ep", server.getUrl(), server.getBaseDN(), user, password, false, type);
    }

    static int count(LdapEndPointV2 ep, String... values) {
        return LdapCertificateFinder.findMultipleCertificate(ep, values).size();
    }

    @Test
    void defaultTypeFiltersByFiscalCodeAndMail() {
        LdapEndPointV2 ep = ep(open, LdapType.DEFAULT, null, null);
        // 2 because the matched entry carries both the old and the new certificate.
        assertEquals(2, count(ep, "RSSMRA80A01H501U", ""));
        // The upper-case mail still finds the entry, so this mail match ignores case.
        assertEquals(1, count(ep, "", "ANNA.BIANCHI@example.test"));
        // Values are ANDed; a wildcard typed by the user is a literal character.
        assertEquals(0, count(ep, "RSSMRA80A01H501U", "anna.bianchi@example.test"));
        assertEquals(0, count(ep, "RSS*", ""));
        // No value at all: every entry whose cn holds a slash.
        assertEquals(3, count(ep, "", " "));
    }

    @Test
    void bdiTypeMatchesNameAndSurnameInCnOrDisplayName() {
        LdapEndPointV2 ep = ep(open, LdapType.BDI, null, null);
        // With BDI the three values are matched as name, surname and a third field, against cn or
        // displayName.
        assertEquals(2, count(ep, "Mario", "", ""));
        assertEquals(1, count(ep, "", "Bianchi", ""));
        // Both values are ANDed, and no entry has both names.
        assertEquals(0, count(ep, "Mario", "Bianchi", ""));
    }

    @Test
    void mostRecentCertificateOnlyWhenAsked() {
        LdapEndPointV2 ep = ep(open, LdapType.DEFAULT, null, null);
        String[] values = {"RSSMRA80A01H501U", ""};
        // false returns every certificate of the entry, the expired one included.
        List<SourcedCertificate> all = LdapCertificateFinder.findMultipleCertificate(ep, values, false);
        assertTrue(all.stream().anyMatch(c -> c.getInternalCert().equals(rossiOld)));
        // true keeps only the certificate with the later validity, one per entry here.
        List<SourcedCertificate> recent = LdapCertificateFinder.findMultipleCertificate(ep, values, true);
        assertEquals(1, recent.size());
        assertEquals(rossiNew, recent.get(0).getInternalCert());
        assertEquals(SourcedCertificate.CertificateSource.LDAP, recent.get(0).getSource());
    }

    @Test
    void severalSourcesKeepDuplicatesAndSkipFailingOnes() {
        String[] values = {"", "Bianchi", ""};
        LdapEndPointV2 anonymousOnLocked = ep(locked, LdapType.BDI, null, null);
        LdapEndPointV2 wrongPassword = ep(locked, LdapType.BDI, "cn=reader,o=Locked,c=IT", "bad");
        LdapEndPointV2 bound = ep(locked, LdapType.BDI, "cn=reader,o=Locked,c=IT", "pwd");
        LdapEndPointV2 unreachable = new LdapEndPointV2("down", "ldap://127.0.0.1:1", "o=X", null, null, false, LdapType.BDI);
        // Only "open" and "bound" answer. The anonymous and wrong-password endpoints on "locked",
        // and port 1 where nothing listens, are skipped without an exception.
        List<SourcedCertificate> found = LdapCertificateFinder.findMultipleCertificateFromMultipleSources(
                List.of(ep(open, LdapType.BDI, null, null), anonymousOnLocked, wrongPassword, unreachable, bound), values, false);
        assertEquals(2, found.size());
        // The same certificate from two servers is kept twice and not merged.
        assertEquals(found.get(0), found.get(1));
        assertEquals(bianchi, found.get(0).getInternalCert());
        // The V2 gathering also keeps duplicates: one endpoint listed twice gives two results.
        assertEquals(2, LdapCertificateFinder.findFromMultipleSourcesV2(List.of(bound, bound), values).size());
    }
}
