/*
 * Runs the startup updates under one lock: it draws a minimal window, then refreshes the CertDB
 * with a RootUpdater, then downloads the custom client configuration. Each step runs only when its
 * static flag has been set through the setters. The two steps report progress to the window
 * through one shared StartupConfigurationModel. A semaphore lets other threads call waitUpdate and
 * block until a CertDB update attempt has finished.
 */
package zalmeno.crypto.gui.utils.startupconfiguration;

import zalmeno.crypto.gui.form.rootupdater.StartupConfigurationMinimalPanel;
import zalmeno.crypto.gui.model.StartupConfigurationModel;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.armp.ARMPThread;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.lock.LockableFile;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.observable.ObservableListener;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.validator.ValidatorConfig;

import it.actalis.ellips.capi.certdb.CertDB;
import it.actalis.ellips.capi.certdb.CertDBItem;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.tsl.rootupdater.RootUpdater;
import it.actalis.ellips.capi.tsl.rootupdater.RootUpdaterBuilder;
import it.actalis.ellips.capi.tsl.rootupdater.UpdateMode;
import it.actalis.ellips.util.TmpFileUtils;
import it.actalis.vol.utils.Constants;
import it.arubapec.armpclient.exception.ArubaLicensingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Semaphore;

public class StartupConfiguration {

  private static final EllipsLogger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

  /**
   * Starts with no permits, so waitUpdate blocks until updateCertDBList releases one. A permit is
   * released once per call that finds needCertDBUpdate true, whether or not the update ran or
   * succeeded.
   */
  private static final Semaphore updateSemaphore = new Semaphore(0);
  /**
   * Makes concurrent startBlockingUpdate calls run one after another, including the drawing of
   * their windows.
   */
  private static final Object lock = new Object();
  private static boolean needCertDBUpdate = false;
  private static boolean needCustomConfigurationUpdate = false;
  /**
   * When true and doUpdate fails, the worker thread restores cert.cdb from the base folder and
   * copies user certificates across from the ".old" CertDB.
   */
  private static boolean fromOldVersion = false;

  /**
   * Update the List of Root CertDB and download the client configuration.
   *
   * @param vc validator configuration
   * @param div div
   * @param view view
   * @throws ArubaLicensingException exception
   * @throws IOException             exception
   */
  public static void startBlockingUpdate(ValidatorConfig vc, DOMElement div, View view)
    throws ArubaLicensingException, IOException {

    synchronized (lock) {

      final StartupConfigurationModel model = new StartupConfigurationModel();

      view.startBuffering();

      final DivContainer dummy = new DivContainer("rootUpdater_minimal_dummy", div, view);
      dummy.addClass("dummy");

      // menù
      final DivContainer container = new DivContainer("rootUpdater_minimal_container", div, view);
      container.addClass("rootUpdater_minimal_container");

      CGMenuBar.getMinimalMenuBarBuilder()
        .setAppTitle(i18n.get("root_updater_minimal__title"))
        .setView(view)
        .setIsMaximizable(false)
        .setIsMinimizable(false)
        .setParent(container)
        .setOnExitClick(event -> {
        })
        .build()
      ;

      // The listener removes the container and dummy elements when the panel fires it. The model
      // given to the panel is also passed to RootUpdater.setGUI and to the download indicator, so
      // both updates report on this one panel.
      final StartupConfigurationMinimalPanel panel = new StartupConfigurationMinimalPanel(model, null,
        new ObservableListener<Boolean>() {
          @Override
          protected void run(Boolean object) {
            container.remove();
            dummy.remove();
          }
        });

      panel.draw(container, view);

      view.stopBuffering();

      // The CertDB update finishes before the configuration download starts, because it blocks on
      // its worker thread.
      updateCertDBList(model, view, div, vc);

      updateCustomConfiguration(model);
    }
  }

