/*
 * Runs the licence check in the background and shares its outcome through static state. start
 * builds the client on a single-thread executor and keeps the Future in a static field. A second
 * thread waits on that Future and starts analytics only when the licensed flag is set.
 * getCustomConfig, getConfigurationUpdated and armpClientUpdate block on the same Future, so start
 * must run first. When the skip-license property is "true", those methods and start return early
 * and isValid reports true.
 */
package zalmeno.crypto.gui.utils.armp;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;

import it.arubapec.armpclient.ARMPClient;
import it.arubapec.armpclient.ARMPClientBuilder;
import it.arubapec.armpclient.analytics.AnalyticsCollector;
import it.arubapec.armpclient.exception.ArubaLicensingException;
import it.arubapec.armpclient.licensing.bean.PingResponse;
import it.arubapec.armpclient.update.ApplyUpdateGate;
import it.arubapec.armpclient.update.DownloadUpdateGate;
import it.arubapec.armpclient.update.EndUpdateNotifier;
import it.arubapec.armpclient.update.ProgressIndicator;
import it.arubapec.armpclient.update.bean.Classifier;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;

/**
 * The Class ARMPThread.
 */
public class ARMPThread {

    /**
     * Set by the worker only after build returns, so it stays false while the check is pending or
     * after a licensing failure.
     */
    private static boolean licensed = false;
    /**
     * Each call to start replaces this with its own Future.
     */
    private static Future<ARMPClient> clientFuture;
    /**
     * Read once when the class loads; only the exact lowercase string "true" disables licensing,
     * so "TRUE" keeps it on.
     */
    private static final boolean licensingDisabled = ClientProperties.getInstance().get(AppProperties.SKIP_LICENSE_SERVER, "false").equals("true");

    /**
     * Launch Thread che richiede la licenza
     *
     * @param clientId
     * @param clientSecret
     * @param voucher
     * @param version
     * @param logger
     */
    public static void start(final String clientId, final String clientSecret, final String voucher, final String version, Logger logger) {
        // Same as the full overload with no end-of-update notifier.
        start(clientId, clientSecret, voucher, version, null, logger);
    }

