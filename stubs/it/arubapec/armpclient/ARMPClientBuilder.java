/* Stand-in for the licence client's builder: collects the request and performs the licence check,
 * which this stand-in always refuses (no licence server exists for this build; nothing is contacted). */
package it.arubapec.armpclient;

import it.arubapec.armpclient.exception.ArubaLicensingException;
import it.arubapec.armpclient.update.EndUpdateNotifier;
import it.arubapec.armpclient.update.bean.Classifier;

public class ARMPClientBuilder {

    private final String clientId;
    private String version;
    private Classifier classifier;

    public ARMPClientBuilder(String clientId, String clientSecret) {
        this.clientId = clientId;
    }

    public ARMPClientBuilder setVoucher(String voucher) {
        return this;
    }

    public ARMPClientBuilder setVersion(String version) {
        this.version = version;
        return this;
    }

    public ARMPClientBuilder setPingOnStart(boolean pingOnStart) {
        return this;
    }

    public ARMPClientBuilder setCheckLicenseOnPing(boolean checkLicenseOnPing) {
        return this;
    }

    public ARMPClientBuilder setClassifier(Classifier classifier) {
        this.classifier = classifier;
        return this;
    }

    public ARMPClientBuilder setEndUpdateNotifier(EndUpdateNotifier notifier) {
        return this;
    }

    /** The licence check: always refused. */
    public ARMPClient build() throws ArubaLicensingException {
        throw new ArubaLicensingException("Licence refused for client " + clientId + " version " + version
                + " (" + classifier + "): no licence server grants licences to this build", "LICENSE_REFUSED");
    }
}