  private static void updateCertDBList(StartupConfigurationModel model, View view, DOMElement element, ValidatorConfig config) {
    if (needCertDBUpdate) {
      // The lock file sits in the TSL folder, for example "/data/tsl" gives
      // "/data/tsl/rootUpdater.lck".
      File lockFile = new File(ClientProperties.getInstance().get(AppProperties.TSL_FOLDER, "") + File.separator + "rootUpdater.lck");
      LockableFile lockObj = null;

      // update root
      try {

        lockObj = new LockableFile(lockFile);

        // If the lock cannot be taken, the update is skipped, needCertDBUpdate stays true, and the
        // finally block still releases a semaphore permit.
        if (lockObj.lock()) {

          // homeFolder is written into the config first, because the builder reads it on the next
          // line.
          config.setElement("homeFolder", ClientProperties.getInstance().get(AppProperties.TSL_FOLDER, ""));

          RootUpdater rootUpdater = RootUpdaterBuilder.get(config.getElement("homeFolder", ""))
            .withConfig(config)
            .setLog(log)
            .build();

          rootUpdater.setForcedUpdate(true);

          rootUpdater.setPrintTSLEndPoints(config.getBinElement("printTSLEndpoints", false));
          rootUpdater.setReportFileName(config.getElement("reportFileName", "LastUpdateReport.txt"));
          rootUpdater.setMergeDiffFileName(config.getElement("mergeFileName", ""));
          // The configured text must match an UpdateMode constant name. Any other value makes
          // valueOf throw, the outer catch logs it, and no update happens.
          rootUpdater.setUpdateMode(UpdateMode.valueOf(config.getElement("updateMode", UpdateMode.ATSL.name())));
          rootUpdater.useCustomTSLDSIta(config.getElement("customTSLItaUrl", ""),
            config.getElement("customTSLItaCert", ""));
          rootUpdater.setForceHTTPSConnections(config.getBinElement("forceHttpsConnection", false));
          if (config.getBinElement("fileProgressEnabled", false))
            rootUpdater.enableFileProgress();

          String ignorelist = config.getElement("ignorelist", "");
          // Entries are separated by ";", so "A;B" gives [A, B]. An empty setting is skipped
          // because splitting "" would produce a single empty entry.
          if (!ignorelist.isEmpty()) {
            rootUpdater.setIgnoreTSLList(new ArrayList<>(Arrays.asList(ignorelist.split(";"))));
          }

          // Progress is sent to the window only when both element and view are present.
          if (element != null && view != null)
            rootUpdater.setGUI(model);

          if (rootUpdater.isUpdateNeeded()) {

            // do update on a secondary thread
            try {

              // The update runs on its own thread, but join below keeps the caller waiting until
              // it ends.
              Thread trd = new Thread(() -> {
                // The recovery path runs only when the update reports failure and the flag set by
                // setFromOldVersion is true.
                if (!rootUpdater.doUpdate() && fromOldVersion) {
                  try {
                    // The CertDB is closed before its file is deleted below.
                    rootUpdater.getCertificateDB().close();
                  } catch (Throwable ex) {
                    log.error(ex.getMessage(), ex);
                  }

                  File newCdbFile = new File(rootUpdater.getCertDBFilePath());
                  if (newCdbFile.exists()) {
                    try {
                      Files.delete(newCdbFile.toPath());
                    } catch (IOException i) {
                      log.error(i.getMessage(), i);
                    }
                  }

                  File oldCertDbFile = new File(ClientProperties.getInstance().get(AppProperties.BASE_FOLDER, "") +
                    File.separator + "cert.cdb");
                  try {
                    // Files.copy without a replace option fails if the target exists, so the
                    // delete above is needed for the old cert.cdb to be copied in.
                    Files.copy(oldCertDbFile.toPath(), newCdbFile.toPath());
                  } catch (IOException e) {
                    log.error(e.getMessage(), e);
                  }

                  // The ".old" file is opened as a second CertDB only to read certificates from
                  // it.
                  File secondCertDbFile = new File(rootUpdater.getCertDBFilePath() + ".old");

                  CertDB secondCertDb = null;
                  try {
                    secondCertDb = CertDB.getInstance(secondCertDbFile.getAbsolutePath(), CertDB.CDB_DEFAULT_KEY, false, true);
                  } catch (Throwable ex) {
                    log.error(ex.getMessage(), ex);
                  }

                  if (secondCertDb != null) {
                    // copy the user-imported certificates of the old CertDB into the new one
                    try (CertDb newDb = CertDbBuilder.get()
                      .setFile(newCdbFile)
                      .setManifestValidator(new ArubaCdbManifestValidator())
                      .setNetworkConfig(ClientProperties.getInstance().getNetworkConfig())
                      .setType(CertDbType.SQLLITE).build()) {
                      for (CertDBItem item : secondCertDb.list(7)) {
                        if (item.getSource() == 2) {
                          // Each selected certificate is imported into the new database with the
                          // User service type. The try-with-resources block closes newDb
                          // afterwards.
                          newDb.importService(new X509ServiceDbItem(
                            item.getCertificate(),
                            TSLServiceTypeIdentifiers.User));
                        }
                      }
                    } catch (Throwable ex) {
                      // Failures while copying certificates are only logged, so the thread ends
                      // normally and the caller carries on.
                      log.error(ex.getMessage(), ex);
                    }
                  }
                }
              });
              trd.start();
              trd.join();
            } catch (InterruptedException e) {
              log.error(e.getMessage(), e);
            }
            // The flag is cleared only after an update was judged needed and the worker finished,
            // even if doUpdate failed. When no update is needed, the flag stays true.
            setNeedCertDBUpdate(false);
          }
        }
      } catch (Throwable ex) {
        log.error(ex.getMessage(), ex);
      } finally {
        // Released on every path through this branch, so waitUpdate callers wake up even after an
        // exception.
        updateSemaphore.release();
        if (lockObj != null) {
          lockObj.release();
        }
      }
    }
  }

