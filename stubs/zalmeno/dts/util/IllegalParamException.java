/* Stand-in for the timestamp library's exception for a missing or wrong parameter. */
package zalmeno.dts.util;

public class IllegalParamException extends Exception {

    private static final long serialVersionUID = 1L;

    public IllegalParamException(String message) {
        super(message);
    }
}
