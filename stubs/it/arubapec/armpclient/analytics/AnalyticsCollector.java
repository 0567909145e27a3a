/* Stand-in for the licence client's analytics collector: keeps the settings it is given; it sends
 * nothing (there is no analytics server). Only a licensed client starts it, which never happens here. */
package it.arubapec.armpclient.analytics;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

public class AnalyticsCollector {

    private static AnalyticsCollector instance;

    private final String baseFolder;
    private final String machineUUID;

    private AnalyticsCollector(String baseFolder, String machineUUID) {
        this.baseFolder = baseFolder;
        this.machineUUID = machineUUID;
    }

    public static synchronized void inizialize(Object options, String baseFolder, NetworkConfig networkConfig, String machineUUID) {
        instance = new AnalyticsCollector(baseFolder, machineUUID);
    }

    public static synchronized AnalyticsCollector getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AnalyticsCollector not initialized");
        }
        return instance;
    }
}