  private static void updateCustomConfiguration(StartupConfigurationModel model) throws IOException, ArubaLicensingException {
    if (needCustomConfigurationUpdate) {

      // model for progress
      ConfigurationDownloadIndicator progress = new ConfigurationDownloadIndicator(model);
      // This text reaches the panel through model.updateStatus.
      progress.setState("Download configurazione client");

      // download client configuration
      loadCustomConfiguration(progress);
    }
  }

  /**
   * Downloads the same configuration without any progress display, and logs failures instead of
   * throwing them.
   */
  public static void downloadClientConfigurationBackground() {
    try {
      loadCustomConfiguration(null);
    } catch (ArubaLicensingException | IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  private static void loadCustomConfiguration(ConfigurationDownloadIndicator progressIndicator) throws IOException, ArubaLicensingException {
    // The download goes to a temporary file first, so if getCustomConfig throws, the existing
    // gui.properties is left untouched.
    File outputFile = TmpFileUtils.createTempFile("gui", ".properties");

    try (OutputStream outputStream = Files.newOutputStream(outputFile.toPath())){
      ARMPThread.getCustomConfig(outputStream, progressIndicator);
    }

    File guiPropertiesFile = new File(
      ClientProperties.getInstance().get(AppProperties.BASE_FOLDER) +
        File.separator + "gui.properties"
    );

    if (guiPropertiesFile.exists()){
      // The existing file is removed before renameTo, whose result is checked next.
      Files.delete(guiPropertiesFile.toPath());
    }

    // When this throws, the old gui.properties has already been deleted and the downloaded
    // temporary file is left in place.
    if (!outputFile.renameTo(guiPropertiesFile)){
      throw new IOException("Errore nella rinomina del file temporaneo delle gui properties");
    }

    Properties customConfig = new Properties();

    try (InputStream is = Files.newInputStream(guiPropertiesFile.toPath())){
      customConfig.load(is);
    } catch (IOException e) {
      log.error("Error loading " + guiPropertiesFile, e);
    }

    ClientProperties currentConfig = ClientProperties.getInstance();
    // Everything at CUSTOM priority is cleared before the new values are set, so keys missing from
    // the new file do not survive. For example, old keys a and b plus a new file holding only a
    // leaves only a.
    currentConfig.removeAll(ClientProperties.Priority.CUSTOM);
    currentConfig.setAll(customConfig, ClientProperties.Priority.CUSTOM);
  }


  /**
   * Block until update was completed.
   */
  public static void waitUpdate() {
    try {
      // Takes one permit, so each waiting call consumes one CertDB update attempt. An interrupt is
      // logged and the method returns without a permit.
      updateSemaphore.acquire();
    } catch (InterruptedException e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * @param needCertDBUpdate true if the CertDB has to be updated. Used by {@link StartupConfiguration} to decide to start update.
   */
  public static void setNeedCertDBUpdate(boolean needCertDBUpdate) {
    StartupConfiguration.needCertDBUpdate = needCertDBUpdate;
  }

  /**
   * @param needCustomConfigurationUpdate true if custom configuration is required. Used by {@link StartupConfiguration} to decide to start update.
   */
  public static void setNeedCustomConfigurationUpdate(boolean needCustomConfigurationUpdate) {
    StartupConfiguration.needCustomConfigurationUpdate = needCustomConfigurationUpdate;
  }

  public static void setFromOldVersion(boolean fromOldVersion) {
    StartupConfiguration.fromOldVersion = fromOldVersion;
  }

  public static boolean needCertDBUpdate() {
    return needCertDBUpdate;
  }

  public static boolean needCustomConfigurationUpdate() {
    return needCustomConfigurationUpdate;
  }
}
