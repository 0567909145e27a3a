/* Stand-in for the HTTP library's request data: extra request headers sent with a request. */
package it.actalis.ellips.capi.http.arubautils;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestData {

    private final Map<String, String> headers = new LinkedHashMap<>();

    /** @return the extra headers, by name; change it to add some */
    public Map<String, String> getHeaders() {
        return headers;
    }
}
