/*
 * Runs an external office tool as a child process to detect whether the WORD, EXCEL and POWERPOINT
 * apps are installed, to verify they can be driven, and to convert documents to PDF. Results live
 * in three static AppStatus fields. isAppReady fills them lazily, the loadStatus overloads restore
 * them from properties or an INI file, and saveStatus writes them back as ordinals.
 * isConvertibleToPDF combines a Windows check with isAppReady to decide which extensions can be
 * converted.
 */
package zalmeno.crypto.gui.utils;

import static it.actalis.vol.utils.Constants.CAPI_LOGGER_NAME;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;

import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.logging.LoggerLevel;
import it.actalis.ellips.util.TmpFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.slf4j.Logger;

/**
 * Class to wrap OfficeTool.exe<br>
 * Its actions are: detect (detects Office is installed on system), verify (check if Office is usable) and convert (make conversion from Office document to PDF)
 */
public class OfficeToolWrapper {
	private static final Logger logger = EllipsLoggerFactory.getLogger(CAPI_LOGGER_NAME);

	public enum MSApps {
		WORD, EXCEL, POWERPOINT
	}

	public enum Methods {
		DETECT, VERIFY, CONVERT
	}

	/**
	 * Ordinals are the persisted form: UNKNOWN 0, NOT_INSTALLED 1, INSTALLED 2,
	 * INSTALLED_AND_SUPPORTED 3. Reordering the constants changes what saveStatus writes and how
	 * loadStatus reads it.
	 */
	public enum AppStatus {
		UNKNOWN, NOT_INSTALLED, INSTALLED, INSTALLED_AND_SUPPORTED;
	}

	private static AppStatus wordStatus = AppStatus.UNKNOWN;
	private static AppStatus excelStatus = AppStatus.UNKNOWN;
	private static AppStatus powerPointStatus = AppStatus.UNKNOWN;

	/**
	 * Rewrites statusFile in place. Each line containing wordStatus, excelStatus or
	 * powerPointStatus becomes "key = ordinal", and all other lines are kept, each ending with the
	 * platform separator. Keys missing from the file are not added; a read or write failure is
	 * logged and returns false.
	 */
	public static boolean saveStatus(File statusFile) {
		try {
			StringBuilder updatedStatus = new StringBuilder();
			try (BufferedReader br = new BufferedReader(new FileReader(statusFile));) {
				String line;
				while ((line = br.readLine()) != null) {
					String newLine;
					if (line.contains("wordStatus")) {
						newLine = "wordStatus = " + wordStatus.ordinal();
					} else if (line.contains("excelStatus")) {
						newLine = "excelStatus = " + excelStatus.ordinal();
					} else if (line.contains("powerPointStatus")) {
						newLine = "powerPointStatus = " + powerPointStatus.ordinal();
					} else {
						newLine = line;
					}
					updatedStatus.append(newLine).append(System.getProperty("line.separator"));
				}
			}
			try (FileWriter fw = new FileWriter(statusFile)) {
				fw.write(updatedStatus.toString());
				fw.flush();
			}
			return true;
		} catch (IOException ex) {
			logger.error("error writing status: " + ex.getMessage());
		}
		return false;
	}

	/**
	 * Each property must hold an integer string, since Integer.parseInt throws
	 * NumberFormatException otherwise. Only 2 and 3 map to INSTALLED and INSTALLED_AND_SUPPORTED;
	 * any other value, including 0 for a saved UNKNOWN, becomes NOT_INSTALLED.
	 */
	public static void loadStatus(ClientProperties properties) {
		int wordStatusValue = Integer.parseInt(properties.get(UserProperties.WORD_STATUS, ""));
		switch (wordStatusValue) {
		case 2:
			wordStatus = AppStatus.INSTALLED;
			break;
		case 3:
			wordStatus = AppStatus.INSTALLED_AND_SUPPORTED;
			break;
		default:
			wordStatus = AppStatus.NOT_INSTALLED;
		}
		int excelStatusValue = Integer.parseInt(properties.get(UserProperties.EXCEL_STATUS, ""));
		switch (excelStatusValue) {
		case 2:
			excelStatus = AppStatus.INSTALLED;
			break;
		case 3:
			excelStatus = AppStatus.INSTALLED_AND_SUPPORTED;
			break;
		default:
			excelStatus = AppStatus.NOT_INSTALLED;
		}
		int ppStatusValue = Integer.parseInt(properties.get(UserProperties.POWERPOINT_STATUS, ""));
		switch (ppStatusValue) {
		case 2:
			powerPointStatus = AppStatus.INSTALLED;
			break;
		case 3:
			powerPointStatus = AppStatus.INSTALLED_AND_SUPPORTED;
			break;
		default:
			powerPointStatus = AppStatus.NOT_INSTALLED;
		}
	}

