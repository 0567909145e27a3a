/* Stand-in for the desktop framework's Paragraph: a p element of the in-memory page, its content taken from a supplier. */
package zalmeno.desktop.dom;

import java.util.function.Supplier;

import zalmeno.desktop.View;

public class Paragraph extends DOMElement {

	public Paragraph(String id, DOMElement parent, View view, Supplier<String> text) {
		super("p", id, parent, view);
		initContent(text);
	}
}
