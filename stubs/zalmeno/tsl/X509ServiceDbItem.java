/* Stand-in for the trusted-list library's database item: a certificate with the type of service it stands for. */
package zalmeno.tsl;

import java.security.cert.X509Certificate;

public class X509ServiceDbItem {

    private final X509Certificate certificate;
    private final TSLServiceTypeIdentifiers serviceType;

    public X509ServiceDbItem(X509Certificate certificate, TSLServiceTypeIdentifiers serviceType) {
        this.certificate = certificate;
        this.serviceType = serviceType;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public TSLServiceTypeIdentifiers getServiceType() {
        return serviceType;
    }
}
