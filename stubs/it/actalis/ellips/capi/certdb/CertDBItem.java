/* Stand-in for the crypto library's certificate database entry: a certificate and its source code (2 = imported by the user). */
package it.actalis.ellips.capi.certdb;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertDBItem {

    private final X509Certificate certificate;
    private final int source;

    CertDBItem(byte[] der, int source) throws CertificateException {
        this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        this.source = source;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public int getSource() {
        return source;
    }
}
