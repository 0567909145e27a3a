/* Stand-in for the desktop framework's DivContainer: a div element of the in-memory page. */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class DivContainer extends DOMElement {

	public DivContainer(String id, DOMElement parent, View view) {
		super("div", id, parent, view);
	}

	public DivContainer(String id, String parentId, View view) {
		super("div", id, parentById(view, parentId), view);
	}
}
