/* Stand-in for the crypto library's timestamp failure: a CapiException with a code name telling what the TSA exchange hit; its code is
 * CapiException's default, as the caller maps code names to codes. */
package it.actalis.ellips.capi.tsa;

import it.actalis.ellips.capi.core.CapiException;

public class TSAException extends CapiException {

    private static final long serialVersionUID = 1L;

    public static final String ACCOUNT_BAD_CREDENTIALS = "ACCOUNT_BAD_CREDENTIALS";
    public static final String CONNECTION_ERROR = "CONNECTION_ERROR";
    public static final String HTTP_ERROR = "HTTP_ERROR";
    public static final String BAD_RESPONSE = "BAD_RESPONSE";
    public static final String REQUEST_REJECTED = "REQUEST_REJECTED";

    private final String codeName;

    public TSAException(String message, String codeName, Throwable cause) {
        super(message, cause);
        this.codeName = codeName;
    }

    public String getCodeName() {
        return codeName;
    }
}
