/*
 * Builds test inputs for the root update: an ETSI trusted-list XML document in memory, and a
 * sorted list of subject names read from a certificate database file. trustedList writes the
 * scheme information, then one pointer element per pair, then one granted CA/QC service per
 * certificate holding its Base64 DER encoding, and returns the text as UTF-8 bytes. subjects opens
 * the database, collects each certificate's X.500 subject name and closes it before sorting, so
 * results compare independently of storage order.
 */
package zalmeno.crypto.gui;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;

/** Test data for the root update: trusted lists, and the subjects of a certificate database. */
public final class TrustedListTestData {

    /**
     * Static helpers only, so no instances are made.
     */
    private TrustedListTestData() {
    }

    /** A trusted list with one CA/QC service per certificate and pointers given as {territory, url} pairs. */
    public static byte[] trustedList(String territory, String nextUpdate, List<String[]> pointers, X509Certificate... certs) throws Exception {
        // Parts are appended as plain strings in document order, so the element nesting depends
        // entirely on the order of these appends.
        StringBuilder xml = new StringBuilder("<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\"><SchemeInformation>")
                .append("<SchemeTerritory>").append(territory).append("</SchemeTerritory><PointersToOtherTSL>");
        // Each pair is read as p[0] territory and p[1] location, so a pair shorter than two
        // elements throws ArrayIndexOutOfBoundsException; an empty list leaves PointersToOtherTSL
        // empty.
        for (String[] p : pointers) {
            xml.append("<OtherTSLPointer><TSLLocation>").append(p[1]).append("</TSLLocation><AdditionalInformation>")
                    .append("<OtherInformation><SchemeTerritory>").append(p[0]).append("</SchemeTerritory></OtherInformation>")
                    .append("<OtherInformation><MimeType>application/vnd.etsi.tsl+xml</MimeType></OtherInformation>")
                    .append("</AdditionalInformation></OtherTSLPointer>");
        }
        // nextUpdate is copied verbatim into dateTime, so callers must pass a timestamp string
        // that is already formatted.
        xml.append("</PointersToOtherTSL><NextUpdate><dateTime>").append(nextUpdate).append("</dateTime></NextUpdate>")
                .append("</SchemeInformation><TrustServiceProviderList><TrustServiceProvider><TSPServices>");
        // With no certificates, TSPServices stays empty but the provider element is still written.
        for (X509Certificate c : certs) {
            xml.append("<TSPService><ServiceInformation>")
                    .append("<ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/CA/QC</ServiceTypeIdentifier>")
                    .append("<ServiceDigitalIdentity><DigitalId><X509Certificate>")
                    .append(Base64.getEncoder().encodeToString(c.getEncoded()))
                    .append("</X509Certificate></DigitalId></ServiceDigitalIdentity>")
                    .append("<ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</ServiceStatus>")
                    .append("</ServiceInformation></TSPService>");
        }
        // getBytes with a charset name can throw a checked exception, as can getEncoded above,
        // hence the broad throws clause.
        return xml.append("</TSPServices></TrustServiceProvider></TrustServiceProviderList></TrustServiceStatusList>")
                .toString().getBytes("UTF-8");
    }

    /** The subjects of the certificates in the database file. */
    public static List<String> subjects(File db) throws Exception {
        // Filled while the database is open and sorted only after it is closed.
        List<String> result = new ArrayList<>();
        // try-with-resources closes the database even when listing throws.
        try (CertDb certDb = CertDbBuilder.get().setFile(db).build()) {
            for (X509Certificate c : certDb.listCertificates()) {
                result.add(c.getSubjectX500Principal().getName());
            }
        }
        // A null comparator means natural String order, e.g. "CN=A,C=IT" before "CN=B,C=IT".
        result.sort(null);
        return result;
    }
}
