/* Stand-in for the crypto library's logger: an slf4j logger that also keeps its own log file. */
package it.actalis.ellips.capi.logging;

import java.io.File;

public interface EllipsLogger extends org.slf4j.Logger {

    /** The file this logger appends to. */
    File getLogFile();
}
