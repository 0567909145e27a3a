/*
 * Wraps a Checkbox element turned into a radio input by its type attribute and grouped by its name
 * attribute. A single input listener, registered in the constructor, filters events down to the
 * checked state before running the stored onChange.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.Checkbox;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Label;

/**
 * A radio button with its label. Buttons of one group name exclude each other. onChange runs when
 * the button becomes selected: on a user click, or on check(true).
 */
public class CGRadioButton {

	private final DivContainer container;
	private final Checkbox input;
	private final Label label;
	private Runnable onChange;

	public CGRadioButton(String id, DOMElement parent, View view, String labelText, String groupName) {
		this.container = new DivContainer(id + "_container", parent, view);
		this.container.addClass("cg-radio");
		this.input = new Checkbox(id, this.container, view);
		// The type and name attributes are what make the browser treat buttons with the same
		// groupName as one exclusive group.
		this.input.setAttribute("type", "radio");
		this.input.setAttribute("name", groupName);
		this.input.addClass("cg-radio-input");
		this.label = new Label(id + "_label", this.container, view);
		this.label.setAttribute("for", id);
		this.label.addClass("cg-radio-label");
		this.label.setInnerHTML(labelText);
		// This listener reads the onChange field at each event, so the handler can be set or
		// replaced after construction. Events where the input is left unchecked run nothing.
		this.input.onChange(event -> {
			if (this.input.isChecked() && this.onChange != null) {
				this.onChange.run();
			}
		});
	}

	public void addClass(String cls) {
		this.container.addClass(cls);
	}

	/**
	 * A later call replaces the handler, and null turns it off.
	 */
	public void onChange(Runnable onChange) {
		this.onChange = onChange;
	}

	/**
	 * Selects the button (the others of its group are deselected). With fireChange the onChange
	 * handler runs, as for a user click; nothing happens when it is already selected.
	 */
	public void check(boolean fireChange) {
		if (!this.input.isChecked()) {
			this.input.check(fireChange);
		}
	}
}
