/* Stand-in for the HTTP library's download result: status "OK"/"KO", the status code and message, and the data read. */
package it.actalis.ellips.capi.http.arubautils;

public class UrlReturn {

    public static final String OK = "OK";
    public static final String KO = "KO";

    private final String status;
    private final int status_code;
    private final String statusMessage;
    private final byte[] data;

    public UrlReturn(String status, int statusCode, String statusMessage, byte[] data) {
        this.status = status;
        this.status_code = statusCode;
        this.statusMessage = statusMessage;
        this.data = data;
    }

    /** @return "OK" or "KO" */
    public String getStatus() {
        return status;
    }

    /** @return the HTTP status code (200 or 404 for a local file), -1 when no answer came */
    public int getStatus_code() {
        return status_code;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** @return the body read, null when nothing was read */
    public byte[] getData() {
        return data;
    }
}
