/* Stand-in for the crypto library's exception: a message with a numeric error code. */
package it.actalis.ellips.capi.core;

public class CapiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public CapiException(String message) {
        this(message, 0, null);
    }

    public CapiException(String message, int errorCode) {
        this(message, errorCode, null);
    }

    public CapiException(String message, Throwable cause) {
        this(message, 0, cause);
    }

    public CapiException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
