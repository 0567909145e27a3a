/* Stand-in for the crypto library's PAdES options: profile, password of a protected PDF, visible appearance
   (null = invisible signature), location, reason, field name and whether PDF/A conformance is kept. */
package it.actalis.ellips.capi.pades;

import it.actalis.ellips.capi.pades.enums.PdfProfile;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.ellips.capi.signature.SignatureOptions;

public class PadesSignatureOptions extends SignatureOptions {

    private PdfProfile profile = PdfProfile.PADES;
    private String ownerPassword;
    private CapiPDFApparence apparence;
    private String location;
    private String reason;
    private String fieldName;
    private boolean preservePdfA;

    public void setProfile(PdfProfile profile) {
        this.profile = profile;
    }

    public String getOwnerPassword() {
        return ownerPassword;
    }

    public void setOwnerPassword(String ownerPassword) {
        this.ownerPassword = ownerPassword;
    }

    public CapiPDFApparence getApparence() {
        return apparence;
    }

    public void setApparence(CapiPDFApparence apparence) {
        this.apparence = apparence;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isPreservePdfA() {
        return preservePdfA;
    }

    public void setPreservePdfA(boolean preservePdfA) {
        this.preservePdfA = preservePdfA;
    }
}
