/* Stand-in for the desktop framework's SpanContainer: a span element of the in-memory page. */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class SpanContainer extends DOMElement {

	public SpanContainer(String id, DOMElement parent, View view) {
		super("span", id, parent, view);
	}

	public SpanContainer(String id, String parentId, View view) {
		super("span", id, parentById(view, parentId), view);
	}
}
