/* Stand-in for the crypto library's temporary-file helper: files in the JVM's temporary folder, deleted on exit. */
package it.actalis.ellips.util;

import java.io.File;
import java.io.IOException;

public class TmpFileUtils {

    public static File createTempFile(String prefix, String suffix) throws IOException {
        File file = File.createTempFile(prefix, suffix);
        file.deleteOnExit();
        return file;
    }
}
