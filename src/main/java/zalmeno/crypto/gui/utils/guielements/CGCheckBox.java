/*
 * Builds nested elements: an outer div id_container, an inner div id_inner, the input with the
 * given id and a label id_label. addClass, addCbInnerDivClass and addCbLabelClass each style a
 * different one of these layers. check and uncheck call the input only when the state actually
 * differs.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Checkbox;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Label;

/**
 * A checkbox with its label. The change handlers run on a user click, or on check(true) /
 * uncheck(true) when the state changes.
 */
public class CGCheckBox {

	private final DivContainer container;
	private final DivContainer innerDiv;
	private final Checkbox input;
	private final Label label;

	public CGCheckBox(String id, DOMElement parent, View view, String labelText) {
		this.container = new DivContainer(id + "_container", parent, view);
		this.container.addClass("cg-checkbox");
		this.innerDiv = new DivContainer(id + "_inner", this.container, view);
		this.innerDiv.addClass("cg-checkbox-inner");
		this.input = new Checkbox(id, this.innerDiv, view);
		this.input.addClass("cg-checkbox-input");
		this.label = new Label(id + "_label", this.innerDiv, view);
		// Setting "for" to the input's id makes a click on the label toggle the checkbox.
		this.label.setAttribute("for", id);
		this.label.addClass("cg-checkbox-label");
		// The label text goes in as HTML, so markup in it is rendered rather than shown as text.
		this.label.setInnerHTML(labelText);
	}

	public void addClass(String cls) {
		this.container.addClass(cls);
	}

	public void addCbLabelClass(String cls) {
		this.label.addClass(cls);
	}

	public void addCbInnerDivClass(String cls) {
		this.innerDiv.addClass(cls);
	}

	/**
	 * This adapter drops the event so that a plain Runnable can serve as the change handler.
	 */
	public void onChange(Runnable onChange) {
		this.input.onChange(event -> onChange.run());
	}

	public void onChange(Listener<Event> onChange) {
		this.input.onChange(onChange);
	}

	public boolean isChecked() {
		return this.input.isChecked();
	}

	/**
	 * Because of this guard, a box that is already checked never reaches input.check, so no change
	 * event fires even with fireChange.
	 */
	public void check(boolean fireChange) {
		if (!this.input.isChecked()) {
			this.input.check(fireChange);
		}
	}

	public void uncheck(boolean fireChange) {
		if (this.input.isChecked()) {
			this.input.uncheck(fireChange);
		}
	}

	/**
	 * Only the input is disabled; the label and the containers are left as they are.
	 */
	public void setDisable(boolean disable) {
		this.input.setDisable(disable);
	}

	/**
	 * Hiding the outer container hides the input and its label together.
	 */
	public void setVisible(boolean visible) {
		this.container.setVisible(visible);
	}
}
