/*
 * Stand-in for the HTTP library's URL credentials: the basic-auth user and password of a server and,
 * optionally, a PKCS#12 client keystore (path and password) for TLS client authentication.
 */
package it.actalis.ellips.capi.http.arubautils;

public class URLCredentials {

    private final String user;
    private final String password;
    private final String keyStorePath;
    private final String keyStorePassword;

    public URLCredentials(String user, String password, String keyStorePath, String keyStorePassword) {
        this.user = user;
        this.password = password;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }
}
