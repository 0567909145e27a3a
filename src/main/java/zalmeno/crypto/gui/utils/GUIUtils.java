/*
 * Static helpers for the desktop GUI. They open a link in the system browser, copy a file only
 * when its target is missing, and build a ValidatorConfig from client and network properties. They
 * also save a zipped logger to a file the user picks, either as a CMS envelope encrypted to a
 * bundled certificate or as a plain zip. The browsing flag and browseLock are the only mutable
 * shared state, and only openUrl uses them; the i18n bundle gives both log savers their dialog
 * title.
 */
package zalmeno.crypto.gui.utils;

import static it.actalis.vol.utils.Constants.CAPI_LOGGER_NAME;

import zalmeno.crypto.gui.model.signer.Signer;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.View;
import zalmeno.validator.ValidatorConfig;

import it.actalis.ellips.capi.certdb.CertDB;
import it.actalis.ellips.capi.cms.encrypt.EncryptEnvelopeGenerator;
import it.actalis.ellips.capi.cms.encrypt.EncryptEnvelopeOptions;
import it.actalis.ellips.capi.cms.encrypt.EncryptionAlgorithm;
import it.actalis.ellips.capi.core.msg.LanguagesCode;
import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.logging.utils.EllipsLoggerUtils;
import it.actalis.vol.utils.ConfigFile;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods useful for GUI
 */
public class GUIUtils {
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(CAPI_LOGGER_NAME);
	private final static I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
	/**
	 * True while an openUrl call sits between setting and clearing it; read once without the lock
	 * as a quick exit and again inside it.
	 */
	private static boolean browsing = false;
	private static final Object browseLock = new Object();