    /**
     * Launch Thread che richiede la licenza
     *
     * @param clientId
     * @param clientSecret
     * @param voucher
     * @param version
     * @param endUpdateNotifier
     * @param logger
     */
    public static void start(final String clientId, final String clientSecret, final String voucher, final String version, EndUpdateNotifier endUpdateNotifier, Logger logger) {
        if (licensingDisabled) {
            logger.warn("update, licensing and setup by ARMPThread is disabled");
            return;
        }

        // shutdown below lets the one submitted task finish but accepts no more, so the worker
        // thread ends after this single build.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<ARMPClient> future = executor.submit(()->{
            ARMPClient client = null;
            try {
                // Held as a double so the division by 1000 keeps fractions, e.g. 2350 ms logs as
                // 2.35 s.
                double checkTime = System.currentTimeMillis();
                client = new ARMPClientBuilder(clientId, clientSecret).
                        setVoucher(voucher).
                        setPingOnStart(true).
                        setCheckLicenseOnPing(true).
                        setVersion(version).
                        setClassifier(getClassifier()).
                        setEndUpdateNotifier(endUpdateNotifier).
                        build();
                licensed = true;
                final double threadChecked = (System.currentTimeMillis() - checkTime) / 1000;
                logger.info("ARMP license " + client.getMachineUUID() + " checked in " + threadChecked + " s");
            } catch (ArubaLicensingException ex) {
                // Adds a hint only for this code, compared ignoring case; the generic log line
                // below runs for every licensing error.
                if (ex.getCodeError() != null && ex.getCodeError().equalsIgnoreCase("LICENSE_NOT_ACTIVE"))
                    logger.error("Licenza disattivata cancellare i file MachineID.bin e MachineID.bin.sign per tentare di recuperare una nuova licenza",ex);
                logger.error(ex.getMessage(), ex);
            }

            // Null when build threw, which is why every caller checks licensed before using the
            // client.
            return client;
        });
        executor.shutdown();
        // Only ArubaLicensingException is caught inside the task, so any other exception surfaces
        // from get() as an ExecutionException.
        clientFuture = future;

        Thread analiticsThread = new Thread(() -> {
            ARMPClient client = null;
            try {
                // Blocks until the build finishes; licensed is read only after that, so it
                // reflects the finished check.
                client = clientFuture.get();
                if (!licensed) return;

                AnalyticsCollector.inizialize(null,
                        ClientProperties.getInstance().get(AppProperties.BASE_FOLDER),
                        ClientProperties.getInstance().getNetworkConfig(),
                        client.getMachineUUID());
                AnalyticsCollector.getInstance();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        });

        analiticsThread.start();
    }

    /**
     * Gets the classifier.
     *
     * @return the classifier
     */
    public static Classifier getClassifier() {
        // Mac is checked first and always maps to x64; otherwise bitness picks the pair, and any
        // non-Linux system is treated as Windows.
        if (Platform.isMac())
            return Classifier.MACOS_X64;

        if (Platform.is64Bit()) {
            if (Platform.isLinux()) {
                return Classifier.LINUX_X64;
            }

            return Classifier.WIN_X64;
        } else {
            if (Platform.isLinux()) {
                return Classifier.LINUX_X32;
            }

            return Classifier.WIN_X86;
        }
    }

    /**
     * Retrieves the custom client configuration
     *
     * @param config
     * @param progressIndicator
     * @throws ArubaLicensingException
     */
    public static void getCustomConfig(OutputStream config, ProgressIndicator progressIndicator) throws ArubaLicensingException {
        if (licensingDisabled) return;

        ARMPClient client;
        try {
            // Waiting failures, including an interrupted wait, are turned into a licensing
            // exception for the caller.
            client = clientFuture.get();
        } catch (Exception ex) {
            throw new ArubaLicensingException("Impossibile recuperare la configurazione del client, licenza non valida", ex);
        }
        if (!licensed) throw new ArubaLicensingException("Impossibile recuperare la configurazione del client, licenza non valida");

        client.getCustomConfig(config, progressIndicator);
    }

    /**
     * Checks if is valid.
     *
     * @return true, if is valid
     */
    public static boolean isValid() {
        // Does not wait for the Future, so this returns false while the check is still running.
        if (licensingDisabled) return true;

        return licensed;
    }

    /**
     * Gets the ARMP configuration updated option
     *
     * @return
     * @throws ArubaLicensingException
     */
    public static boolean getConfigurationUpdated() throws ArubaLicensingException {
        if (licensingDisabled) return false;

        PingResponse pingResponse;
        try {
            // If the build failed the client is null, and the resulting exception is reported as a
            // licensing exception.
            pingResponse = clientFuture.get().getPingResponse();
        } catch (Exception ex) {
            throw new ArubaLicensingException("Impossibile recuperare la risposta dal servizio ping", ex);
        }
        if (pingResponse == null || clientFuture == null) return false;

        return pingResponse.isConfigurationUpdated();
    }

    /**
     * Performs ARMP client update
     *
     * @param iDownloadGate
     * @param iApplyGate
     * @param downloadProgressIndicator
     * @param applyProgressIndicator
     * @param logger
     */
    public static void armpClientUpdate(DownloadUpdateGate iDownloadGate, ApplyUpdateGate iApplyGate, ProgressIndicator downloadProgressIndicator, ProgressIndicator applyProgressIndicator, Logger logger) {
        if (licensingDisabled) {
            logger.warn("update, licensing and setup by ARMPThread is disabled");
            return;
        }

        try {
            ARMPClient client = clientFuture.get();
            // Without a licence the update is skipped silently; any failure is logged, not
            // rethrown.
            if (licensed)
                client.update(iDownloadGate, iApplyGate, downloadProgressIndicator, applyProgressIndicator);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
