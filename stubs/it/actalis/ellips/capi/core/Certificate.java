/* Stand-in for the crypto library's certificate: an X.509 certificate parsed from DER or PEM by the JDK. */
package it.actalis.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class Certificate {

    private final X509Certificate cert;

    public Certificate(byte[] encoded) throws CapiException {
        try {
            // The JDK factory reads DER and PEM (Base64 between the BEGIN/END lines) alike.
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException | RuntimeException e) {
            throw new CapiException("Invalid certificate: " + e.getMessage(), e);
        }
    }

    public Certificate(X509Certificate cert) {
        this.cert = cert;
    }

    public X509Certificate getInternalCert() {
        return cert;
    }

    public String getSubjectDN() {
        return cert.getSubjectX500Principal().getName();
    }

    public String getIssuerDN() {
        return cert.getIssuerX500Principal().getName();
    }

    public String getName() {
        String cn = commonName(getSubjectDN());
        return cn != null ? cn : getSubjectDN();
    }

    public String getIssuerCommonName() throws CapiException {
        String cn = commonName(getIssuerDN());
        if (cn == null) {
            throw new CapiException("The issuer has no common name");
        }
        return cn;
    }

    public String getSerialNumber() {
        return cert.getSerialNumber().toString(16);
    }

    public byte[] getEncoded() {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String commonName(String dn) {
        try {
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException e) {
            return null;
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Certificate && Arrays.equals(getEncoded(), ((Certificate) obj).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
