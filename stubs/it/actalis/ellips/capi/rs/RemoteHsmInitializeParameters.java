/* Stand-in for the crypto library's remote-signing token parameters: service addresses, network
   settings, enforce mode and the identity (kept by reference). */
package it.actalis.ellips.capi.rs;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

public class RemoteHsmInitializeParameters {

    private NetworkConfig networkConfig;
    private String url1;
    private String url2;
    private RemoteHsmIdentity identity;
    private boolean enforceMode;

    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    public void setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    public String getUrl1() {
        return url1;
    }

    public void setUrl1(String url1) {
        this.url1 = url1;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public RemoteHsmIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(RemoteHsmIdentity identity) {
        this.identity = identity;
    }

    public void setEnforceMode(boolean enforceMode) {
        this.enforceMode = enforceMode;
    }
}
