/* Stand-in for the crypto library's LDAP client: connects, binds and searches a directory through the UnboundID SDK. */
package it.actalis.ellips.capi.ldap;

import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

public class LdapClient {

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final int connectTimeoutMs;
    private final int responseTimeoutMs;
    private String baseDN;

    /** Anonymous client searching under baseDN. */
    public LdapClient(String host, int port, String baseDN, int timeoutMs, NetworkConfig networkConfig) {
        this.host = host;
        this.port = port < 0 ? 389 : port;
        this.baseDN = baseDN;
        this.user = null;
        this.password = null;
        this.connectTimeoutMs = timeoutMs;
        this.responseTimeoutMs = timeoutMs;
    }

    /** Client that binds as user; the base DN is set with setBaseDN. */
    public LdapClient(String host, int port, String user, String password, NetworkConfig networkConfig) {
        this.host = host;
        this.port = port < 0 ? 389 : port;
        this.user = user;
        this.password = password;
        this.connectTimeoutMs = millis(networkConfig == null ? null : networkConfig.getConnectionTimeOut(), 20000);
        this.responseTimeoutMs = millis(networkConfig == null ? null : networkConfig.getReadTimeOut(), 25000);
    }

    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }

    /**
     * Searches the whole subtree under the base DN and returns at most sizeLimit entries with all
     * their user attributes. Each call opens its own connection.
     */
    public LdapEntry[] advSearchEntries(String filter, int sizeLimit) throws LdapException {
        Filter parsed;
        try {
            parsed = Filter.create(normalizeFilter(filter));
        } catch (LDAPException e) {
            throw new LdapException("Invalid filter " + filter + ": " + e.getMessage(), e);
        }
        LDAPConnectionOptions options = new LDAPConnectionOptions();
        options.setConnectTimeoutMillis(connectTimeoutMs);
        options.setResponseTimeoutMillis(responseTimeoutMs);
        try (LDAPConnection connection = new LDAPConnection(options, host, port)) {
            if (user != null) {
                connection.bind(user, password);
            }
            SearchRequest request = new SearchRequest(baseDN, SearchScope.SUB, parsed, "*");
            request.setSizeLimit(sizeLimit);
            SearchResult result;
            try {
                result = connection.search(request);
            } catch (LDAPSearchException e) {
                // Past the size limit the entries already received are still a result.
                if (e.getResultCode() != ResultCode.SIZE_LIMIT_EXCEEDED) {
                    throw e;
                }
                result = e.getSearchResult();
            }
            List<LdapEntry> entries = new ArrayList<>();
            for (SearchResultEntry entry : result.getSearchEntries()) {
                entries.add(new LdapEntry(entry));
            }
            return entries.toArray(new LdapEntry[0]);
        } catch (LDAPException e) {
            throw new LdapException("LDAP search on " + host + ":" + port + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Takes the filter form this library accepts beyond RFC 4515: a backslash before a character
     * that is not a hex pair escapes that character (e.g. \/ for "/"), and runs of "*" count as one.
     */
    static String normalizeFilter(String filter) {
        StringBuilder sb = new StringBuilder(filter.length());
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c == '\\' && !(i + 2 < filter.length() && isHex(filter.charAt(i + 1)) && isHex(filter.charAt(i + 2)))
                    && i + 1 < filter.length()) {
                char escaped = filter.charAt(++i);
                for (byte b : String.valueOf(escaped).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                    sb.append(String.format("\\%02x", b & 0xff));
                }
            } else if (c == '*' && sb.length() > 0 && sb.charAt(sb.length() - 1) == '*') {
                // skip the repeated wildcard
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static int millis(String value, int def) {
        try {
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
