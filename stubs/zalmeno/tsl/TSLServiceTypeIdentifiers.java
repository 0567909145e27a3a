/* Stand-in for the trusted-list library's service types (ETSI TS 119 612 ServiceTypeIdentifier URIs)
 * kept in the certificate database, each with the source code stored beside the certificate
 * (1 = from a trusted list, 2 = imported by the user). */
package zalmeno.tsl;

public enum TSLServiceTypeIdentifiers {
    CA_QC("http://uri.etsi.org/TrstSvc/Svctype/CA/QC", 1),
    CA_PKC("http://uri.etsi.org/TrstSvc/Svctype/CA/PKC", 1),
    TSA_QTST("http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST", 1),
    TSA("http://uri.etsi.org/TrstSvc/Svctype/TSA", 1),
    User(null, 2);

    private final String uri;
    private final int source;

    TSLServiceTypeIdentifiers(String uri, int source) {
        this.uri = uri;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    /** The type of a trusted-list service URI, or null when the list's type is not kept. */
    public static TSLServiceTypeIdentifiers fromUri(String uri) {
        for (TSLServiceTypeIdentifiers t : values()) {
            if (t.uri != null && t.uri.equals(uri)) {
                return t;
            }
        }
        return null;
    }
}
