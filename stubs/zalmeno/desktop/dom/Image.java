/* Stand-in for the desktop framework's Image: an img element of the in-memory page (setSource sets src). */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class Image extends DOMElement {

	public Image(String id, DOMElement parent, View view) {
		super("img", id, parent, view);
	}
}
