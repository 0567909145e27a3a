/* Stand-in for the crypto library's ASiC container format: SIMPLE is ASiC-S, EXTENDED is ASiC-E (ETSI EN 319 162-1). */
package it.actalis.ellips.capi.asic;

public enum ASiCFormat {
    SIMPLE("application/vnd.etsi.asic-s+zip"),
    EXTENDED("application/vnd.etsi.asic-e+zip");

    private final String mimeType;

    ASiCFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
