/*
 * Holds the close logic shared by overlay panels, plus a lock flag and a lock object that
 * subclasses can use around their buttons.
 */
package zalmeno.crypto.gui.utils;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;

/**
 * A panel shown over the page that can be closed: close() runs the panel's own closeInternal and
 * then the onClose set by its opener. closeOnEsc is one fixed listener, so it can be removed by
 * identity after being attached with onKeyPress.
 */
public abstract class ClosablePanel {

	protected Runnable onClose;
	protected boolean isButtonLocked = false;
	protected final Object BUTTON_LOCK = new Object();
	protected final Listener<Event> closeOnEsc = event -> {
		// Only a non-null event whose key code is the text "27" closes the panel, because codes
		// are compared as strings.
		if (event != null && "27".equals(event.getKeyCode())) {
			close();
		}
	};

	/**
	 * Only one callback is kept. A later call replaces it, and with null, close() runs
	 * closeInternal alone.
	 */
	public void onClose(Runnable onClose) {
		this.onClose = onClose;
	}

	public void close() {
		closeInternal();
		if (onClose != null) {
			onClose.run();
		}
	}

	protected abstract void closeInternal();
}
