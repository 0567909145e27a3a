/*
 * Stand-in for the HTTP library's URL credentials: the basic-auth user and password of a server. The
 * client keystore path and password are taken and not kept: every caller passes none.
 */
package it.actalis.ellips.capi.http.arubautils;

public class URLCredentials {

    private final String user;
    private final String password;

    public URLCredentials(String user, String password, String keyStorePath, String keyStorePassword) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
