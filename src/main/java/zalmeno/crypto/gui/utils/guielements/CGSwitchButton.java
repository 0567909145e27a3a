package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.Event;
import zalmeno.desktop.JsUtils;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Checkbox;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Label;
import zalmeno.desktop.dom.SpanContainer;

/**
 * A checkbox plus a styled label. The on/off texts are spans in the label, shown after the
 * checked state.
 */
public class CGSwitchButton extends DOMElement {

	private final Checkbox checkbox;
	private Runnable onChangeListener;
	private final SpanContainer offSpan;
	private final SpanContainer onSpan;

	public CGSwitchButton(String id, DOMElement parentDom, View view, String onText, String offText) {
		this(id, parentDom.getId(), view, onText, offText);
	}

	public CGSwitchButton(String id, String parentId, View view, String onText, String offText) {
		// Resolves by id, and the container div created next gets that same id, so this element
		// addresses the div.
		super("document.getElementById(\"" + JsUtils.escapeJs(id) + "\")", view, id);
		DivContainer containerDiv = new DivContainer(id, parentId, view);
		containerDiv.addClass("onoffswitch");

		this.checkbox = new Checkbox(id + "_checkbox", containerDiv, view);
		this.checkbox.addClass("onoffswitch-checkbox");

		Label label = new Label(id + "_label", containerDiv, view);
		// Ties the label to the checkbox so clicks on the styled label toggle it.
		label.setAttribute("for", id + "_checkbox");
		label.addClass("onoffswitch-label");

		// Spans follow the checked state on every change event.
		this.checkbox.onChange((Event event) -> {
			this.toggleSpans();
			if (this.onChangeListener != null) {
				this.onChangeListener.run();
			}
		});

		this.onSpan = new SpanContainer(id + "_onSpan", label, view);
		this.onSpan.setInnerHTML(onText);
		this.onSpan.addClass("onSpan");
		// Starts hidden so the off text is shown first.
		this.onSpan.setVisible(false);

		SpanContainer innerSpan = new SpanContainer(id + "_innerSpan", label, view);
		innerSpan.addClass("onoffswitch-inner");

		this.offSpan = new SpanContainer(id + "_offSpan", label, view);
		this.offSpan.setInnerHTML(offText);
		this.offSpan.addClass("offSpan");

		SpanContainer switchSpan = new SpanContainer(id + "_switchSpan", label, view);
		switchSpan.addClass("onoffswitch-switch");
	}

	/**
	 * Method used to set a listener to the switch
	 *
	 * @param onChangeListener
	 */
	public void onChange(Runnable onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	/**
	 * Check if the given button is checked or not
	 *
	 * @return
	 */
	public boolean isActive() {
		return this.checkbox.isChecked();
	}

	/**
	 * Method to turn the toggle on
	 */
	public void switchOn() {
		this.switchOn(true);
	}

	/**
	 * Method to turn the toggle on
	 */
	public void switchOn(boolean animate) {
		this.checkbox.check(animate);
		if (!animate) this.toggleSpans();
	}

	/**
	 * Method to turn the toggle off
	 */
	public void switchOff() {
		this.switchOff(true);
	}

	/**
	 * Method to turn the toggle off
	 */
	public void switchOff(boolean animate) {
		this.checkbox.uncheck(animate);
		if (!animate) this.toggleSpans();
	}

	/**
	 * Shows the on or the off text, after the checkbox
	 */
	private void toggleSpans() {
		// Decides from the checkbox state, so a switch already in that state keeps its texts.
		if (this.checkbox.isChecked()) {
			this.onSpan.setVisible(true);
			this.offSpan.setVisible(false);
		} else {
			this.onSpan.setVisible(false);
			this.offSpan.setVisible(true);
		}
	}

	@Override
	public void remove() {
		super.remove();
	}
}
