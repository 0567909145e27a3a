/* Stand-in for the desktop framework's DOM event names: the events an in-memory element can dispatch. */
package zalmeno.desktop;

public enum DOMEvent {
	CLICK(true), CHANGE(true), KEYPRESS(true), KEYUP(true), MOUSEENTER(false), MOUSELEAVE(false), CLOSE(false);

	private final boolean bubbles;

	DOMEvent(boolean bubbles) {
		this.bubbles = bubbles;
	}

	/** True when the event also reaches the ancestors of its target, as in a browser. */
	public boolean bubbles() {
		return bubbles;
	}
}
