/*
 * Drives the application's self-update: it decides whether an update is needed, stages verified
 * files, and later applies them. Version checks compare the remote update.info, installer.info and
 * updateVersion.info against local copies or against the running version, using compareVersion for
 * dotted versions with RC/BETA suffixes. prepareImage downloads files itself, while
 * prepareDownloadMap only queues DownloadFile entries for downloadFileFromURL2. Both first store
 * the remote update.info in the stage directory, require its HMAC to match update.sign, and write
 * action.info through writeActions. applyUpdate then replays action.info into the work directory
 * and moves the new update.info into place.
 */
package zalmeno.crypto.gui.updater;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.utils.CryptUtils;
import zalmeno.desktop.observable.ObservableObject;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.http.arubautils.RequestData;
import it.actalis.ellips.capi.http.arubautils.URLCredentials;
import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.actalis.ellips.capi.http.arubautils.UrlReturn;
import it.actalis.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;
import it.arubapec.ca.logger.utils.UpdateLogger;
import it.arubapec.ca.update.LinkedProperties;
import it.arubapec.ca.utils.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.sasl.AuthenticationException;
import javax.swing.JProgressBar;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * All members are static, so the fields below act as process-wide state. Every network call builds
 * a fresh UrlClient from the client network config and the same basic-auth user and password read
 * from ClientProperties.
 */
@SuppressWarnings("deprecation")
public class UpdaterUtils {
	/**
	 * Key for checkHmac, computed once when the class loads by passing the character array through
	 * CryptUtils.passwordCrypt. An update.sign file is accepted only if its first line equals the
	 * HMAC made with this key.
	 */
	private static final String hmacKey = CryptUtils.passwordCrypt("HMAC_KEY_PLACEHOLDER".toCharArray());
	/**
	 * Used by extractVersion and getPreReleaseNumber. The numeric core is exactly three
	 * dot-separated numbers, and the pre-release marker is upper-case RC or BETA followed by
	 * digits, so a lower-case rc1 is not recognised.
	 */
	private static final Pattern versionPattern = Pattern.compile("\\d+\\.\\d+\\.\\d+");
	private static final Pattern rcPattern = Pattern.compile("RC\\d+");
	private static final Pattern betaPattern = Pattern.compile("BETA\\d+");
	private static final Logger logger = UpdateLogger.get();
	/**
	 * One digest shared by computeSha1, downloadVerified and downloadFileFromURL2. Each of them
	 * resets it before use and finishes it before returning, so these calls must not run at the
	 * same time.
	 */
	private static SHA1Digest sha1Digest = new SHA1Digest();
	/**
	 * Filled lazily by getCertDb. It stays null after a failed build, so the next call tries
	 * again.
	 */
	private static CertDb certDb = null;

	/**
	 * Installer file name, set by prepareInstallerMap, setInstallerName and setApplyUpdateFile.
	 */
	private static String installerName = null;
	private static String updaterName = null;
	/**
	 * Last marker file passed to setApplyUpdateFile.
	 */
	private static File applyUpdateFile = null;
	/**
	 * Starts as NOT_INIT. downloadFileFromURL2 moves it to DOWNLOADING, COMPLETE_OK or
	 * COMPLETE_KO, but only when asked to report state.
	 */
	private static ObservableObject<Updater.DownloadState> downloadState = new ObservableObject<>(Updater.DownloadState.NOT_INIT);

	public static ObservableObject<Updater.DownloadState> getDownloadState() {
		return downloadState;
	}

	/**
	 * Sets the value on the existing observable instead of replacing it, so listeners obtained
	 * through getDownloadState keep receiving every change.
	 */
	public static void setDownloadState(Updater.DownloadState downloadState) {
		UpdaterUtils.downloadState.setValue(downloadState);
	}

	/**
	 * One queued download: source URL, destination file, expected digest and expected length. The
	 * digest is SHA-1 hex for entries built by prepareDownloadMap and the content of the .md5 file
	 * for entries from prepareInstallerMap; downloadFileFromURL2 accepts either. The size may be
	 * -1 when no length is known.
	 */
	public static class DownloadFile {
		private String strUrl;
		private File outputFile;
		private String hash;
		private long size;

		public DownloadFile(String strUrl, File outputFile, String hash, long size) {
			this.strUrl = strUrl;
			this.outputFile = outputFile;
			this.hash = hash;
			this.size = size;
		}

		public String getStrUrl() {
			return strUrl;
		}

		public void setStrUrl(String strUrl) {
			this.strUrl = strUrl;
		}

		public File getOutputFile() {
			return outputFile;
		}

		public void setOutputFile(File outputFile) {
			this.outputFile = outputFile;
		}

		public String getHash() {
			return hash;
		}

		public void setHash(String hash) {
			this.hash = hash;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}
	}

