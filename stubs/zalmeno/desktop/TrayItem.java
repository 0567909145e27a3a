/* Stand-in for the desktop framework's tray icon: logs its settings; the console command "tray" runs its double-click action. */
package zalmeno.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalmeno.desktop.swt.SWTView;
import zalmeno.desktop.swt.ToolTip;

public class TrayItem {

	private static final Logger LOG = LoggerFactory.getLogger(TrayItem.class);
	private static final List<TrayItem> ITEMS = new CopyOnWriteArrayList<>();
	private volatile Runnable onDoubleClick;

	public TrayItem(Tray tray, int style) {
		ITEMS.add(this);
		LOG.info("tray item added (style {})", style);
	}

	public void setImage(InputStream image) throws IOException {
		try (InputStream in = image) {
			LOG.info("tray item image: {} bytes", in.readAllBytes().length);
		}
	}

	public void setTooltipText(String text) {
		LOG.info("tray item tool tip text: {}", text);
	}

	public void onDoubleClick(Runnable action) {
		this.onDoubleClick = action;
	}

	public void setTooltip(ToolTip tip) {
		LOG.info("tray item balloon tool tip set");
	}

	/** Double-clicks the newest tray item that has an action, on the UI thread; false when there is none. */
	public static boolean doubleClickLast() {
		for (int i = ITEMS.size() - 1; i >= 0; i--) {
			Runnable action = ITEMS.get(i).onDoubleClick;
			if (action != null) {
				SWTView.runOnUIThread(action);
				return true;
			}
		}
		return false;
	}
}
