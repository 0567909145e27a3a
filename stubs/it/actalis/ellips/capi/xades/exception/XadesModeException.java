/* Stand-in for the crypto library's XAdES mode failure: the asked mode does not fit the input; carries the mode that does (or null). */
package it.actalis.ellips.capi.xades.exception;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureMode;

public class XadesModeException extends CapiException {

    private static final long serialVersionUID = 1L;

    private final SignatureMode permitMode;

    public XadesModeException(String message, SignatureMode permitMode) {
        super(message, SignatureGenerator.ERR_NOT_SUPPORTED);
        this.permitMode = permitMode;
    }

    public SignatureMode getPermit_mode() {
        return permitMode;
    }
}
