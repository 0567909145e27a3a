/* Stand-in for the validator's certificate outcome: a certificate with the results of its checks. */
package zalmeno.validator.bean;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;

public class ValidatedCertificate {

    private final Certificate cert;
    private final boolean valid;
    private final boolean trusted;
    private final boolean timeValid;
    private final boolean corrupted;

    public ValidatedCertificate(Certificate cert, boolean valid, boolean trusted, boolean timeValid, boolean corrupted) {
        this.cert = cert;
        this.valid = valid;
        this.trusted = trusted;
        this.timeValid = timeValid;
        this.corrupted = corrupted;
    }

    public Certificate getCert() {
        return cert;
    }

    /** The serial number in hex, as Certificate.getSerialNumber gives it. */
    public String getCertSerial() {
        return cert.getSerialNumber();
    }

    /** The overall outcome: trusted, in its validity period, intact and fit for the profile. */
    public boolean isValid() throws CapiException {
        return valid;
    }

    public boolean isCertTrusted() {
        return trusted;
    }

    public boolean isCertTimeValid() {
        return timeValid;
    }

    public boolean isCertCorrupted() {
        return corrupted;
    }
}
