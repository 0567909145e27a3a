/* Stand-in for the desktop framework's TimedMessage: a toast element that show() makes visible and a timer hides after the duration. */
package zalmeno.desktop.dom;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import zalmeno.desktop.View;

public class TimedMessage extends DOMElement {

	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "timed-message");
		t.setDaemon(true);
		return t;
	});

	private volatile int duration = 3000;
	private ScheduledFuture<?> pendingHide;

	public TimedMessage(String id, DOMElement parent, View view, Supplier<String> text) {
		super("div", id, parent, view);
		initContent(text);
		setVisible(false);
	}

	public void setDuration(int ms) {
		this.duration = ms;
	}

	public void setPosition(int x, int y) {
		setStyle("left", x + "px");
		setStyle("top", y + "px");
	}

	/** Shows the message and hides it again after the duration; a new show restarts the time. */
	public synchronized void show() {
		setVisible(true);
		if (pendingHide != null) {
			pendingHide.cancel(false);
		}
		pendingHide = TIMER.schedule(() -> setVisible(false), duration, TimeUnit.MILLISECONDS);
	}
}
