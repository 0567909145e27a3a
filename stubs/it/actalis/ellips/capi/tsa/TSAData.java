/* Stand-in for the crypto library's TSA account data: service URL, account, password and policy. */
package it.actalis.ellips.capi.tsa;

public class TSAData {

    private String tsaUrl;
    private String tsaUser;
    private String tsaPassword;
    private String tsaPolicy;

    public String getTSAUrl() { return tsaUrl; }
    public void setTSAUrl(String tsaUrl) { this.tsaUrl = tsaUrl; }
    public String getTSAUser() { return tsaUser; }
    public void setTSAUser(String tsaUser) { this.tsaUser = tsaUser; }
    public String getTSAPassword() { return tsaPassword; }
    public void setTSAPassword(String tsaPassword) { this.tsaPassword = tsaPassword; }
    public String getTSAPolicy() { return tsaPolicy; }
    public void setTSAPolicy(String tsaPolicy) { this.tsaPolicy = tsaPolicy; }
}
