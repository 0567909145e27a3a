/* Stand-in for the licence client: the licensed-client type. The licence server stand-in refuses
 * every check (see ARMPClientBuilder), so no instance of it ever exists; only its members are kept. */
package it.arubapec.armpclient;

import java.io.OutputStream;

import it.arubapec.armpclient.exception.ArubaLicensingException;
import it.arubapec.armpclient.licensing.bean.PingResponse;
import it.arubapec.armpclient.update.ApplyUpdateGate;
import it.arubapec.armpclient.update.DownloadUpdateGate;
import it.arubapec.armpclient.update.ProgressIndicator;

public abstract class ARMPClient {

    ARMPClient() {
    }

    public abstract String getMachineUUID();

    public abstract void getCustomConfig(OutputStream out, ProgressIndicator indicator) throws ArubaLicensingException;

    public abstract PingResponse getPingResponse() throws ArubaLicensingException;

    public abstract void update(DownloadUpdateGate downloadGate, ApplyUpdateGate applyGate,
            ProgressIndicator download, ProgressIndicator apply) throws ArubaLicensingException;
}
