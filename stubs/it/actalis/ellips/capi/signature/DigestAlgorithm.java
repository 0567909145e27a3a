/* Stand-in for the crypto library's digest algorithm list: JCA name and object identifier of each digest. */
package it.actalis.ellips.capi.signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public enum DigestAlgorithm {
    SHA256("SHA-256", "2.16.840.1.101.3.4.2.1", "http://www.w3.org/2001/04/xmlenc#sha256"),
    SHA384("SHA-384", "2.16.840.1.101.3.4.2.2", "http://www.w3.org/2001/04/xmldsig-more#sha384"),
    SHA512("SHA-512", "2.16.840.1.101.3.4.2.3", "http://www.w3.org/2001/04/xmlenc#sha512");

    private final String jcaName;
    private final String oid;
    private final String xmlUri;

    DigestAlgorithm(String jcaName, String oid, String xmlUri) {
        this.jcaName = jcaName;
        this.oid = oid;
        this.xmlUri = xmlUri;
    }

    public String getOid() {
        return oid;
    }

    public String getXmlUri() {
        return xmlUri;
    }

    /** JCA signature name for this digest with the given key algorithm, e.g. SHA256withRSA. */
    public String signatureAlgorithm(String keyAlgorithm) {
        String key = "EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm;
        return name() + "with" + key;
    }

    public byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance(jcaName).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
