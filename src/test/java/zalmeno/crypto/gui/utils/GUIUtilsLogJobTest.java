/*
 * Checks the two ways GUIUtils saves the application log. saveCryptLog writes a CMS enveloped
 * file; decrypted with the private key bundled in the test resources, it yields a zip whose single
 * entry is the log file containing a freshly logged marker. saveClearLog writes the same zip
 * unencrypted, as ErrorLogs inside a chosen folder. FileDialog answers come from a supplier the
 * test installs, reset after each test.
 */
package zalmeno.crypto.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.View;

class GUIUtilsLogJobTest {

	@TempDir
	Path dir;

	@AfterEach
	void noAnswers() {
		// Passing null removes the canned answer, so other tests using FileDialog do not receive
		// this test's path.
		FileDialog.setAnswerSupplier(null);
	}

	/** The log file name and text of the only zip entry. */
	private static String[] unzip(InputStream zipped) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(zipped)) {
			// Only the first entry is read. A zip with no entries gives null here and a
			// NullPointerException on the next line.
			ZipEntry entry = zip.getNextEntry();
			return new String[] { entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}

	@Test
	void cryptLogDecryptsWithTheBundledCertificateKeyAndClearLogIsThePlainZip() throws Exception {
		EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		// The nanoTime suffix makes the marker unique to this run, so text from an older log
		// cannot satisfy the contains checks.
		String marker = "log-marker-" + System.nanoTime();
		logger.error(marker);
		View view = new View();

		Path crypt = dir.resolve("errors.zip.p7e");
		// For the encrypted save, the dialog answer is the full target file path.
		FileDialog.setAnswerSupplier(crypt::toString);
		GUIUtils.saveCryptLog(logger, view);
		CMSEnvelopedData envelope = new CMSEnvelopedData(Files.readAllBytes(crypt));
		// Confirms the content is encrypted with AES-256 in CBC mode.
		assertEquals(CMSAlgorithm.AES256_CBC.getId(), envelope.getEncryptionAlgOID());
		// Removes the BEGIN/END armour lines and all whitespace, leaving only the base64 of the
		// PKCS#8 key decoded below.
		String pem = new String(getClass().getResourceAsStream("/zalmeno/crypto/gui/utils/cert/p12log.key").readAllBytes(),
				StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		// Only the first recipient is tried, so the bundled key must belong to the first (or only)
		// recipient.
		RecipientInformation recipient = envelope.getRecipientInfos().getRecipients().iterator().next();
		String[] decrypted = unzip(new ByteArrayInputStream(recipient.getContent(new JceKeyTransEnvelopedRecipient(key))));
		assertEquals(logger.getLogFile().getName(), decrypted[0]);
		assertTrue(decrypted[1].contains(marker));

		// The clear save is given a folder rather than a file, so the folder must exist; the zip
		// is written inside it as ErrorLogs.
		dir.resolve("clear").toFile().mkdir();
		FileDialog.setAnswerSupplier(() -> dir.resolve("clear").toString());
		GUIUtils.saveClearLog(logger, view);
		String[] clear = unzip(Files.newInputStream(dir.resolve("clear").resolve("ErrorLogs")));
		// Both saves must package the same log file under the same entry name.
		assertEquals(decrypted[0], clear[0]);
		assertTrue(clear[1].contains(marker));
	}
}
