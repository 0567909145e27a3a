/* Stand-in for the remote-signing provider's account data: user name, domain, password and the
   two service addresses. */
package it.arubapec.ca.utils;

public class UserData {

    private String domain;
    private String username;
    private String password;
    private String serverUrl1;
    private String serverUrl2;

    /** The account id on the service, "user@domain". */
    public String getUserid() {
        return username + "@" + domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerUrl1() {
        return serverUrl1;
    }

    public void setServerUrl1(String serverUrl1) {
        this.serverUrl1 = serverUrl1;
    }

    public String getServerUrl2() {
        return serverUrl2;
    }

    public void setServerUrl2(String serverUrl2) {
        this.serverUrl2 = serverUrl2;
    }
}
