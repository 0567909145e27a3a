/* Stand-in for the crypto library's remote-signing identity: the account ("user@domain") and its
   password. */
package it.actalis.ellips.capi.rs;

public class RemoteHsmIdentity {

    private String userid;
    private String password;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
