/* Stand-in for the licence client's exception: a refused or failed licence operation, with an optional error code. */
package it.arubapec.armpclient.exception;

public class ArubaLicensingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String codeError;

    public ArubaLicensingException(String message) {
        this(message, (String) null);
    }

    public ArubaLicensingException(String message, Throwable cause) {
        super(message, cause);
        this.codeError = null;
    }

    public ArubaLicensingException(String message, String codeError) {
        super(message);
        this.codeError = codeError;
    }

    public String getCodeError() {
        return codeError;
    }
}
