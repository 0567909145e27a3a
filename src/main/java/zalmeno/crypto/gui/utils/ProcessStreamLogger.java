/*
 * Each instance is a thread bound to one stream and one log level, and the caller must start it.
 * run decodes the stream with the platform default charset and passes every line to log.
 */
package zalmeno.crypto.gui.utils;

import static it.actalis.vol.utils.Constants.CAPI_LOGGER_NAME;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.logging.LoggerLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Drains the output of a child process line by line into the log at the given level, so the child
 * never blocks on a full pipe. Ends when the stream ends.
 */
public class ProcessStreamLogger extends Thread {
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(CAPI_LOGGER_NAME);

	private final InputStream stream;
	private final LoggerLevel level;

	public ProcessStreamLogger(InputStream stream, LoggerLevel level) {
		this.stream = stream;
		this.level = level;
		// The thread is a daemon, so a reader still blocked on an open stream does not keep the
		// JVM running at exit.
		setDaemon(true);
		// The thread name carries the level, for example "ProcessStreamLogger-WARN", which tells
		// readers of different levels apart in thread dumps.
		setName("ProcessStreamLogger-" + level.name());
	}

	@Override
	public void run() {
		// try-with-resources closes the reader, and with it the stream, when the loop ends or
		// fails.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				log(line);
			}
		} catch (IOException ex) {
			// the process ended and its pipe was closed
			logger.debug("process stream closed: " + ex.getMessage());
		}
	}

	private void log(String line) {
		switch (level) {
		case TRACE:
			logger.trace(line);
			break;
		case DEBUG:
			logger.debug(line);
			break;
		case INFO:
			logger.info(line);
			break;
		case WARN:
			logger.warn(line);
			break;
		// ERROR, and any other level not listed above, is logged at error.
		default:
			logger.error(line);
		}
	}
}
