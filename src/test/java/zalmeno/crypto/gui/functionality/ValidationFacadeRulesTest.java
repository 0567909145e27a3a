/*
 * Checks the validity report that ValidationFacade.validate gives for test certificates signed by
 * a self-signed CA made in the test. The certificates are issued through LocalLdapServer.issue.
 * Each case is reduced by outcome to one string of four flags and compared against the expected
 * string. The cases cover an expired certificate checked at two dates, a certificate signed by a
 * stranger key, and a sound certificate checked with no trust anchors.
 */
package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

import it.actalis.ellips.capi.core.Certificate;
import zalmeno.stubs.ldap.LocalLdapServer;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

/** verifyCertificate's checks: chain to a trusted certificate, validity period at a date, alteration. */
class ValidationFacadeRulesTest {

    /**
     * Milliseconds in a day (86,400,000); the long literal keeps products like 900 * DAY, about
     * 7.8e10, out of int overflow.
     */
    static final long DAY = 24L * 3600 * 1000;
    static final String CA = "CN=Rules CA,C=IT";
    final long now = System.currentTimeMillis();

    /**
     * Issues a leaf for a fresh key under the CA issuer name, signed by the given key pair;
     * passing a key pair other than ca gives a certificate whose issuer name matches but whose
     * signature does not.
     */
    X509Certificate cert(KeyPair signer, long from, long to, int usage) throws Exception {
        return LocalLdapServer.issue("CN=Someone,C=IT", LocalLdapServer.newKeyPair().getPublic(), CA, signer.getPrivate(),
                new Date(from), new Date(to), usage, false);
    }

    /** valid, trusted, time valid, corrupted */
    static String outcome(X509Certificate c, long at, List<X509Certificate> anchors) throws Exception {
        ValidatedCertificate v = ValidationFacade.validate(new Certificate(c),
                ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, new Date(at), anchors);
        // Joins the flags in the fixed order valid, trusted, time-valid, corrupted, so
        // "falsetruefalsefalse" means trusted but outside its period.
        return "" + v.isValid() + v.isCertTrusted() + v.isCertTimeValid() + v.isCertCorrupted();
    }

    @Test
    void chainPeriodAndAlteration() throws Exception {
        KeyPair ca = LocalLdapServer.newKeyPair();
        // Self-signed: subject, issuer and signing key are all the CA's own, valid from 900 days
        // before to 900 days after now, with the boolean set to true as only this certificate
        // does.
        X509Certificate caCert = LocalLdapServer.issue(CA, ca.getPublic(), CA, ca.getPrivate(), new Date(now - 900 * DAY),
                new Date(now + 900 * DAY), KeyUsage.keyCertSign, true);
        List<X509Certificate> anchors = List.of(caCert);
        int usage = KeyUsage.digitalSignature;

        X509Certificate expired = cert(ca, now - 300 * DAY, now - DAY, usage);
        // At now the period (now-300 days to now-1 day) has ended, so only the trust flag is true.
        assertEquals("falsetruefalsefalse", outcome(expired, now, anchors));
        // now-100 days falls inside that period, so the same certificate is valid.
        assertEquals("truetruetruefalse", outcome(expired, now - 100 * DAY, anchors));
        // Same issuer name, another key: the signature does not verify.
        X509Certificate forged = cert(LocalLdapServer.newKeyPair(), now - DAY, now + DAY, usage);
        assertEquals("falsefalsetruetrue", outcome(forged, now, anchors));
        // Not in the database at all: untrusted, not altered.
        assertEquals("falsefalsetruefalse", outcome(cert(ca, now - DAY, now + DAY, usage), now, List.of()));
    }
}
