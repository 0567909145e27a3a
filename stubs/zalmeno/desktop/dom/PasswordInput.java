/* Stand-in for the desktop framework's PasswordInput: an input type=password of the in-memory page; getText/setText read and write its value. */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class PasswordInput extends DOMElement {

	public PasswordInput(String id, DOMElement parent, View view) {
		super("input", id, parent, view);
		setAttribute("type", "password");
	}
}
