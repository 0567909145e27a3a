/*
 * Holds converted files in one static map that only the synchronized methods touch. convert looks
 * up the source's absolute path and reuses an entry only while its file still exists; otherwise it
 * converts again, checks the result and stores it. needConversion never touches the cache.
 */
package zalmeno.crypto.gui.utils;

import static it.actalis.vol.utils.Constants.CAPI_LOGGER_NAME;

import zalmeno.crypto.gui.model.FileToSign;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts Office documents to PDF before a PAdES signature through OfficeToolWrapper. A converted
 * file is kept by the source's absolute path, so the password rounds of one signing run convert
 * each document once; clearCache deletes the converted files at the end of the run.
 */
public class OfficeDocumentConverter {
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(CAPI_LOGGER_NAME);

	/**
	 * Only conversions that passed the non-empty check are stored, so every value here is a file
	 * that was valid when it was stored.
	 */
	private static final Map<String, File> convertedFiles = new HashMap<>();

	/**
	 * PDFs are never converted; any other file only when the Office tool can turn it into a PDF.
	 */
	public static boolean needConversion(FileToSign fileToSign) {
		if (fileToSign.hasExtension(".pdf")) {
			return false;
		}
		return OfficeToolWrapper.isConvertibleToPDF(fileToSign.getName());
	}

	public static synchronized File convert(FileToSign fileToSign) throws IOException {
		String key = fileToSign.getAbsolutePath();
		File converted = convertedFiles.get(key);
		// If a cached file was deleted from disk, the document is converted again and its entry is
		// overwritten.
		if (converted != null && converted.exists()) {
			return converted;
		}
		logger.debug("converting to PDF: " + fileToSign.getName());
		converted = OfficeToolWrapper.convert(fileToSign);
		// A null result, a path that is not a regular file and a zero-length file all count as
		// failures. Nothing is cached in these cases, so a later call tries the conversion again.
		if (converted == null || !converted.isFile() || converted.length() == 0) {
			throw new IOException("Cannot convert " + fileToSign.getName() + " to PDF");
		}
		convertedFiles.put(key, converted);
		return converted;
	}

	public static synchronized void clearCache() {
		for (File file : convertedFiles.values()) {
			try {
				Files.deleteIfExists(file.toPath());
			} catch (IOException ex) {
				// A file that cannot be deleted is only logged. The map is emptied anyway, so that
				// file is no longer tracked.
				logger.error("cannot delete converted file " + file + ": " + ex.getMessage());
			}
		}
		convertedFiles.clear();
	}
}
