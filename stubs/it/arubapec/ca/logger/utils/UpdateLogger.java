/* Stand-in for the updater's logger holder: the one "update" logger, written to slf4j and to the update.log file. */
package it.arubapec.ca.logger.utils;

import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import org.slf4j.Logger;

public class UpdateLogger {

    private UpdateLogger() {
    }

    /** @return the updater's logger */
    public static Logger get() {
        return EllipsLoggerFactory.getLogger("update");
    }
}
