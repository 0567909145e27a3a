/* Stand-in for the desktop framework's system tray: it only logs. */
package zalmeno.desktop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tray {

	private static final Logger LOG = LoggerFactory.getLogger(Tray.class);

	public Tray(int style) {
		LOG.info("system tray opened (style {})", style);
	}
}
