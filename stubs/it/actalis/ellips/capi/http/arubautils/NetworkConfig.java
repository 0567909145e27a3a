/* Stand-in for the HTTP library's network settings: a plain bean of proxy, LDAP proxy and timeout values. */
package it.actalis.ellips.capi.http.arubautils;

public class NetworkConfig {

    private String proxyType;
    private String proxy;
    private String proxyPort;
    private String userProxy;
    private String passwordProxy;
    private String ldapProxyType;
    private String ldapProxy;
    private String ldapProxyPort;
    private String ldapUserProxy;
    private String ldapPasswordProxy;
    private String providername;
    private String enforceMode;
    private String[] proxynohosts;
    private boolean automaticProxyDiscovery;
    private boolean sameProxy;
    private String connectionTimeOut = "20000";
    private String readTimeOut = "25000";

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getUserProxy() {
        return userProxy;
    }

    public void setUserProxy(String userProxy) {
        this.userProxy = userProxy;
    }

    public String getPasswordProxy() {
        return passwordProxy;
    }

    public void setPasswordProxy(String passwordProxy) {
        this.passwordProxy = passwordProxy;
    }

    public String getLdapProxyType() {
        return ldapProxyType;
    }

    public void setLdapProxyType(String ldapProxyType) {
        this.ldapProxyType = ldapProxyType;
    }

    public String getLdapProxy() {
        return ldapProxy;
    }

    public void setLdapProxy(String ldapProxy) {
        this.ldapProxy = ldapProxy;
    }

    public String getLdapProxyPort() {
        return ldapProxyPort;
    }

    public void setLdapProxyPort(String ldapProxyPort) {
        this.ldapProxyPort = ldapProxyPort;
    }

    public String getLdapUserProxy() {
        return ldapUserProxy;
    }

    public void setLdapUserProxy(String ldapUserProxy) {
        this.ldapUserProxy = ldapUserProxy;
    }

    public String getLdapPasswordProxy() {
        return ldapPasswordProxy;
    }

    public void setLdapPasswordProxy(String ldapPasswordProxy) {
        this.ldapPasswordProxy = ldapPasswordProxy;
    }

    public void setProvidername(String providername) {
        this.providername = providername;
    }

    public String getEnforceMode() {
        return enforceMode;
    }

    public void setEnforceMode(String enforceMode) {
        this.enforceMode = enforceMode;
    }

    public String[] getProxynohosts() {
        return proxynohosts;
    }

    public void setProxynohosts(String[] proxynohosts) {
        this.proxynohosts = proxynohosts;
    }

    public boolean isAutomaticProxyDiscovery() {
        return automaticProxyDiscovery;
    }

    public void setAutomaticProxyDiscovery(boolean automaticProxyDiscovery) {
        this.automaticProxyDiscovery = automaticProxyDiscovery;
    }

    public boolean isSameProxy() {
        return sameProxy;
    }

    public void setSameProxy(boolean sameProxy) {
        this.sameProxy = sameProxy;
    }

    public String getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public void setConnectionTimeOut(String connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    public String getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(String readTimeOut) {
        this.readTimeOut = readTimeOut;
    }
}
