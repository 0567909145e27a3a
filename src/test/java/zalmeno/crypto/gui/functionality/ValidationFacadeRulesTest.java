package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** verifyCertificate's checks: chain to a trusted certificate, validity period at a date, alteration, key usage. */
class ValidationFacadeRulesTest {

    static final long DAY = 24L * 3600 * 1000;
    static final String CA = "CN=Rules CA,C=IT";
    final long now = System.currentTimeMillis();

    X509Certificate cert(KeyPair signer, long from, long to, int usage) throws Exception {
        return LocalLdapServer.issue("CN=Someone,C=IT", LocalLdapServer.newKeyPair().getPublic(), CA, signer.getPrivate(),
                new Date(from), new Date(to), usage, false);
    }

    static boolean[] outcome(ValidatedCertificate v) throws Exception {
        return new boolean[] {v.isValid(), v.isCertTrusted(), v.isCertTimeValid(), v.isCertCorrupted()};
    }

    @Test
    void chainPeriodAndAlteration() throws Exception {
        KeyPair ca = LocalLdapServer.newKeyPair();
        X509Certificate caCert = LocalLdapServer.issue(CA, ca.getPublic(), CA, ca.getPrivate(), new Date(now - 900 * DAY),
                new Date(now + 900 * DAY), KeyUsage.keyCertSign, true);
        List<X509Certificate> anchors = List.of(caCert);
        int usage = KeyUsage.digitalSignature;
        ValidationProfile profile = ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE;

        X509Certificate expired = cert(ca, now - 300 * DAY, now - DAY, usage);
        ValidatedCertificate v = ValidationFacade.validate(new Certificate(expired), profile, new Date(now), anchors);
        assertEquals("[false, true, false, false]", java.util.Arrays.toString(outcome(v)));
        v = ValidationFacade.validate(new Certificate(expired), profile, new Date(now - 100 * DAY), anchors);
        assertEquals("[true, true, true, false]", java.util.Arrays.toString(outcome(v)));

        // Same issuer name, another key: the signature does not verify.
        X509Certificate forged = cert(LocalLdapServer.newKeyPair(), now - DAY, now + DAY, usage);
        v = ValidationFacade.validate(new Certificate(forged), profile, new Date(now), anchors);
        assertEquals("[false, false, true, true]", java.util.Arrays.toString(outcome(v)));

        // Not in the database at all: untrusted, not altered.
        v = ValidationFacade.validate(new Certificate(cert(ca, now - DAY, now + DAY, usage)), profile, new Date(now), List.of());
        assertEquals("[false, false, true, false]", java.util.Arrays.toString(outcome(v)));
    }

    @Test
    void keyUsageByProfile() throws Exception {
        KeyPair ca = LocalLdapServer.newKeyPair();
        X509Certificate caCert = LocalLdapServer.issue(CA, ca.getPublic(), CA, ca.getPrivate(), new Date(now - DAY),
                new Date(now + 900 * DAY), KeyUsage.keyCertSign, true);
        Date at = new Date(now);
        Certificate signing = new Certificate(cert(ca, now - DAY, now + DAY, KeyUsage.digitalSignature));
        Certificate nonRepudiation = new Certificate(cert(ca, now - DAY, now + DAY, KeyUsage.nonRepudiation));
        Certificate encryption = new Certificate(cert(ca, now - DAY, now + DAY, KeyUsage.keyEncipherment));
        List<X509Certificate> anchors = List.of(caCert);
        ValidationProfile advanced = ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE;
        ValidationProfile qualified = ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE;

        assertTrue(ValidationFacade.validate(signing, advanced, at, anchors).isValid());
        assertTrue(ValidationFacade.validate(nonRepudiation, advanced, at, anchors).isValid());
        assertFalse(ValidationFacade.validate(encryption, advanced, at, anchors).isValid());
        assertTrue(ValidationFacade.validate(nonRepudiation, qualified, at, anchors).isValid());
        assertFalse(ValidationFacade.validate(signing, qualified, at, anchors).isValid());
        assertTrue(ValidationFacade.validate(encryption, advanced, at, anchors).isCertTrusted());
    }
}
