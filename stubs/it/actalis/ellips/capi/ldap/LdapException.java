/* Stand-in for the crypto library's LDAP exception: a failed connection, bind or search, or a missing attribute. */
package it.actalis.ellips.capi.ldap;

public class LdapException extends Exception {

    private static final long serialVersionUID = 1L;

    public LdapException(String message) {
        super(message);
    }

    public LdapException(String message, Throwable cause) {
        super(message, cause);
    }
}