	/**
	 * Reads the same keys from the officeTool section, each defaulting to 1 (NOT_INSTALLED), with
	 * the same mapping as the properties overload. An unreadable file returns false and leaves all
	 * three fields unchanged.
	 */
	public static boolean loadStatus(File statusFile) {
		try {
			Preferences prefs = new IniPreferences(new Ini(statusFile)).node("officeTool");
			int wordStatusValue = prefs.getInt("wordStatus", 1);
			int excelStatusValue = prefs.getInt("excelStatus", 1);
			int ppStatusValue = prefs.getInt("powerPointStatus", 1);

			switch (wordStatusValue) {
			case 2:
				wordStatus = AppStatus.INSTALLED;
				break;
			case 3:
				wordStatus = AppStatus.INSTALLED_AND_SUPPORTED;
				break;
			default:
				wordStatus = AppStatus.NOT_INSTALLED;
			}
			switch (excelStatusValue) {
			case 2:
				excelStatus = AppStatus.INSTALLED;
				break;
			case 3:
				excelStatus = AppStatus.INSTALLED_AND_SUPPORTED;
				break;
			default:
				excelStatus = AppStatus.NOT_INSTALLED;
			}
			switch (ppStatusValue) {
			case 2:
				powerPointStatus = AppStatus.INSTALLED;
				break;
			case 3:
				powerPointStatus = AppStatus.INSTALLED_AND_SUPPORTED;
				break;
			default:
				powerPointStatus = AppStatus.NOT_INSTALLED;
			}
			return true;
		} catch (IOException ex) {
			logger.error("error reading status: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Synchronized so that two callers never run detection at once. When the status is unknown, it
	 * detects all three apps but verifies only WORD. WORD's verified result is then copied to
	 * EXCEL and POWERPOINT if they were detected as INSTALLED. E.g. if WORD and EXCEL are
	 * INSTALLED and POWERPOINT NOT_INSTALLED, verify exit 0 makes the first two
	 * INSTALLED_AND_SUPPORTED. An UNKNOWN result makes the next call detect again.
	 */
	public synchronized static AppStatus isAppReady() {
		if (wordStatus != AppStatus.UNKNOWN) {
			return wordStatus;
		}
		logger.debug("checking if MS Word is available on system...");
		wordStatus = detect(MSApps.WORD);
		excelStatus = detect(MSApps.EXCEL);
		powerPointStatus = detect(MSApps.POWERPOINT);
		if (wordStatus != AppStatus.INSTALLED) {
			logger.debug("MS Word status is " + wordStatus.name());
			return wordStatus;
		}
		wordStatus = verify(MSApps.WORD, wordStatus);
		if (excelStatus == AppStatus.INSTALLED) {
			excelStatus = wordStatus;
		}
		if (powerPointStatus == AppStatus.INSTALLED) {
			powerPointStatus = wordStatus;
		}
		logger.debug("MS Word status is " + wordStatus.name());
		return wordStatus;
	}

	/**
	 * A missing tool returns UNKNOWN without starting a process.
	 */
	public static AppStatus detect(MSApps app) {
		// path of OfficeTool.exe, can be overridden by the tools.otpath property
		String otPath = System.getProperty("tools.otpath",
				System.getProperty("user.dir") + File.separator + "OfficeTool.exe");

		File ot = new File(otPath);
		if (!ot.exists()) {
			logger.error("OfficeTool not found on " + otPath);
			return AppStatus.UNKNOWN;
		}

		logger.debug("start OfficeTool " + otPath + " to detect " + app.name());
		ProcessBuilder processBuilder = new ProcessBuilder(otPath, "detect", app.name().toLowerCase());
		int exitValue = -1;
		Process process = null;
		try {
			process = processBuilder.start();
			logProcessOutput(process.getInputStream(), process.getErrorStream());
			exitValue = process.waitFor();
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		logger.debug("OfficeTool exit code: " + exitValue);
		// 0 gives INSTALLED and 3 gives NOT_INSTALLED; 1, 2, any other code, or -1 (start failed
		// or wait interrupted) gives UNKNOWN.
		if (exitValue == 0) {
			return AppStatus.INSTALLED;
		} else if (exitValue == 1 || exitValue == 2) {
			return AppStatus.UNKNOWN;
		} else if (exitValue == 3) {
			return AppStatus.NOT_INSTALLED;
		}
		return AppStatus.UNKNOWN;
	}

	/**
	 * Only exit code 0 raises the status to INSTALLED_AND_SUPPORTED, and any other code keeps
	 * currentStatus. A missing tool returns UNKNOWN regardless.
	 */
	public static AppStatus verify(MSApps app, AppStatus currentStatus) {
		// path of OfficeTool.exe, can be overridden by the tools.otpath property
		String otPath = System.getProperty("tools.otpath",
				System.getProperty("user.dir") + File.separator + "OfficeTool.exe");

		File ot = new File(otPath);
		if (!ot.exists()) {
			logger.error("OfficeTool not found on " + otPath);
			return AppStatus.UNKNOWN;
		}

		logger.debug("start OfficeTool " + otPath + " to verify " + app.name());
		ProcessBuilder processBuilder = new ProcessBuilder(otPath, "verify", app.name().toLowerCase());
		int exitValue = -1;
		Process process = null;
		try {
			process = processBuilder.start();
			logProcessOutput(process.getInputStream(), process.getErrorStream());
			exitValue = process.waitFor();
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		} finally {
			if (process != null) {
				process.destroy();
			}
		}

		logger.debug("OfficeTool exit code: " + exitValue);
		if (exitValue == 0) {
			return AppStatus.INSTALLED_AND_SUPPORTED;
		} else {
			return currentStatus;
		}
	}

	/**
	 * Creates the temporary .pdf before the tool runs; returns null when conversion reports
	 * failure.
	 */
	public static File convert(File srcFile) throws IOException {
		File dstFile = null;
		dstFile = TmpFileUtils.createTempFile("TMP", ".pdf");
		if (convert(srcFile, dstFile)) {
			return dstFile;
		} else {
			return null;
		}
	}

	public static boolean convert(File srcFile, File dstFile) {
		// path of OfficeTool.exe, can be overridden by the tools.otpath property
		String otPath = System.getProperty("tools.otpath",
				System.getProperty("user.dir") + File.separator + "OfficeTool.exe");

		File ot = new File(otPath);
		if (!ot.exists()) {
			logger.error("OfficeTool not found on " + otPath);
			return false;
		}

		logger.debug("start office tool " + otPath + " to convert " + srcFile.getName());
		ProcessBuilder processBuilder = new ProcessBuilder(otPath, "convert", srcFile.getAbsolutePath(),
				dstFile.getAbsolutePath());
		int exitValue = -1;
		Process process = null;
		try {
			process = processBuilder.start();
			logProcessOutput(process.getInputStream(), process.getErrorStream());
			exitValue = process.waitFor();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		logger.debug("OfficeTool exit code: " + exitValue);
		// Success means exit code 0 only; a missing tool, a start failure or an interrupted wait
		// all give false.
		if (exitValue == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always false off Windows. On Windows the first call may start the tool through isAppReady.
	 * The upper-cased name is then matched against .DOC, .DOCX, .XLS and .XLSX, e.g. "report.docx"
	 * becomes "REPORT.DOCX" and matches. The list stays empty unless WORD is
	 * INSTALLED_AND_SUPPORTED.
	 */
	public static boolean isConvertibleToPDF(String fileName) {
		if (Platform.isWindows() == false) {
			return false;
		}
		fileName = fileName.toUpperCase(); // for comparing extension
		boolean isConvertible = false;
		List<String> supportedTypes = new ArrayList<String>();
		if (isAppReady() == AppStatus.INSTALLED_AND_SUPPORTED) {
			supportedTypes.add(".DOC");
			supportedTypes.add(".DOCX");
			supportedTypes.add(".XLS");
			supportedTypes.add(".XLSX");
		}
		for (String type : supportedTypes) {
			if (fileName.endsWith(type)) {
				isConvertible = true;
				break;
			}
		}
		return isConvertible;
	}

	/**
	 * These getters never trigger detection, so they return UNKNOWN until isAppReady or a
	 * loadStatus has set the fields.
	 */
	public static AppStatus getWord_status() {
		return wordStatus;
	}

	public static AppStatus getExcel_status() {
		return excelStatus;
	}

	public static AppStatus getPpt_status() {
		return powerPointStatus;
	}

	/**
	 * Starts one logger per stream, stderr at ERROR and stdout at INFO, before the caller blocks
	 * in waitFor.
	 */
	private static void logProcessOutput(InputStream is, InputStream es) {
		(new ProcessStreamLogger(es, LoggerLevel.ERROR)).start();
		(new ProcessStreamLogger(is, LoggerLevel.INFO)).start();
	}
}