	/**
	 * Open the given URI in the default browser
	 * @param uri URI to open
	 * @return <code>true</code> if operation is succesfull
	 */
	public static boolean openUrl(String uri) {
		// Fast path: a caller that sees the flag set returns false at once instead of waiting on
		// the lock.
		if (browsing) {
			return false;
		}
		synchronized (browseLock) {
			if (browsing) {
				return false;
			}
			boolean res = false;
			// The finally block clears the flag even if browse throws an unchecked exception, so
			// one failure cannot block every later call.
			try {
				browsing = true;
				URI link;
				// check if system support Desktop class
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					// The result stays false when Desktop BROWSE is unsupported, the string is not
					// a valid URI, or the launch fails with IOException; the last two are logged,
					// not thrown.
					try {
						link = new URI(uri);
						Desktop.getDesktop().browse(link);
						res = true;
					} catch (URISyntaxException | IOException e) {
						logger.error(e.getMessage(), e);
					}
				}
			} finally {
				browsing = false;
			}
			return res;
		}
	}

	/**
	 * Copy the content of source file into target file only if source file exists and target not
	 * @param source
	 * @param target
	 * @return <code>true</code> if operation is succesfull
	 */
	public static boolean copyIfNeeded(File source, File target) {
		// Never overwrites: copies only when both files are non-null, the target is missing and
		// the source exists, and returns false otherwise. If the target appears between this check
		// and the copy, Files.copy throws FileAlreadyExistsException, an IOException, so the
		// result is false.
		if (source != null && target != null && !target.exists() && source.exists()) {
			logger.debug(target.getAbsolutePath()+" not exist, copy it from "+source.getAbsolutePath());
			try {
				Files.copy(source.toPath(), target.toPath());
				return true;
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return false;
	}
	
	/**
	 * Rebuilt from the current ClientProperties on every call, so it reflects the latest settings.
	 * Revocation checking is always on and CRL lookup tries LDAP first. The CRL LDAP, CRL HTTP and
	 * OCSP timeouts share the value 60000.
	 */
	public static ValidatorConfig getValidatorConfig() {
		ClientProperties properties = ClientProperties.getInstance();

		ConfigFile config = new ConfigFile(null);
		String cdbFile = null;
		if ((cdbFile = properties.get(AppProperties.CDB_FILE, "")) != null) {
			config.setElement("certdb.file", cdbFile);
			config.setElement("certdb.pwd", CertDB.CDB_DEFAULT_KEY);
		}
		config.setElement("verify.revocation", "true");
		config.setElement("verify.mode", properties.get(AppProperties.PREFER_OCSP, "OCSPFIRST"));
		// Only the exact value "S" turns on the in-memory CRL cache; the empty default turns it
		// off.
		config.setBinElement("crl.cacheinmemory", properties.get(AppProperties.CACHE_CRL, "").equals("S"));
		config.setElement("crl.dir", properties.get(AppProperties.CRL_FOLDER, ""));
		config.setElement("crl.behavior", "LDAPFIRST");
		config.setElement("crl.ldap.timeout", "60000");
		config.setElement("crl.http.timeout", "60000");
		config.setElement("ocsp.timeout", "60000");
		config.setElement("usedatesign", "0");
		config.setElement("crl.update.period", "5");
		// Starts as "false" and becomes "true" only when a manual proxy host is found below.
		config.setElement("http.proxy", "false"); // true, false
		NetworkConfig networkConfig;
		// Automatic discovery wins: when it is on, no manual http.proxy.* key is written, even if
		// a proxy host is configured.
		if ((networkConfig = properties.getNetworkConfig()).isAutomaticProxyDiscovery()) {
			config.setElement("http.proxy.auto", "true"); // automatic proxy discovery
		} else {
			if (networkConfig.getProxy() != null && !networkConfig.getProxy().isEmpty()) {
				config.setElement("http.proxy", "true");
				config.setElement("http.proxy.host", networkConfig.getProxy()); // FQDN or IP address of proxy
				config.setElement("http.proxy.type", networkConfig.getProxyType()); // Proxy type to be used
				config.setElement("http.proxy.port", networkConfig.getProxyPort()); // Proxy port to be used
				config.setElement("http.proxy.user", networkConfig.getUserProxy()); // Proxy username to be used
				config.setElement("http.proxy.pass", networkConfig.getPasswordProxy()); // Proxy password to be used
				StringBuilder sb = new StringBuilder();
				if (networkConfig.getProxynohosts() != null) {
					for (String ph : networkConfig.getProxynohosts()) {
						if (sb.length() == 0) {
							sb.append(ph);
						} else {
							sb.append(",").append(ph);
						}
					}
				}
				config.setElement("http.proxy.noProxyHosts", sb.toString()); // List of ',' separated hosts to ignore
				config.setElement("http.proxy.workstation", ""); // ?Client workstation name?
				config.setElement("http.proxy.domain", ""); // ?Domain name to authenticate in?
				config.setElement("http.proxy.realm", ""); // realm?
			}
		}
		// CRL proxy
		String host = properties.get(NetworkProperties.CRL_PROXY_HOST, "");
		String port = properties.get(NetworkProperties.CRL_PROXY_PORT, "");
		// The CRL proxy port is written only alongside a non-empty host; a port with no host is
		// ignored.
		if (host != null && !host.isEmpty()) {
			config.setElement("sogei.proxy", host);
			if (port != null && !port.isEmpty()) {
				config.setElement("sogei.proxy.port", port);
			}
		}
		// ldap proxy
		config.setElement("ldap.proxy", "false");
		// Applied whether or not automatic discovery is on; the keys stay "false" unless an LDAP
		// proxy host is set.
		if (networkConfig.getLdapProxy() != null && !networkConfig.getLdapProxy().isEmpty()) {
			config.setElement("ldap.proxy", "true");
			config.setElement("ldap.proxy.host", networkConfig.getLdapProxy()); // FQDN or IP address of proxy
			config.setElement("ldap.proxy.type", networkConfig.getLdapProxyType()); // Proxy type to be used
			config.setElement("ldap.proxy.port", networkConfig.getLdapProxyPort()); // Proxy port to be used
			config.setElement("ldap.proxy.user", networkConfig.getLdapUserProxy()); // Proxy username to be used
			config.setElement("ldap.proxy.pass", networkConfig.getLdapPasswordProxy()); // Proxy password to be used
		}
		config.setElement("log.config", "log4j.properties");
		config.setElement("timeZone", TimezoneUtils.getTimezone().getID());
		config.setElement("language", properties.get(UserProperties.LANGUAGE, LanguagesCode.IT.name()));
		
		return new ValidatorConfig(config);
	}
	
	/**
	 * Zips the logger into memory, then encrypts the zip with AES-256-CBC into a CMS envelope
	 * whose single recipient is the certificate bundled as a classpath resource. The result goes
	 * to the file the user chose with a ".zip.p7e" filter. Certificate and encryption failures are
	 * logged, not thrown.
	 */
	public static void saveCryptLog(EllipsLogger loggerToSave, View view) throws IOException {
		FileDialog fileDialog = new FileDialog(view, i18n.get("save_error_data__dialog"), new String[]{".zip.p7e"});
		fileDialog.setInitialFileName("ErrorLogs");
		final File file = fileDialog.showSaveDialog();
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		EllipsLoggerUtils.zipLogger(loggerToSave, baos);
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert;
			try (InputStream certStream = GUIUtils.class.getResourceAsStream("/zalmeno/crypto/gui/utils/cert/p12log.cer")) {
				cert = (X509Certificate) cf.generateCertificate(certStream);
			}
			certList.add(cert);
			
			EncryptEnvelopeOptions encryptEnvelopeOptions = new EncryptEnvelopeOptions();
			encryptEnvelopeOptions.setAlgorithm(EncryptionAlgorithm.AES256_CBC);
			encryptEnvelopeOptions.setRecipients(certList);
			// Both handlers are closed whether encryption ends or fails; any Throwable, errors
			// included, is logged instead of propagated.
			try (
					InputHandler inputHandler = DataHandlerBuilder.get().setBytes(baos.toByteArray()).buildInput();
					OutputHandler outputHandler = DataHandlerBuilder.get().setFile(file).buildOutput();
				){
				encryptEnvelopeOptions.setInput(inputHandler);
				encryptEnvelopeOptions.setOutput(outputHandler);
				EncryptEnvelopeGenerator encryptEnvelopeGenerator = new EncryptEnvelopeGenerator();
				encryptEnvelopeGenerator.encrypt(encryptEnvelopeOptions);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		} catch (CertificateException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Same dialog and in-memory zip as saveCryptLog, but with a ".zip" filter and no encryption;
	 * write failures are logged rather than thrown.
	 */
	public static void saveClearLog(EllipsLogger loggerToSave, View view) throws IOException {
		FileDialog fileDialog = new FileDialog(view, i18n.get("save_error_data__dialog"), new String[]{".zip"});
		fileDialog.setInitialFileName("ErrorLogs");
		final File file = fileDialog.showSaveDialog();
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		EllipsLoggerUtils.zipLogger(loggerToSave, baos);
		try (
			OutputHandler outputHandler = DataHandlerBuilder.get().setFile(file).buildOutput();
			) {
			outputHandler.write(baos.toByteArray());
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * E.g. prefix "sig" and alias "My Key-01" give "sig_MyKey01"; aliases that differ only in
	 * removed characters give the same id.
	 */
	public static String generateIdFromKeyHandler(String prefix, Signer signer) {
		return prefix+"_"+cleanId(signer.getAlias());
	}
	
	/**
	 * Keeps only ASCII letters and digits, so accented letters, spaces and punctuation are
	 * dropped; id must not be null.
	 */
	public static String cleanId(String id) {
		return id.replaceAll("[^a-zA-Z0-9]", "");
	}
}
