/* Stand-in for the desktop framework's Label: a label element of the in-memory page; a click in it clicks its "for" element. */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class Label extends DOMElement {

	public Label(String id, DOMElement parent, View view) {
		super("label", id, parent, view);
	}
}
