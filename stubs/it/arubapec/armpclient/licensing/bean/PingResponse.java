/* Stand-in for the licence server's ping answer: whether the client configuration changed. */
package it.arubapec.armpclient.licensing.bean;

public class PingResponse {

    private final boolean configurationUpdated;

    public PingResponse(boolean configurationUpdated) {
        this.configurationUpdated = configurationUpdated;
    }

    public boolean isConfigurationUpdated() {
        return configurationUpdated;
    }
}
