/* Stand-in for the crypto library's log helpers: zips a logger's log file. */
package it.actalis.ellips.capi.logging.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import it.actalis.ellips.capi.logging.EllipsLogger;

public class EllipsLoggerUtils {

    public static void zipLogger(EllipsLogger logger, OutputStream out) throws IOException {
        File logFile = logger.getLogFile();
        ZipOutputStream zip = new ZipOutputStream(out);
        if (logFile.isFile()) {
            zip.putNextEntry(new ZipEntry(logFile.getName()));
            Files.copy(logFile.toPath(), zip);
            zip.closeEntry();
        }
        zip.finish();
    }
}
