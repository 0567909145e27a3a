/*
 * Saves a certificate to disk through the desktop save dialog. The logger and the message bundle
 * that gives the dialog title are static, so every call shares them.
 */
package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.View;

import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CertificateUtils {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	/**
	 * Asks for a file through the save dialog, proposing the certificate's name, and writes the
	 * certificate there DER-encoded. Cancelling the dialog writes nothing; a write error is logged.
	 */
	public static void exportCertificate(Certificate cert, View view) {
		FileDialog fileDialog = new FileDialog(view, i18n.get("ldap_cert_export"), new String[]{".cer"});
		// The proposed name is the certificate name passed through GUIUtils.cleanId plus ".cer",
		// the same extension as the dialog's only filter.
		fileDialog.setInitialFileName(GUIUtils.cleanId(cert.getName()) + ".cer");
		File file = fileDialog.showSaveDialog();
		if (file == null) {
			return;
		}
		try {
			// Files.write creates the file or truncates an existing one, so picking an existing
			// file replaces its content.
			Files.write(file.toPath(), cert.getEncoded());
			logger.info("Certificate exported to " + file.getAbsolutePath());
		} catch (IOException e) {
			// The caller gets no exception and no result, so to it a failed export looks the same
			// as a successful one.
			logger.error(e.getMessage(), e);
		}
	}
}
