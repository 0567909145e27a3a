/* Stand-in for the desktop framework's tray balloon tool tip: it only logs. */
package zalmeno.desktop.swt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalmeno.desktop.View;

public class ToolTip {

	private static final Logger LOG = LoggerFactory.getLogger(ToolTip.class);

	public ToolTip(View view, int style) {
		LOG.info("tool tip created (style {})", style);
	}

	public void setAutoHide(boolean autoHide) {
		LOG.info("tool tip auto hide {}", autoHide);
	}
}
