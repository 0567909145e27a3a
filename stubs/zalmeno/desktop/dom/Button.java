/* Stand-in for the desktop framework's Button: a button element of the in-memory page, its content taken from a supplier. */
package zalmeno.desktop.dom;

import java.util.function.Supplier;

import zalmeno.desktop.View;

public class Button extends DOMElement {

	public Button(String id, DOMElement parent, View view) {
		super("button", id, parent, view);
	}

	public Button(String id, DOMElement parent, View view, Supplier<String> innerHtml) {
		super("button", id, parent, view);
		initContent(innerHtml);
	}
}