	/**
	 * Reports whether the installer.info at baseUrl differs from the copy in workDir. It returns
	 * false off Windows, on an empty baseUrl, or when the remote file can't be fetched, and true
	 * when the local copy is missing. Only the first line of each file is read: it is split on '@'
	 * and fields 1 and 3 are compared. So "a@1@x@7" against "a@1@y@7" reports no update, because
	 * field 2 is not checked.
	 */
	public static boolean haveNewInstallerVersion(String workDir, String baseUrl) throws URISyntaxException, IOException {
		if ((baseUrl == null) || (baseUrl.length() == 0)) {
			logger.warn("Impossibile verificare la versione corrente: URL per installer.info remoto non trovato");
			return false;
		}
		if (!Platform.isWindows()) {
			return false;
		}
		boolean newVersion = false;
		File fLocal = new File(workDir + "/installer.info");
		URL urlRemote = new URL(baseUrl + "/installer.info");
		UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), logger);
		URLCredentials urc = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);
		RequestData rd = new RequestData();
		byte[] dataRemote = null;
		byte[] dataLocal = null;
		if ((dataRemote = uc.downloadUrl(urlRemote.toURI().toASCIIString(), rd, urc).getData()) != null) {
			// The local file is read through the same UrlClient as a file: URI, so a missing local
			// file shows up as null data rather than as an exception.
			dataLocal = uc.downloadUrl(fLocal.toURI().toASCIIString(), rd, urc).getData();
			if (dataLocal == null) {
				newVersion = true;
				logger.info("File locale installer.info non trovato");
			}
			else {
				BufferedReader reader1 = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(dataRemote)));
				BufferedReader reader2 = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(dataLocal)));
				String row1, row2;
				// Both first lines need at least four '@'-separated fields. With fewer, the index
				// throws an exception instead of giving a yes or no.
				if (!(row1 = reader1.readLine().trim()).split("@")[1].equals((row2 = reader2.readLine().trim()).split("@")[1]) || !row1.split("@")[3].equals(row2.split("@")[3])) {
					newVersion = true;
				}
			}
		}
		return newVersion;
	}

	/**
	 * Downloads update_stable.conf and returns its content decoded as UTF-8. It returns null when
	 * baseUrl is empty or the response is not OK with data. The file name is appended directly, so
	 * here baseUrl must already end with a separator, unlike the other checks, which add '/'
	 * themselves.
	 */
	public static String getStableVersion(String baseUrl) throws URISyntaxException, IOException {
		if ((baseUrl == null) || (baseUrl.length() == 0)) {
			logger.warn("Impossibile verificare la versione corrente: URL per installer.info remoto non trovato");
			return null;
		}
		URL urlRemote = new URL(baseUrl + "update_stable.conf");
		UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), logger);
		URLCredentials urc = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);
		RequestData rd = new RequestData();
		UrlReturn ur = null;
		if ((ur = uc.downloadUrl(urlRemote.toURI().toASCIIString(), rd, urc)).getData() != null && "OK".equals(ur.getStatus())) {
			logger.info("File stable trovato");
			return new String(ur.getData(), "UTF-8");
		}
		return null;
	}

	/**
	 * Classifies how urgent an update is from updateVersion.info, which holds key=value lines for
	 * version, minComplianceVersion and minVersion. A 404, or a file missing any of the three
	 * keys, gives FORCED; other download failures give NO. Example: current 1.2.0, remote 1.5.0,
	 * compliance 1.4.0 and minVersion 1.1.0. Current is below remote and below compliance but at
	 * or above minVersion, so the result is CRITICAL. At 1.4.0 it would be STANDARD, at 1.0.0
	 * FORCED.
	 */
	public static Updater.Update haveNewVersion(String baseUrl, String currentVersion) throws MalformedURLException, URISyntaxException {
		URL urlRemote = new URL(baseUrl + "/updateVersion.info");

		UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), logger);
		URLCredentials urc = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);
		RequestData rd = new RequestData();
		byte[] dataRemote = null;

		String sUrlRemote = urlRemote.toURI().toASCIIString();
		logger.info("current version is " + currentVersion + ". Check " + sUrlRemote + " for updates");
		UrlReturn ur = uc.downloadUrl(sUrlRemote, rd, urc);
		// Only a real 404 forces the update. A KO with any other status falls through to the
		// null-data check below and yields NO.
		if ("KO".equals(ur.getStatus()) && ur.getStatus_code() == 404) {
			logger.info("Remote file updateVersion.info not found");
			logger.info("Update level FORCED");
			return Updater.Update.FORCED;
		}

		if ((dataRemote = ur.getData()) == null) {
			logger.info("Error downloading updateVersion.info: " + ur.getStatus() + " - " + ur.getStatus_code());
			return Updater.Update.NO;
		}

		String remoteVersion = "";
		String minComplianceVersion = "";
		String minVersion = "";

		try (BufferedReader readerRemote = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(dataRemote)))) {
			String line = "";
			while ((line = readerRemote.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				// Only the text between the first and second '=' is kept as the value, and unknown
				// keys are ignored. A read error leaves any key not yet seen empty, which the
				// check below turns into FORCED.
				String[] s = line.split("=");
				switch (s[0]) {
				case "version":
					remoteVersion = s[1];
					break;
				case "minComplianceVersion":
					minComplianceVersion = s[1];
					break;
				case "minVersion":
					minVersion = s[1];
					break;
				default:
					break;
				}
			}
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("remoteVersion: " + remoteVersion);
		logger.info("minComplianceVersion: " + minComplianceVersion);
		logger.info("minVersion: " + minVersion);

		if (remoteVersion.isEmpty() || minComplianceVersion.isEmpty() || minVersion.isEmpty()) {
			logger.info("Remote file updateVersion.info is empty");
			logger.info("Update level FORCED");
			return Updater.Update.FORCED;
		}
		// Se versione locale è maggiore versione remota, è in corso rollback a versione
		// precedente
		int workVerRemoteVerCheck = compareVersion(currentVersion, remoteVersion);
		if (workVerRemoteVerCheck > 0) {
			logger.info("Found RollBack version");
			logger.info("Update level FORCED");
			return Updater.Update.FORCED;
		}
		// Se versione locale è uguale a versione remota
		else if (workVerRemoteVerCheck == 0) {
			// Equal versions return STANDARD here, before either minimum is consulted.
			return Updater.Update.STANDARD;

		}
		// Controllo se versione in uso è maggiore o uguale alla minima compliance
		int workVerMinCheck = compareVersion(currentVersion, minComplianceVersion);
		if (workVerMinCheck >= 0) {
			logger.info("Update level STANDARD");
			return Updater.Update.STANDARD;
		}
		// Controllo se versione in uso è maggiore o uguale alla versione minima
		int workVerMinVerCheck = compareVersion(currentVersion, minVersion);
		// Update critico
		if (workVerMinVerCheck >= 0) {
			logger.info("Update level CRITICAL");
			return Updater.Update.CRITICAL;
		}
		logger.info("Update level FORCED");
		return Updater.Update.FORCED;
	}

	/**
	 * Reports whether the remote update.info differs from workDir/update.info by comparing the
	 * hash field (before the first ':') line by line, in order. Lines marked CHECKDISABLED whose
	 * file name is in listCheckDisabled are skipped on both sides at once, so the two files must
	 * list entries in the same order for this to line up. An empty baseUrl or a failed remote
	 * download gives false; a missing local copy gives true.
	 */
	public static boolean haveNewVersion(String workDir, String baseUrl, List<String> listCheckDisabled) throws URISyntaxException, IOException {
		if ((baseUrl == null) || (baseUrl.length() == 0)) {
			logger.warn("Impossibile verificare la versione corrente: URL per update.info remoto non trovato");
			return false;
		}
		boolean newVersion = false;
		File fLocal = new File(workDir + "/update.info");
		URL urlRemote = new URL(baseUrl + "/update.info");
		UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), logger);
		URLCredentials urc = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);

		RequestData rd = new RequestData();
		byte[] dataRemote = null;
		byte[] dataLocal = null;

		if ((dataRemote = uc.downloadUrl(urlRemote.toURI().toASCIIString(), rd, urc).getData()) != null) {
			dataLocal = uc.downloadUrl(fLocal.toURI().toASCIIString(), rd, urc).getData();

			if (dataLocal == null) {
				newVersion = true;
				logger.info("File delle versioni update.info non trovato!");
			}
			else {
				try (BufferedReader readerRemote = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(dataRemote)))) {
					try (BufferedReader readerLocal = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(dataLocal)))) {

						String rowRemote, rowLocal;
						rowRemote = readerRemote.readLine();
						rowLocal = readerLocal.readLine();
						// The loop stops at the first null or blank line on either side, so a
						// blank line ends the comparison just as the end of the file does.
						while (rowRemote != null && !rowRemote.trim().equals("") && rowLocal != null && !rowLocal.trim().equals("")) {

							String[] remoteInfo = rowRemote.split(":");
							String[] localInfo = rowLocal.split(":");

							if (listCheckDisabled != null && (Arrays.asList(remoteInfo).contains("CHECKDISABLED") && listCheckDisabled.contains(remoteInfo[1]))) {
								rowRemote = readerRemote.readLine();
								rowLocal = readerLocal.readLine();
								continue;
							}

							if (remoteInfo[0].trim().equals(localInfo[0].trim())) {
								rowRemote = readerRemote.readLine();
								rowLocal = readerLocal.readLine();
							}
							else {
								newVersion = true;
								logger.info("Trovata differenza hash righe");
								logger.info("  1:" + rowRemote);
								logger.info("  2:" + rowLocal);
								rowRemote = readerRemote.readLine();
								rowLocal = readerLocal.readLine();
								break;
							}
						}

						// Catches files of different length. With three remote lines and two local
						// ones, the loop ends on the missing local line: strR holds the third
						// remote line and strL is empty, so a new version is reported.
						String strR = (rowRemote != null) ? rowRemote : "";
						String strL = (rowLocal != null) ? rowLocal : "";
						if (!newVersion && !strR.trim().equals(strL.trim())) {
							newVersion = true;
							logger.info("Nuova versione");
						}
					}
				}
			}
		}
		return newVersion;
	}

	/**
	 * Path that performs the downloads itself instead of queuing them. It does nothing unless
	 * haveNewVersion reports a change. It then stores the remote update.info in appDir, verifies
	 * it against update.sign, downloads every changed or new file into appDir with
	 * downloadVerified, and writes the matching action.info lines.
	 */
	public static void prepareImage(String workDir, String appDir, String baseUrl) throws MalformedURLException, URISyntaxException, IOException, Exception {

		Map<String, UpdateEntry> fileMap = new LinkedHashMap<String, UpdateEntry>();

		File fLocal = new File(workDir + "/update.info");
		File lActionInfo = new File(appDir + "/action.info");
		File lUpdateInfo = new File(appDir + "/update.info");

		URL urlRemote = new URL(baseUrl + "/update.info");
		URL urlRemoteSign = new URL(baseUrl + "/update.sign");

		File fStage = new File(appDir);
		// Stage file URIs are built by concatenating this prefix with a file name;
		// downloadVerified later decodes them back into file paths.
		String stageUri = fStage.toURI().toASCIIString() + "/";

		if (haveNewVersion(workDir, baseUrl, null)) {
			if (!fStage.exists()) {
				fStage.mkdirs();
			}
			UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), logger);
			InputStream remoteUpdate = uc.getInputStream(urlRemote, new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null));
			PrintStream outStream = new PrintStream(new FileOutputStream(lUpdateInfo));
			BufferedReader reader = new BufferedReader(new InputStreamReader(remoteUpdate));
			String line = reader.readLine();
			// Lines up to the first blank one are copied verbatim into the staged update.info, the
			// same range computeHmac covers. Only lines containing ':' become
			// hash:file[:action...] entries, and a later entry for the same file name replaces an
			// earlier one.
			while (line != null && !line.isEmpty()) {
				try {
					outStream.println(line);
					if (line.contains(":")) {
						String[] splt = line.split(":");
						String fileName = splt[1];
						String fileHash = splt[0];
						List<String> actions = new ArrayList<>();
						for (int i = 2; i < splt.length; i++) {
							actions.add(splt[i]);
						}
						// fileMap keeps insertion order, so files present only remotely are later
						// downloaded in the order update.info lists them.
						fileMap.put(fileName, new UpdateEntry(fileHash, actions));
					}
				}
				finally {
					line = reader.readLine();
				}
			}
			// The staged update.info must be closed before checkHmac reads it back. An HMAC
			// mismatch throws AuthenticationException before any file is downloaded, but the
			// staged update.info stays in appDir.
			reader.close();
			remoteUpdate.close();
			outStream.close();

			boolean checkHmac = false;
			try {
				checkHmac = checkHmac(urlRemoteSign, lUpdateInfo);
			}
			catch (Exception e) {
				logger.error("Impossibile controllare l'integrità del file " + lUpdateInfo + " con il seguente url: " + urlRemoteSign);
				throw e;
			}
			if (!checkHmac) {
				logger.error("Gli HMAC non corrispondono!!");
				throw new AuthenticationException("Il file " + lUpdateInfo.getCanonicalPath() + " è corrotto");
			}
			logger.info("Gli HMAC sono uguali: l'update.info è valido!");

			// A missing local update.info is only logged. In that case no DELETE lines are
			// written, and the final loop treats every remote entry as new.
			InputStream readerLocal = null;
			try {
				logger.info("File versione attuale:" + fLocal.toURI().toASCIIString());
				readerLocal = new FileInputStream(fLocal);
			}
			catch (IOException e) {
				logger.error("Errore apertura file", e);
			}
			if (lActionInfo.exists()) {
				lActionInfo.delete();
			}
			// action.info is recreated on every run. The stream stays open through both the local
			// comparison and the final loop, and is closed only at the end.
			outStream = new PrintStream(new FileOutputStream(lActionInfo));
			if (readerLocal != null) {
				reader = new BufferedReader(new InputStreamReader(readerLocal));
				String row = reader.readLine();
				while (row != null) {
					if (row.contains(":")) {
						logger.info("processo linea locale >>> " + row);
						String[] rowSplit = row.split(":");
						String localFileHash = rowSplit[0];
						String fileName = rowSplit[1];
						UpdateEntry entry = fileMap.get(fileName);
						String remoteHash = null;
						// Decision per local file. No remote entry, or an entry without a hash,
						// gives a DELETE line. A different hash gives a download plus its actions.
						// An equal hash removes the entry from fileMap so the final loop skips it.
						if (entry != null) {
							if ((remoteHash = entry.getHash()) != null) {
								if (!remoteHash.equals(localFileHash)) {
									String uriLocal = stageUri + fileName;
									String remoteFileUrl = baseUrl + fileName;
									logger.info("Download >>> " + remoteFileUrl);
									// When downloadVerified fails, the entry stays in fileMap, so
									// the final loop tries the same download once more. On success
									// it is removed to prevent that.
									if (downloadVerified(remoteFileUrl, remoteHash, uriLocal)) {
										writeActions(fileName, entry.getActions(), outStream);
										fileMap.remove(fileName);

										/*
										 * =============================================================
										 * Nel caso ci sia l'aggiornamento del FILE runtime.info
										 * =============================================================
										 */
										if (fileName.equals("runtime.info")) {

											// A changed runtime.info also pulls the runtime
											// archive into workDir, named after the JVM bitness
											// (jre64.tar.gz on 64-bit, jre32.tar.gz otherwise). A
											// failed download deletes the partial archive and
											// aborts the whole preparation with an IOException.
											String jreDestFile = workDir + "/jre32.tar.gz";
											if (Platform.is64Bit()) {
												jreDestFile = workDir + "/jre64.tar.gz";
											}

											if (!UpdaterUtils.downloadRuntime(uriLocal, jreDestFile)) {

												File f = new File(jreDestFile);
												if (f.exists()) {
													f.delete();
												}

												logger.error("Impossibile scaricare il nuovo runtime");
												reader.close();
												outStream.close();
												throw new IOException("Impossibile scaricare il nuovo runtime");
											}
											logger.info("nuovo runtime scaricato");
										}
									}
								}
								else {
									fileMap.remove(fileName);
								}
							}
							else {
								logger.info("DELETE:" + fileName);
								outStream.println("DELETE:" + fileName);
							}
						}
						else {
							logger.info("Remote file for " + fileName + " not found");
							logger.info("DELETE:" + fileName);
							outStream.println("DELETE:" + fileName);
						}
					}
					row = reader.readLine();
				}
				reader.close();
				readerLocal.close();
			}
			else {
				logger.error("Impossibile aprire versione attuale del file");
			}

			// What remains in fileMap are files absent from the local update.info, plus any
			// downloads that failed above. Each is downloaded to the stage and gets its actions
			// written only on success.
			Iterator<?> it = fileMap.keySet().iterator();
			String key, uriLocal, urlString;
			while (it.hasNext()) {
				key = (String) it.next();
				uriLocal = stageUri + key;
				urlString = baseUrl + key;
				if (downloadVerified(urlString, fileMap.get(key).getHash(), uriLocal)) {
					writeActions(key, fileMap.get(key).getActions(), outStream);
				}
			}
			outStream.close();
		}
	}

	public static Map<String, DownloadFile> prepareInstallerMap(String workDir, String baseUrl, String arch) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, URISyntaxException, UnrecoverableKeyException {

		String urlString = "";
		Map<String, DownloadFile> fileMap = new HashMap<>();

		URL urlRemote = new URL(baseUrl + "/installer.info");

		UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), logger);
		URLCredentials urc = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);
		InputStream remoteUpdate = uc.getInputStream(urlRemote, urc);

		BufferedReader reader = new BufferedReader(new InputStreamReader(remoteUpdate));
		String line;
		int count = 0;
		while ((line = reader.readLine()) != null) {
			logger.info(line);
			// count only selects the first line; later lines are read and logged but otherwise
			// ignored.
			if (count++ == 0) {
				String[] splt = line.split("@");
				String fileName = splt[0] + "-" + splt[1] + splt[2] + (("32".equals(arch)) ? "x86" : "x64");
				long contentLength = getContentLength(urlString = baseUrl + "/" + fileName + ".exe", uc);
				if (contentLength == -1) {
					fileName = splt[0] + "-" + splt[1] + splt[2];
					contentLength = getContentLength(urlString = baseUrl + "/" + fileName + ".exe", uc);
				}
				File fOut = new File(workDir + File.separator + fileName + ".exe");
				BufferedReader md5Reader = new BufferedReader(new InputStreamReader(uc.getInputStream(new URL(urlString + ".md5"), urc)));
				String md5 = md5Reader.readLine();
				md5Reader.close();
				installerName = fileName + ".exe";
				if (fOut.exists() == true && FileUtils.getMD5(fOut).equals(md5)) {
					logger.info("File " + fOut.getName() + " present, skip download");
				}
				else {
					logger.info(urlString + " : " + contentLength);
					fileMap.put(urlString, new DownloadFile(urlString, fOut, md5, contentLength));
				}
			}
		}
		reader.close();
		return fileMap;
	}

	/**
	 * For a file: URL the length comes from the local file; otherwise UrlClient reports it. Either
	 * way the value is cast to int. prepareInstallerMap treats -1 as a missing file.
	 */
	private static int getContentLength(String url, UrlClient uc) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		if (url.startsWith("file")) {
			return (int) new File(URLDecoder.decode(new URL(url).getFile(), "UTF8")).length();
		}
		else {
			return uc.getContentLengthLong(url, null).intValue();
		}
	}

	/**
	 * Path that queues downloads instead of performing them. It returns a map from URL to
	 * DownloadFile for downloadFileFromURL2 and writes action.info for applyUpdate. Entries
	 * flagged CHECKDISABLED and named in workDir/disabled.info are left out entirely. If the newly
	 * verified update.info equals the one from the previous run, and every file action.info refers
	 * to is already staged with the right SHA-1, an empty map is returned and the stage is reused.
	 */
	public static Map<String, DownloadFile> prepareDownloadMap(String workDir, String appDir, String baseUrl) throws MalformedURLException, URISyntaxException, IOException, Exception {

		logger.info("Prepare download map...");
		logger.info("From " + baseUrl);
		Map<String, DownloadFile> downloadMap = new HashMap<String, DownloadFile>();
		Map<String, UpdateEntry> fileMap = new LinkedHashMap<String, UpdateEntry>();
		File fLocal = new File(workDir + "/update.info");
		File disabledFile = new File(workDir + "/disabled.info");
		File lActionInfo = new File(appDir + "/action.info");
		File lUpdateInfo = new File(appDir + "/update.info");
		File lUpdateInfoOLD = new File(appDir + "/updateOLD.info");
		URL remoteUpdateInfo = new URL(baseUrl + "/update.info");
		URL remoteUpdateInfoSign = new URL(baseUrl + "/update.sign");
		BufferedReader reader;

		File fStage = new File(appDir);
		String stageUri = fStage.toURI().toASCIIString() + "/";

		List<String> listDisable = null;
		if (disabledFile.exists()) {
			listDisable = Files.readAllLines(disabledFile.toPath());
		}

		if (!fStage.exists()) {
			fStage.mkdirs();
		}

		// The previous staged update.info is kept as updateOLD.info for the reuse check below.
		// Because the old backup is deleted first, a missing staged update.info leaves no backup,
		// and the reuse check is skipped.
		if (lUpdateInfoOLD.exists()) {
			lUpdateInfoOLD.delete();
		}

		if (lUpdateInfo.exists()) {
			FileUtils.copyfile(lUpdateInfo, lUpdateInfoOLD);
		}

		UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), logger);
		URLCredentials urc = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);

		InputStream remoteUpdate = uc.getInputStream(remoteUpdateInfo, urc);
		PrintStream outStream = new PrintStream(new FileOutputStream(lUpdateInfo));
		reader = new BufferedReader(new InputStreamReader(remoteUpdate));
		String line;
		line = reader.readLine();
		// Same parse as in prepareImage. Each line, including disabled entries, is still written
		// to the staged update.info, so its HMAC can match update.sign.
		while (line != null && !line.equals("")) {
			try {
				outStream.println(line);
				if (line.contains(":")) {
					String[] splt = line.split(":");
					String fileName = splt[1];
					String fileHash = splt[0];
					if ((listDisable != null) && (Arrays.asList(splt).contains("CHECKDISABLED") && listDisable.contains(fileName))) {
						// skip
					}
					else {
						List<String> actions = new ArrayList<>();
						for (int i = 2; i < splt.length; i++) {
							actions.add(splt[i]);
						}
						fileMap.put(fileName, new UpdateEntry(fileHash, actions));
					}
				}
			}
			finally {
				line = reader.readLine();
			}
		}

		reader.close();
		remoteUpdate.close();
		outStream.close();

		boolean checkHmac = false;
		try {
			checkHmac = checkHmac(remoteUpdateInfoSign, lUpdateInfo);
		}
		catch (Exception e) {
			logger.error("Impossibile controllare l'integrità del file " + lUpdateInfo + " con il seguente url: " + remoteUpdateInfoSign);
			throw e;
		}
		if (!checkHmac) {
			logger.error("Gli HMAC non corrispondono!!");
			throw new AuthenticationException("Il file " + lUpdateInfo.getCanonicalPath() + " è corrotto");
		}
		logger.info("Gli HMAC sono uguali: l'update.info è valido!");

		String actionLine, remoteFileUrl, localFileHash;
		InputStream readerLocal = null;

		String fileName, fileHash;

		boolean doDownloads = true;

		// Reuse check, done only when the new update.info equals the previous one byte for byte
		// and action.info exists. Every name in update.info is mapped to its hash. Then each
		// action.info line whose second field is one of those names must have its staged file
		// present with that SHA-1. Any malformed line, missing file, mismatch or exception keeps
		// doDownloads true.
		if (lUpdateInfoOLD.exists() && FileUtils.contentEquals(lUpdateInfo, lUpdateInfoOLD)) {
			logger.info("E' presente il file updateOLD.info verifico che il precedente download sia andato a buon fine");
			if (!lActionInfo.exists()) {
				logger.info("il file action.info non esiste, effettuo un nuovo download");
			}
			else {
				BufferedReader actionReader = null;
				BufferedReader updateReader = null;
				try {
					logger.info("E' presente anche il file action.info ");
					updateReader = new BufferedReader(new InputStreamReader(new FileInputStream(lUpdateInfo)));
					String updateLine = updateReader.readLine();
					String[] updateLineArr;
					Map<String, String> fileHashes = new HashMap<>();
					boolean errorsOccurr = false;
					while (updateLine != null && !updateLine.equals("") && !errorsOccurr) {
						try {
							if (!updateLine.contains(":")) {
								errorsOccurr = true;
								logger.error("La seguente linea del file " + lUpdateInfo.getCanonicalPath() + " non è conforme: \r\n" + updateLine);
							}
							else {
								if ((updateLineArr = updateLine.split(":")).length > 1) {
									fileName = updateLineArr[1];
									fileHash = updateLineArr[0];
									fileHashes.put(fileName, fileHash);
								}
								else {
									errorsOccurr = true;
									logger.error("La seguente linea del file " + lUpdateInfo.getCanonicalPath() + " non è conforme (" + updateLineArr.length + "): \r\n" + updateLine);
								}
							}
						}
						finally {
							updateLine = updateReader.readLine();
						}
					}

					actionLine = null;
					actionReader = new BufferedReader(new InputStreamReader(new FileInputStream(lActionInfo)));
					actionLine = actionReader.readLine();
					while (actionLine != null && !actionLine.equals("") && !errorsOccurr) {
						try {
							if (!actionLine.contains(":")) {
								errorsOccurr = true;
								logger.error("La seguente linea del file " + lActionInfo.getCanonicalPath() + " non è conforme: \\r\\n " + actionLine);
							}
							else {
								if ((updateLineArr = actionLine.split(":")).length > 1) {
									fileName = updateLineArr[1];
									if (fileHashes.containsKey(fileName)) {
										File targetFile = new File(appDir + File.separator + fileName);
										if (targetFile.exists()) {
											String expectedHash = fileHashes.get(fileName);
											try {
												String actualHash = computeSha1(targetFile);
												if (actualHash.isEmpty() || expectedHash == null || !expectedHash.equals(actualHash)) {
													logger.error("L'hash del file " + targetFile + " non matcha. Effettuo di nuovo il download");
													errorsOccurr = true;
												}
												else {
													logger.debug("L'hash del file " + targetFile + " è corretto " + actualHash);
												}
											}
											catch (Throwable e) {
												logger.error("Impossibile verificare il file " + targetFile + " effettuo il download", e);
												errorsOccurr = true;
											}
										}
										else {
											errorsOccurr = true;
											logger.error("Impossibile verificare il file " + targetFile + " effettuo il download");
										}
									}
								}
								else {
									errorsOccurr = true;
									logger.error("La seguente linea del file " + lActionInfo.getCanonicalPath() + " non è conforme: \\r\\n " + actionLine);
								}
							}
						}
						finally {
							actionLine = actionReader.readLine();
						}
					}

					if (!errorsOccurr) {
						logger.info("Non ho rilevato alcun errore, tutti i file sono stati scaricati. Non effettuo il download");
						doDownloads = false;
					}
				}
				catch (Exception e) {
					logger.error("Errore durante la verifica dei file precedentemente scaricati " + e.getMessage());
				}
				finally {
					if (actionReader != null) {
						actionReader.close();
					}
					if (updateReader != null) {
						updateReader.close();
					}
				}
			}
		}

		// On reuse the backup is dropped, and the existing action.info and staged files are left
		// as they are.
		if (!doDownloads) {
			if (lUpdateInfoOLD.exists() && FileUtils.contentEquals(lUpdateInfo, lUpdateInfoOLD)) {
				lUpdateInfoOLD.delete();
			}
			return downloadMap;
		}

		// Emptying the stage also deletes the staged update.info just verified. Its bytes are
		// therefore read first and written back once the directory is recreated.
		byte[] bytesLupdateInfo = Files.readAllBytes(Paths.get(lUpdateInfo.getCanonicalPath()));
		logger.info("Eliminazione della cartella " + fStage);
		FileUtils.emptyDir(fStage, false);
		try {
			if (!fStage.exists()) {
				fStage.mkdirs();
			}
		}
		catch (Exception e) {
			logger.error("Errore nel ricreare la cartella " + fStage + " " + e.getMessage());
		}
		try {
			logger.info("Ripristino update.info temp");
			Files.write(Paths.get(lUpdateInfo.getCanonicalPath()), bytesLupdateInfo);
			logger.info("update.info temp ripristinato");
		}
		catch (Exception e) {
			logger.error("Errore nel ripristinare update.info temp " + e.getMessage());
		}

		try {
			logger.info("File versione attuale:" + fLocal.toURI().toASCIIString());
			readerLocal = new FileInputStream(fLocal);
		}
		catch (IOException e) {
			logger.error("Errore apertura file: " + e.getMessage());
		}
		if (lActionInfo.exists()) {
			lActionInfo.delete();
		}
		outStream = new PrintStream(new FileOutputStream(lActionInfo));
		if (readerLocal != null) {
			reader = new BufferedReader(new InputStreamReader(readerLocal));
			line = reader.readLine();
			while (line != null) {
				if (line.contains(":")) {
					logger.info("processo linea locale >>> " + line);
					String[] rowSplit = line.split(":");
					localFileHash = rowSplit[0];
					fileName = rowSplit[1];
					boolean checkParamsOK = true;
					// A local line tagged CHECK32 on a 64-bit JVM (os.arch containing amd64,
					// x86_64 or ia64), or tagged CHECK64 on any other JVM, is treated as
					// unchanged: it is neither downloaded nor deleted. The tag is read from the
					// local copy's line, not from the remote one.
					if (line.contains("CHECK32") && (System.getProperty("os.arch").contains("amd64") || System.getProperty("os.arch").contains("x86_64") || System.getProperty("os.arch").contains("ia64"))) {
						checkParamsOK = false;
					}
					else if (line.contains("CHECK64") && !(System.getProperty("os.arch").contains("amd64") || System.getProperty("os.arch").contains("x86_64") || System.getProperty("os.arch").contains("ia64"))) {
						checkParamsOK = false;
					}

					// Same decision as in prepareImage, except that a changed file is only queued.
					// The entry is not removed from fileMap here, so the final loop calls
					// queueDownload for it again, and the duplicate-URL check there keeps its
					// actions from being written twice.
					UpdateEntry entry = fileMap.get(fileName);
					if (entry != null) {
						if ((fileHash = entry.getHash()) != null) {
							List<String> actions = entry.getActions();
							if (!fileHash.equals(localFileHash) && checkParamsOK) {
								remoteFileUrl = baseUrl + fileName;
								logger.info("Download >>> " + remoteFileUrl);
								queueDownload(outStream, remoteFileUrl, fileHash, actions, stageUri, fileName, downloadMap);
							}
							else {
								fileMap.remove(fileName);
							}
						}
						else {
							logger.info("DELETE:" + fileName);
							outStream.println("DELETE:" + fileName);
						}
					}
					else {
						logger.info("DELETE:" + fileName);
						outStream.println("DELETE:" + fileName);
					}
				}
				line = reader.readLine();
			}
			reader.close();
			readerLocal.close();
		}
		else {
			logger.error("Impossibile aprire versione attuale del file");
		}

		// Queues files listed only in the remote update.info. The URL is baseUrl plus the name, so
		// baseUrl must end with a separator.
		Iterator<?> it = fileMap.keySet().iterator();
		String key, urlString;
		while (it.hasNext()) {
			key = (String) it.next();
			urlString = baseUrl + key;
			queueDownload(outStream, urlString, fileMap.get(key).getHash(), fileMap.get(key).getActions(), stageUri, key, downloadMap);
		}
		outStream.close();
		return downloadMap;
	}

	/**
	 * Downloads urlString into the file at the file: URI uriString and returns whether its SHA-1
	 * equals hash. A file already there with the right hash is kept without any network access. On
	 * a mismatch the file is deleted and fetched once more; a second mismatch deletes it and
	 * returns false. hash must be lower-case hex, as Hex.encode produces, or it never matches.
	 */
	@SuppressWarnings("unused")
	private static boolean downloadVerified(String urlString, String hash, String uriString) throws IOException {
		InputStream inputStream = null;

		logger.info("url:" + urlString);

		String pathString = URLDecoder.decode(new URL(uriString).getFile(), "UTF8");

		logger.info("to:" + pathString);

		String hashCheck;
		File f = new File(pathString);

		if (f.exists()) {
			if ((hashCheck = computeSha1(f)).equals(hash)) {
				return true;
			}
		}

		f.getParentFile().mkdirs();
		f.createNewFile();

		if (f.getAbsolutePath().endsWith(".sh") || f.getAbsolutePath().endsWith("updater")) {
			f.setExecutable(true);
		}

		OutputStream out = new FileOutputStream(f);

		UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), logger);
		URLCredentials urc = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);
		try {
			inputStream = uc.getInputStream(new URL(urlString), urc);
		}
		catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException | URISyntaxException e) {
			logger.error(e.getMessage(), e);
			out.close();
			throw new IOException(e.getMessage(), e);
		}

		// Each chunk is hashed and written in the same pass, so the digest covers exactly the
		// bytes stored on disk.
		sha1Digest.reset();

		byte[] buffer = new byte[1024];
		int length = inputStream.read(buffer);
		while (length != -1) {
			sha1Digest.update(buffer, 0, length);
			out.write(buffer, 0, length);
			length = inputStream.read(buffer);
		}

		byte[] sha1Out = new byte[sha1Digest.getDigestSize()];

		sha1Digest.doFinal(sha1Out, 0);
		hashCheck = new String(Hex.encode(sha1Out));

		inputStream.close();
		out.close();

		if (hashCheck.equals(hash)) {
			return true;
		}
		else {
			f.delete();
			out = new FileOutputStream(f);
			try {
				inputStream = uc.getInputStream(new URL(urlString), urc);
			}
			catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException | URISyntaxException e) {
				logger.error(e.getMessage(), e);
				out.close();
				throw new IOException(e.getMessage(), e);
			}

			sha1Digest.reset();

			buffer = new byte[1024];
			length = inputStream.read(buffer);
			while (length != -1) {
				sha1Digest.update(buffer, 0, length);
				out.write(buffer, 0, length);
				length = inputStream.read(buffer);
			}

			sha1Out = new byte[sha1Digest.getDigestSize()];

			sha1Digest.doFinal(sha1Out, 0);
			hashCheck = new String(Hex.encode(sha1Out));

			inputStream.close();
			out.close();

			if (!hashCheck.equals(hash)) {
				logger.error("Errore hash file scaricato: atteso=" + hash + ",  calcolato=" + hashCheck);
				f.delete();
				return false;
			}

			return true;
		}
	}

	/**
	 * Adds one DownloadFile to downloadMap and writes the file's actions to outStream. Nothing
	 * happens when the URL is already queued, or when the target already has the expected SHA-1;
	 * in that second case no action line is written either. Key and trust errors from UrlClient
	 * are only logged, leaving the file neither queued nor in action.info.
	 */
	private static void queueDownload(PrintStream outStream, String strUrl, String hash, List<String> actions, String uriString, String fileName, Map<String, DownloadFile> downloadMap) throws IOException {

		if (downloadMap.containsKey(strUrl)) {
			return;
		}

		String pathString = URLDecoder.decode(new URL(uriString + fileName).getFile(), "UTF8");

		logger.info("to:" + pathString);

		File f = new File(pathString);
		String hashCheck;

		logger.info("url:" + strUrl);

		if (f.exists()) {
			if ((hashCheck = computeSha1(f)).equals(hash)) {
				return;
			}
		}

		try {
			UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), UpdateLogger.get());
			long contentLength = 0;
			// For file: URLs the size comes from the local file; otherwise UrlClient is asked for
			// the remote length.
			if (strUrl.startsWith("file")) {
				contentLength = new File(URLDecoder.decode(new URL(strUrl).getFile(), "UTF8")).length();
			}
			else {
				contentLength = uc.getContentLengthLong(strUrl, null);
			}
			logger.info(strUrl + " : " + contentLength);
			downloadMap.put(strUrl, new DownloadFile(strUrl, f, hash, contentLength));
			writeActions(fileName, actions, outStream);
		}
		catch (KeyStoreException e) {
			logger.error(e.getMessage());
		}
		catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage());
		}
		catch (UnrecoverableKeyException e) {
			logger.error(e.getMessage());
		}
		catch (KeyManagementException e) {
			logger.error(e.getMessage());
		}
		catch (URISyntaxException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Replays appDir/action.info into workDir. It returns false at once when action.info or the
	 * staged update.info is missing; otherwise it returns the result of emptying the stage. COPY
	 * moves stage/name over workDir/name, falling back to a copy when rename fails. DELETE removes
	 * workDir/name, except gui.conf. Any other command on a line with ':' throws IOException,
	 * leaving staged files and both update.info copies as they were.
	 */
	public static boolean applyUpdate(String workDir, String appDir, JProgressBar pb) throws IOException {

		boolean result = false;

		File fWork = new File(workDir);
		File fStage = new File(appDir);
		File lUpdateInfo = new File(workDir + "/update.info");
		File lActionInfo = new File(appDir + "/action.info");
		File cUpdateInfo = new File(appDir + "/update.info");

		if (lActionInfo.exists() && cUpdateInfo.exists()) {
			String row, filename;
			String[] rowSplit;
			File destFile, sourceFile;
			String pathString, uriString;

			FileInputStream reader = new FileInputStream(lActionInfo);
			BufferedReader reader2 = new BufferedReader(new InputStreamReader(reader));
			row = reader2.readLine();
			int count = 0;
			while (row != null) {
				row = reader2.readLine();
				count++;
			}
			reader.close();
			reader2.close();
			if (pb != null) {
				pb.setMaximum(count);
				pb.setMinimum(0);
			}

			reader = new FileInputStream(lActionInfo);
			reader2 = new BufferedReader(new InputStreamReader(reader));
			row = reader2.readLine();
			while (row != null) {
				if (row.contains(":")) {
					rowSplit = row.split(":");

					if (rowSplit[0].equals("COPY")) {
						// Only the second field is read, so a line such as COPY:name:dir, written
						// for a target directory, is applied here as a plain copy into workDir.
						filename = rowSplit[1];

						uriString = fWork.toURI().toASCIIString() + filename;

						pathString = URLDecoder.decode(new URL(uriString).getFile(), "UTF8");

						destFile = new File(pathString);
						// The destination is deleted first so renameTo can succeed where rename
						// does not overwrite. If the source is missing, the destination simply
						// stays deleted.
						destFile.delete();

						uriString = fStage.toURI().toASCIIString() + filename;

						pathString = URLDecoder.decode(new URL(uriString).getFile(), "UTF8");

						sourceFile = new File(pathString);

						if (sourceFile.exists()) {
							destFile.getParentFile().mkdirs();
							if (!sourceFile.renameTo(destFile)) {
								FileUtils.copyfile(sourceFile, destFile);
							}
						}
					}
					else if (rowSplit[0].equals("DELETE")) {
						filename = rowSplit[1];

						uriString = fWork.toURI().toASCIIString() + filename;

						pathString = URLDecoder.decode(new URL(uriString).getFile(), "UTF8");

						destFile = new File(pathString);

						if (!destFile.getName().equals("gui.conf")) {
							destFile.delete();
						}
					}
					else {
						reader2.close();
						throw new IOException("Comando non riconosciuto");
					}
				}
				if (pb != null) {
					pb.setValue(pb.getValue() + 1);
				}
				row = reader2.readLine();
			}
			reader.close();
			reader2.close();

			// The old update.info is deleted before renameTo for the same reason; the staged copy
			// then becomes the local version file.
			lUpdateInfo.delete();
			if (!cUpdateInfo.renameTo(lUpdateInfo)) {
				FileUtils.copyfile(cUpdateInfo, lUpdateInfo);
			}
			result = FileUtils.emptyDir(fStage, false);
		}

		return result;
	}

	/**
	 * Reads the runtime descriptor at the file: URI urlString. This is a properties file holding
	 * url and per-platform hash keys, as written by getRuntimeFile. It downloads the archive for
	 * this OS and bitness to jreDestFile through downloadVerified; for example, on 64-bit Windows,
	 * url/win/jre64.tar.gz is checked against win64hash. macOS returns true without downloading;
	 * other systems and any I/O failure return false.
	 */
	public static boolean downloadRuntime(String urlString, String jreDestFile) {

		FileInputStream fileInputStream = null;
		boolean result = false;
		try {
			Properties props = new Properties();
			String pathString = URLDecoder.decode(new URL(urlString).getFile(), "UTF8");

			logger.info("file:" + pathString);

			fileInputStream = new FileInputStream(pathString);

			props.load(fileInputStream);

			String url_base = props.getProperty("url");

			logger.info("url_base:" + url_base);

			String requiredVer = System.getProperty("java.version");

			String runtimeVer, runtimeHash;
			if (Platform.isWindows()) {
				if (Platform.is64Bit()) {
					runtimeVer = props.getProperty("win64version");
					runtimeHash = props.getProperty("win64hash");
					result = downloadVerified(url_base + "/win/jre64.tar.gz", runtimeHash, new File(jreDestFile).toURI().toASCIIString());
				}
				else {
					runtimeVer = props.getProperty("win32version");
					runtimeHash = props.getProperty("win32hash");
					result = downloadVerified(url_base + "/win/jre32.tar.gz", runtimeHash, new File(jreDestFile).toURI().toASCIIString());
				}
			}
			else if (Platform.isLinux()) {
				if (Platform.is64Bit()) {
					runtimeVer = props.getProperty("lin64version");
					runtimeHash = props.getProperty("lin64hash");
					result = downloadVerified(url_base + "/linux/jre64.tar.gz", runtimeHash, new File(jreDestFile).toURI().toASCIIString());
				}
				else {
					runtimeVer = props.getProperty("lin32version");
					runtimeHash = props.getProperty("lin32hash");
					result = downloadVerified(url_base + "/linux/jre32.tar.gz", runtimeHash, new File(jreDestFile).toURI().toASCIIString());
				}
			}
			else if (Platform.isMac()) {
				return true;
			}
		}
		catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			}
			catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return result;

	}

	/**
	 * Writes the runtime descriptor that downloadRuntime reads. inputDir must hold win and linux
	 * subfolders, each with jre32.tar.gz and jre64.tar.gz; otherwise an IOException names the one
	 * missing. Each hash is computeSha1 of its archive, matching the check in downloadVerified.
	 * Each version entry is "Sample " plus the java.version of the JVM running this method.
	 */
	public static void getRuntimeFile(String inputDir, String baseUrl, String outputFile) throws IOException {
		LinkedProperties props = new LinkedProperties();

		File baseDir = new File(inputDir);
		if (!baseDir.exists()) {
			throw new IOException("Base Dir not Found");
		}
		File jre32File = new File(baseDir.getAbsolutePath() + File.separator + "win" + File.separator + "jre32.tar.gz");
		File jre64File = new File(baseDir.getAbsolutePath() + File.separator + "win" + File.separator + "jre64.tar.gz");
		File jre32FileLinux = new File(baseDir.getAbsolutePath() + File.separator + "linux" + File.separator + "jre32.tar.gz");
		File jre64FileLinux = new File(baseDir.getAbsolutePath() + File.separator + "linux" + File.separator + "jre64.tar.gz");
		if (!jre32File.exists()) {
			throw new IOException("32 Bit windows not found");
		}
		if (!jre64File.exists()) {
			throw new IOException("64 Bit windows not found");
		}
		if (!jre32FileLinux.exists()) {
			throw new IOException("32 Bit linux not found");
		}
		if (!jre64FileLinux.exists()) {
			throw new IOException("64 Bit linux not found");
		}

		props.put("url", baseUrl);
		props.put("win32version", "Sample " + System.getProperty("java.version"));
		props.put("win32hash", computeSha1(jre32File));
		props.put("win64version", "Sample " + System.getProperty("java.version"));
		props.put("win64hash", computeSha1(jre64File));

		props.put("lin32version", "Sample " + System.getProperty("java.version"));
		props.put("lin32hash", computeSha1(jre32FileLinux));
		props.put("lin64version", "Sample " + System.getProperty("java.version"));
		props.put("lin64hash", computeSha1(jre64FileLinux));

		FileOutputStream outputStream = new FileOutputStream(outputFile);
		props.store(outputStream, null);
		outputStream.close();
	}

	/**
	 * Returns the SHA-1 of the whole file as 40 lower-case hex characters, reading 1024 bytes at a
	 * time through the shared digest.
	 */
	private static String computeSha1(File file) throws IOException {
		FileInputStream fin = new FileInputStream(file);

		sha1Digest.reset();

		byte[] buffer = new byte[1024];
		int length = fin.read(buffer);
		while (length != -1) {
			sha1Digest.update(buffer, 0, length);
			length = fin.read(buffer);
		}

		byte[] sha1Out = new byte[sha1Digest.getDigestSize()];

		sha1Digest.doFinal(sha1Out, 0);
		String fileHash = new String(Hex.encode(sha1Out));
		fin.close();

		return fileHash;
	}

	/**
	 * Downloads df to its output file and verifies it. An existing file is taken as an earlier
	 * incomplete download and deleted, and the new empty file is marked executable when its path
	 * matches one of the names below. UrlClient streams the body into the file while reporting to
	 * notifier. The file is then read back and accepted if df's hash matches it as either SHA-1 or
	 * MD5, which covers entries from both prepareDownloadMap and prepareInstallerMap.
	 */
	public static void downloadFileFromURL2(DownloadFile df, DownloadProgressNotifier notifier, boolean communicateStateOnServer) throws IOException {
		logger.debug("Inizio downloadFileFromURL2");
		File f = df.getOutputFile();
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		if (f.exists()) {
			logger.info("Trovato file " + f.toPath() + " incompleto, procedo alla cancellazione");
			Files.delete(f.toPath());
		}
		f.createNewFile();

		if (f.getAbsolutePath().endsWith(".sh") || f.getAbsolutePath().endsWith(".bat") || f.getAbsolutePath().contains("updater32") || f.getAbsolutePath().contains("updater64") || f.getAbsolutePath().contains("sign") || f.getAbsolutePath().contains("sign32") || f.getAbsolutePath().contains("sign64") || f.getAbsolutePath().contains("verify") || f.getAbsolutePath().contains("verify32")
				|| f.getAbsolutePath().contains("verify64") || f.getAbsolutePath().endsWith("updater")) {
			f.setExecutable(true);
		}

		// The input stream is opened on the empty file before the output stream, and is read only
		// after the download completes, so the hash covers the bytes just written.
		try (InputStream inputStream = new FileInputStream(f)) {
			try (OutputStream outputStream = new FileOutputStream(f)) {
				String expectedHash = df.getHash();
				UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), logger);
				URLCredentials urc = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);
				if (communicateStateOnServer) {
					setDownloadState(Updater.DownloadState.DOWNLOADING);
					logger.info("download state:" + Updater.DownloadState.DOWNLOADING);
				}
				UrlReturn ur = uc.downloadHttpUrl(df.getStrUrl(), new RequestData(), urc, outputStream, notifier);
				if (!ur.getStatus().equals("OK")) {
					throw new IOException("Errore download file: " + ur.getStatusMessage());
				}

				sha1Digest.reset();

				byte[] buffer = new byte[4096];
				int length = inputStream.read(buffer);
				while (length != -1) {
					sha1Digest.update(buffer, 0, length);
					length = inputStream.read(buffer);
				}

				byte[] sha1Out = new byte[sha1Digest.getDigestSize()];

				sha1Digest.doFinal(sha1Out, 0);
				String sha1Hex = new String(Hex.encode(sha1Out));
				// A mismatch throws inside the try, so it reaches the catch below like a network
				// error: the state becomes COMPLETE_KO and the message is wrapped. The bad file
				// stays on disk until the next attempt deletes it.
				if (!sha1Hex.equals(expectedHash) && !FileUtils.getMD5(f).equals(expectedHash)) {
					throw new IOException("Errore hash file scaricato: atteso=" + expectedHash + ",  calcolato=" + sha1Hex);
				}
			}
		}
		catch (IOException e) {
			if (communicateStateOnServer) {
				setDownloadState(Updater.DownloadState.COMPLETE_KO);
				logger.info("download state:" + Updater.DownloadState.COMPLETE_KO);
			}
			throw new IOException("Errore download file da URL >>> " + e.getMessage());
		}
		if (communicateStateOnServer) {
			setDownloadState(Updater.DownloadState.COMPLETE_OK);
			logger.info("download state:" + Updater.DownloadState.COMPLETE_OK);
		}
		logger.debug("fine downloadFileFromURL2");
	}

	/**
	 * Turns the action tokens of one update.info entry into action.info lines for applyUpdate; no
	 * tokens means a plain COPY:fileName. Tokens run in order, so CHECK32 and CHECK64 gate only
	 * the tokens after them. CHECK32 stops on an amd64 or x86_64 JVM and returns on ia64; CHECK64
	 * stops on anything not 64-bit. So [CHECK64, EXEC] writes EXEC:fileName on amd64, and nothing
	 * at all on x86, not even a COPY line.
	 */
	private static void writeActions(String fileName, List<String> actions, PrintStream outStream) {
		if (actions == null || actions.isEmpty()) {
			outStream.println("COPY:" + fileName);
			logger.info("COPY:" + fileName);
		}
		else {
			for (String action : actions) {
				if (action.equalsIgnoreCase("CHECKDISABLED")) {
					continue;
				}
				else if (action.equalsIgnoreCase("CHECK32")) {
					logger.info("JVM architecture: " + System.getProperty("os.arch"));
					if (System.getProperty("os.arch").contains("amd64") || System.getProperty("os.arch").contains("x86_64")) {
						break;
					}
					else if (System.getProperty("os.arch").contains("ia64")) {
						return;
					}
					continue;
				}
				else if (action.equalsIgnoreCase("CHECK64")) {
					logger.info("JVM architecture: " + System.getProperty("os.arch"));
					if (System.getProperty("os.arch").contains("amd64") || System.getProperty("os.arch").contains("x86_64") || System.getProperty("os.arch").contains("ia64")) {
						continue;
					}
					break;
				}
				else if (action.toUpperCase().startsWith("EXEC")) {
					// EXEC, ADMINEXEC and REG take an optional (cmd?params) argument:
					// EXEC(setup.exe?/S) becomes EXEC:setup.exe:/S, and a bare EXEC becomes
					// EXEC:fileName. The prefix test ignores case but the regex does not, so
					// exec(x) throws RuntimeException, with earlier lines already written.
					String regex = "EXEC(\\(([^\\?]*)?(\\?(.*))?\\))?";
					Pattern pattern;
					Matcher mMatcher;
					pattern = Pattern.compile(regex);
					if ((mMatcher = pattern.matcher(action)).matches()) {
						String cmd = mMatcher.group(2);
						String params = mMatcher.group(4);
						outStream.println("EXEC:" + ((cmd == null || cmd.isEmpty()) ? fileName : cmd) + ((params == null || params.length() == 0) ? "" : (":" + params)));
						logger.info("EXEC:" + ((cmd == null || cmd.isEmpty()) ? fileName : cmd) + ((params == null || params.length() == 0) ? "" : (":" + params)));
					}
					else {
						throw new RuntimeException("Azione con sintassi non corretta: " + action + ". Deve rispettare la regex " + regex);
					}
				}
				else if (action.toUpperCase().startsWith("ADMINEXEC")) {
					String regex = "ADMINEXEC(\\(([^\\?]*)?(\\?(.*))?\\))?";
					Pattern pattern;
					Matcher mMatcher;
					pattern = Pattern.compile(regex);
					if ((mMatcher = pattern.matcher(action)).matches()) {
						String cmd = mMatcher.group(2);
						String params = mMatcher.group(4);
						outStream.println("ADMINEXEC:" + ((cmd == null || cmd.isEmpty()) ? fileName : cmd) + ((params == null || params.length() == 0) ? "" : (":" + params)));
						logger.info("ADMINEXEC:" + ((cmd == null || cmd.isEmpty()) ? fileName : cmd) + ((params == null || params.length() == 0) ? "" : (":" + params)));
					}
					else {
						throw new RuntimeException("Azione con sintassi non corretta: " + action + ". Deve rispettare la regex " + regex);
					}
				}
				else if (action.toUpperCase().startsWith("DELETE")) {
					// DELETE(name) targets a file other than the entry itself: DELETE(old.jar)
					// yields DELETE:old.jar, while a bare DELETE yields DELETE:fileName.
					String regex = "DELETE(\\((.*)\\))?";
					Pattern pattern;
					Matcher mMatcher;
					pattern = Pattern.compile(regex);
					if ((mMatcher = pattern.matcher(action)).matches()) {
						String cmd = mMatcher.group(2);
						outStream.println("DELETE:" + ((cmd == null || cmd.isEmpty()) ? fileName : cmd));
						logger.info("DELETE:" + ((cmd == null || cmd.isEmpty()) ? fileName : cmd));
					}
					else {
						throw new RuntimeException("Azione con sintassi non corretta: " + action + ". Deve rispettare la regex " + regex);
					}
				}
				else if (action.toUpperCase().equals("COPYSYS32")) {
					// Colons in target directories are written as %duepunti% because ':' separates
					// fields in action.info. A WINDIR of C:\Windows gives
					// COPY:fileName:C%duepunti%\Windows\System32.
					String newDir = System.getenv("WINDIR") + "\\System32";
					newDir = newDir.replace(":", "%duepunti%");
					outStream.println("COPY:" + fileName + ":" + newDir);
					logger.info("COPY:" + fileName + ":" + newDir);
				}
				else if (action.toUpperCase().equals("COPYSYS64")) {
					String newDir = System.getenv("WINDIR") + "\\SysWOW64";
					newDir = newDir.replace(":", "%duepunti%");
					outStream.println("COPY:" + fileName + ":" + newDir);
					logger.info("COPY:" + fileName + ":" + newDir);
				}
				else if (action.toUpperCase().startsWith("COPY[@") && action.endsWith("]")) {
					// COPY[@dir], COPYFULL[@dir] and ADMINCOPY[@dir] take the text between "[@"
					// and the first ']' as the target directory, and encode its colons the same
					// way.
					String newDir = action.substring(action.indexOf("[@") + 2);
					newDir = newDir.substring(0, newDir.indexOf("]"));
					newDir = newDir.replace(":", "%duepunti%");
					outStream.println("COPY:" + fileName + ":" + newDir);
					logger.info("COPY:" + fileName + ":" + newDir);
				}
				else if (action.toUpperCase().startsWith("COPYFULL[@") && action.endsWith("]")) {
					String newDir = action.substring(action.indexOf("[@") + 2);
					newDir = newDir.substring(0, newDir.indexOf("]"));
					newDir = newDir.replace(":", "%duepunti%");
					outStream.println("COPYFULL:" + fileName + ":" + newDir);
					logger.info("COPYFULL:" + fileName + ":" + newDir);
				}
				else if (action.toUpperCase().startsWith("ADMINCOPY[@") && action.endsWith("]")) {
					String newDir = action.substring(action.indexOf("[@") + 2);
					newDir = newDir.substring(0, newDir.indexOf("]"));
					newDir = newDir.replace(":", "%duepunti%");
					outStream.println("ADMINCOPY:" + fileName + ":" + newDir);
					logger.info("ADMINCOPY:" + fileName + ":" + newDir);
				}
				else if (action.toUpperCase().startsWith("REG")) {
					// Any token starting with REG, in any case, is taken by this branch, so it
					// must fit the REG regex or a RuntimeException is thrown.
					String regex = "REG(\\(([^\\?]*)?(\\?(.*))?\\))?";
					Pattern pattern;
					Matcher mMatcher;
					pattern = Pattern.compile(regex);
					if ((mMatcher = pattern.matcher(action)).matches()) {
						String cmd = mMatcher.group(2);
						String params = mMatcher.group(4);
						outStream.println("REG:" + ((cmd == null || cmd.isEmpty()) ? fileName : cmd) + ((params == null || params.length() == 0) ? "" : (":" + params)));
						logger.info("REG:" + ((cmd == null || cmd.isEmpty()) ? fileName : cmd) + ((params == null || params.length() == 0) ? "" : (":" + params)));
					}
					else {
						throw new RuntimeException("Azione con sintassi non corretta: " + action + ". Deve rispettare la regex " + regex);
					}
				}
				else if (action.toUpperCase().startsWith("RENAME[")) {
					// RENAME[new] and RUNNABLE[name] read up to the first ']', and unlike the
					// other branches they are not logged. Unrecognised tokens fall through as the
					// upper-cased action plus fileName, so foo becomes FOO:fileName.
					String newName = action.substring(action.indexOf("[") + 1, action.indexOf("]"));
					outStream.println("RENAME:" + fileName + ":" + newName);
				}
				else if (action.toUpperCase().startsWith("RUNNABLE[")) {
					String newName = action.substring(action.indexOf("[") + 1, action.indexOf("]"));
					outStream.println("RUNNABLE:" + newName);
				}
				else {
					outStream.println(action.toUpperCase() + ":" + fileName);
					logger.info(action.toUpperCase() + ":" + fileName);
				}
			}
		}
	}

	/**
	 * HMAC-SHA256 over the file's lines, fed without their line terminators and stopping at the
	 * first empty line. Key and lines are encoded with the platform default charset. CRLF and LF
	 * versions of a file therefore give the same value, and text after a blank line is not
	 * covered. The result is upper-case hex from toHex.
	 */
	private static String computeHmac(String key, File f) throws NoSuchAlgorithmException, InvalidKeyException, FileNotFoundException, IOException {
		Mac mac = null;
		SecretKeySpec signingKey = null;
		signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
		mac = Mac.getInstance("HmacSHA256");
		mac.init(signingKey);
		FileInputStream fIn;
		InputStreamReader in;
		fIn = new FileInputStream(f);
		in = new InputStreamReader(fIn);
		BufferedReader reader = new BufferedReader(in);
		String row;
		row = reader.readLine();
		while (row != null && !row.equals("")) {
			mac.update(row.getBytes());
			row = reader.readLine();
		}
		fIn.close();
		in.close();
		reader.close();

		return toHex(mac.doFinal());
	}

	/**
	 * Two hex digits per byte, high nibble first, then upper-cased: byte 0x3F gives "3F", and -1
	 * gives "FF" because the shifted value is masked with 0xF. The 32 HMAC-SHA256 bytes give 64
	 * characters.
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length << 1);
		char[] hexChars = new char[2];
		for (byte b : bytes) {
			hexChars[0] = Character.forDigit((b >> 4) & 0xF, 16);
			hexChars[1] = Character.forDigit((b & 0xF), 16);
			sb.append(hexChars);
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * Producer side of checkHmac. It computes the HMAC of f with key, writes it as one line to a
	 * sibling file whose last extension is replaced by .sign (update.info yields update.sign), and
	 * returns the same value.
	 */
	public static String evaluateUpdateInfo(String key, File f) throws NoSuchAlgorithmException, InvalidKeyException, FileNotFoundException, IOException {

		String ret = computeHmac(key, f);
		PrintWriter out = new PrintWriter(f.getParentFile().getCanonicalPath() + File.separator + f.getName().replaceFirst("[.][^.]+$", "") + ".sign");
		out.println(ret);
		out.close();

		return ret;
	}

	/**
	 * Compares the first line of the signature at urlRemote with the HMAC of f under hmacKey. The
	 * comparison is exact and case-sensitive, so the signature must be the upper-case hex that
	 * toHex produces. Key and trust errors from UrlClient are rethrown as IOException.
	 */
	private static boolean checkHmac(URL urlRemote, File f) throws FileNotFoundException, IOException, URISyntaxException, NoSuchAlgorithmException, InvalidKeyException {

		UrlClient uc = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), logger);
		URLCredentials urc = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);

		InputStream remoteUpdate = null;

		try {
			remoteUpdate = uc.getInputStream(urlRemote, urc);
		}
		catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException | URISyntaxException e) {
			logger.error(e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		}
		BufferedReader reader;
		reader = new BufferedReader(new InputStreamReader(remoteUpdate));
		String remoteHmac = reader.readLine();
		logger.info("HMAC scaricato da " + urlRemote + ": " + remoteHmac);
		reader.close();
		remoteUpdate.close();

		String localHmac = computeHmac(UpdaterUtils.hmacKey, f);
		logger.info("HMAC di " + f + ": " + localHmac);

		return remoteHmac.equals(localHmac);
	}

	/**
	 * Builds the certificate database once, from the CDB_FILE path in ClientProperties, as an
	 * SQLLITE-type store with a manifest validator, then returns the cached instance. A build
	 * failure is logged and null is returned.
	 */
	public static CertDb getCertDb() {

		if (certDb != null) {
			return certDb;
		}
		try {
			certDb = CertDbBuilder.get().setFile(new File(ClientProperties.getInstance().get(AppProperties.CDB_FILE, ""))).setNetworkConfig(ClientProperties.getInstance().getNetworkConfig()).setType(CertDbType.SQLLITE).setManifestValidator(new ArubaCdbManifestValidator()).build();
		}
		catch (CapiException | IOException e) {
			logger.error(e.getMessage(), e);
		}
		return certDb;
	}

	public static void setInstallerName(String installerName) {
		UpdaterUtils.installerName = installerName;
	}

	public static String getInstallerName() {
		return UpdaterUtils.installerName;
	}

	/**
	 * Records the marker file and reads it. A first line of exactly "1" makes the second line the
	 * installer name, which is null if that line is absent; any other first line clears the name.
	 * A read error is logged and the installer name is left unchanged.
	 */
	public static void setApplyUpdateFile(File applyUpdateFile) {
		UpdaterUtils.applyUpdateFile = applyUpdateFile;
		try (BufferedReader reader = new BufferedReader(new FileReader(applyUpdateFile))) {
			String row = reader.readLine();
			if ("1".equals(row)) {
				UpdaterUtils.installerName = reader.readLine();
			}
			else {
				UpdaterUtils.installerName = null;
			}
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

	}

	public static File getApplyUpdateFile() {
		return applyUpdateFile;
	}

	public static String getUpdaterName() {
		return updaterName;
	}

	/**
	 * Returns -1, 0 or 1. The first X.Y.Z in each string is compared part by part as numbers, so
	 * 2.10.0 beats 2.9.5 at the second part. On a tie the RC/BETA number decides: a version with
	 * one ranks above the same version without, RC ranks above BETA (RC1 over BETA9), and two of
	 * the same kind compare by number.
	 */
	public static int compareVersion(String version1, String version2) {
		String v1 = extractVersion(version1);
		String v2 = extractVersion(version2);
		int splitPosition1, elem1, splitPosition2, elem2;
		// The loop ends when either side runs out. extractVersion yields either three parts or an
		// empty string, so both sides run out together, and a string with no X.Y.Z skips the
		// numeric step entirely.
		while (!v1.isEmpty() && !v2.isEmpty()) {
			if ((splitPosition1 = v1.indexOf(".")) > 0) {
				elem1 = Integer.parseInt(v1.substring(0, splitPosition1));
				v1 = v1.substring(splitPosition1 + 1);
			}
			else {
				elem1 = Integer.parseInt(v1);
				v1 = "";
			}
			if ((splitPosition2 = v2.indexOf(".")) > 0) {
				elem2 = Integer.parseInt(v2.substring(0, splitPosition2));
				v2 = v2.substring(splitPosition2 + 1);
			}
			else {
				elem2 = Integer.parseInt(v2);
				v2 = "";
			}
			if (elem1 < elem2) {
				return -1;
			}
			else if (elem1 > elem2) {
				return 1;
			}
		}
		v1 = getPreReleaseNumber(version1);
		v2 = getPreReleaseNumber(version2);

		if (!v1.isEmpty() && v2.isEmpty()) {
			return 1;
		}
		else if (v1.isEmpty() && !v2.isEmpty()) {
			return -1;
		}
		else if (!v1.isEmpty() && !v2.isEmpty()) {
			// BETA is looked for anywhere in the whole string, while getPreReleaseNumber prefers
			// an RC number. A string containing both therefore counts as BETA but is ranked by its
			// RC digits.
			boolean beta1 = version1.contains("BETA");
			boolean beta2 = version2.contains("BETA");
			if (!beta1 && beta2) {
				return 1;
			}
			else if (beta1 && !beta2) {
				return -1;
			}
			elem1 = Integer.parseInt(v1);
			elem2 = Integer.parseInt(v2);
			if (elem1 < elem2) {
				return -1;
			}
			else if (elem1 > elem2) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Returns the first X.Y.Z found, for example "1.4.2" from "v1.4.2-RC3", or an empty string
	 * when there is none.
	 */
	private static String extractVersion(String version) {
		Matcher matcher = versionPattern.matcher(version);
		if (matcher.find()) {
			return version.substring(matcher.start(), matcher.end());
		}
		return "";
	}

	/**
	 * Returns the digits after the first RC, or failing that after the first BETA: "1.4.2-RC3"
	 * gives "3". The +2 and +4 offsets skip the marker letters.
	 */
	private static String getPreReleaseNumber(String version) {
		Matcher matcher;
		if ((matcher = rcPattern.matcher(version)).find()) {
			return version.substring(matcher.start() + 2, matcher.end());
		}
		if ((matcher = betaPattern.matcher(version)).find()) {
			return version.substring(matcher.start() + 4, matcher.end());
		}
		return "";
	}
}
