/* Stand-in for the desktop framework's TextInput: an input type=text of the in-memory page; getText/setText read and write its value. */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class TextInput extends DOMElement {

	public TextInput(String id, DOMElement parent, View view) {
		super("input", id, parent, view);
		setAttribute("type", "text");
	}
}
