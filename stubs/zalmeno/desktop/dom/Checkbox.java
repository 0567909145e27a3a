/* Stand-in for the desktop framework's Checkbox: an input type=checkbox of the in-memory page. */
package zalmeno.desktop.dom;

import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;

public class Checkbox extends DOMElement {

	public Checkbox(String id, DOMElement parent, View view) {
		super("input", id, parent, view);
		setAttribute("type", "checkbox");
	}

	public void onChange(Listener<Event> listener) {
		addJavaEventListener(DOMEvent.CHANGE, listener, false);
	}

	/** Checks it; with fireChange the change event is dispatched (as a user click would), else it is silent. */
	public void check(boolean fireChange) {
		setChecked(true);
		if (fireChange) {
			fireEvent(DOMEvent.CHANGE);
		}
	}

	public void uncheck(boolean fireChange) {
		setChecked(false);
		if (fireChange) {
			fireEvent(DOMEvent.CHANGE);
		}
	}
}
