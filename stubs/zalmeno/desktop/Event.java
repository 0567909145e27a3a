/* Stand-in for the desktop framework's Event: type, target and key code of a dispatched DOM or window event. */
package zalmeno.desktop;

import zalmeno.desktop.dom.DOMElement;

public class Event {

	/** The toolkit-side part of a window event; {@code doit(false)} vetoes a window close. */
	public static class SwtEvent {
		private volatile boolean doit = true;

		public void doit(boolean doit) {
			this.doit = doit;
		}

		public boolean isDoit() {
			return doit;
		}
	}

	private final DOMEvent type;
	private final DOMElement target;
	private final String keyCode;
	private final SwtEvent swtEvent = new SwtEvent();

	public Event(DOMEvent type, DOMElement target, String keyCode) {
		this.type = type;
		this.target = target;
		this.keyCode = keyCode;
	}

	public DOMEvent getType() {
		return type;
	}

	public DOMElement getTarget() {
		return target;
	}

	/** The key code as text ("27" is Esc), or null when the event is not a key event. */
	public String getKeyCode() {
		return keyCode;
	}

	public SwtEvent getSwtEvent() {
		return swtEvent;
	}

	@Override
	public String toString() {
		return type + (target != null ? " on " + target.getId() : "") + (keyCode != null ? " key " + keyCode : "");
	}
}
