/* Stand-in for the crypto library's ASiC options: the container format and the signature kind inside it. */
package it.actalis.ellips.capi.asic;

public class MutableASiCOptions {

    private ASiCFormat format = ASiCFormat.SIMPLE;
    private ASiCSignatureType signatureType = ASiCSignatureType.CADES;

    public ASiCFormat getFormat() {
        return format;
    }

    public void setFormat(ASiCFormat format) {
        this.format = format;
    }

    public ASiCSignatureType getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(ASiCSignatureType signatureType) {
        this.signatureType = signatureType;
    }
}
