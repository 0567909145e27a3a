package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.SpanContainer;

/**
 * Every overload ends in the five-argument String constructor. The DOMElement variants pass the
 * element's id, so a styleDiv becomes the parent of the icon.
 */
public class CGRevealPasswordButton {

	private SpanContainer toggleIcon;
	/**
	 * Shared by all instances. While it is true, constructors create no icon.
	 */
	private static Boolean edgeBrowser = false;

	/**
	 * Adds an "eye" icon to the dom element, allowing the user to show or hide
	 * the clear text value
	 *
	 * @param id the ID for the button
	 * @param inputId the ID for the input that shows the text
	 * @param dom the dom element to which the icon should be appended
	 * @param view the Desktop view
	 */
	public CGRevealPasswordButton(String id, String inputId, DOMElement dom, View view) {
		this(id, inputId, dom.getId(), view, null);
	}

	/**
	 * Adds an "eye" icon to the dom element, allowing the user to show or hide
	 * the clear text value
	 *
	 * @param id the ID for the button
	 * @param inputId the ID for the input that shows the text
	 * @param dom the dom element to which the icon should be appended
	 * @param view the Desktop view
	 * @param customClass an additional class for the icon
	 */
	public CGRevealPasswordButton(String id, String inputId, DOMElement dom, View view, String customClass) {
		this(id, inputId, dom.getId(), view, customClass);
	}

	/**
	 * Adds an "eye" icon to the dom element, allowing the user to show or hide
	 * the clear text value
	 *
	 * @param id the ID for the button
	 * @param dom the dom element with the showed text
	 * @param parentId the ID of the dom element to which the icon should be appended
	 * @param view the Desktop view
	 */
	public CGRevealPasswordButton(String id, DOMElement dom, String parentId, View view) {
		this(id, dom.getId(), parentId, view, null);
	}

	/**
	 * Adds an "eye" icon to the dom element, allowing the user to show or hide
	 * the clear text value
	 *
	 * @param id the ID for the button
	 * @param dom the dom element with the showed text
	 * @param parentId the ID of the dom element to which the icon should be appended
	 * @param view the Desktop view
	 * @param customClass an additional class for the icon
	 */
	public CGRevealPasswordButton(String id, DOMElement dom, String parentId, View view, String customClass) {
		this(id, dom.getId(), parentId, view, customClass);
	}

	/**
	 * Adds an "eye" icon to the dom element, allowing the user to show or hide
	 * the clear text value
	 *
	 * @param id the ID for the button
	 * @param dom the dom element with the showed text
	 * @param styleDiv a div to give custom style
	 * @param view the Desktop view
	 */
	public CGRevealPasswordButton(String id, DOMElement dom, DOMElement styleDiv, View view) {
		this(id, dom.getId(), styleDiv.getId(), view, null);
	}

	/**
	 * Adds an "eye" icon to the dom element, allowing the user to show or hide
	 * the clear text value
	 *
	 * @param id the ID for the button
	 * @param dom the dom element with the showed text
	 * @param styleDiv a div to give custom style
	 * @param view the Desktop view
	 * @param customClass an additional class for the icon
	 */
	public CGRevealPasswordButton(String id, DOMElement dom, DOMElement styleDiv, View view, String customClass) {
		this(id, dom.getId(), styleDiv.getId(), view, customClass);
	}

	/**
	 * Adds an "eye" icon to the dom element, allowing the user to show or hide
	 * the clear text value
	 *
	 * @param id the ID for the button
	 * @param inputId the ID for the input that shows the text
	 * @param parentId the ID of the dom element to which the icon should be appended
	 * @param view the Desktop view
	 */
	public CGRevealPasswordButton(String id, String inputId, String parentId, View view) {
		this(id, inputId, parentId, view, null);
	}

	/**
	 * Adds an "eye" icon to the dom element, allowing the user to show or hide
	 * the clear text value
	 *
	 * @param id the ID for the button
	 * @param inputId the ID for the input that shows the text
	 * @param parentId the ID of the dom element to which the icon should be appended
	 * @param view the Desktop view
	 * @param customClass an additional class for the icon
	 */
	public CGRevealPasswordButton(String id, String inputId, String parentId, View view, String customClass) {

		// The browser version is queried only while the flag is null, and the result then applies
		// to every later button.
		if (edgeBrowser == null) {
			String browserVersion = view.getBrowserVersion();
			edgeBrowser = browserVersion != null && browserVersion.contains("Edge");
		}

		// In this case toggleIcon stays null, so addClass and removeClass must not be called on
		// such an instance.
		if (edgeBrowser)
			return;

		//create the icon to show/hide and append it to dom
		this.toggleIcon = new SpanContainer(id, parentId, view);
		this.toggleIcon.addClass("cg-show-icon");
		if (customClass != null && !customClass.isEmpty())
			this.toggleIcon.addClass(customClass);

		//attach listener to the icon, so that it changes the value and the icon on click
		this.toggleIcon.addJavascriptEventListener("click", new StringBuilder("function() {toggleShowHideIcon(\"")
				.append(id).append("\", \"").append(inputId).append("\");}").toString());
	}

	/**
	 * Removes the given class from the button
	 * @param className: class to remove
	 */
	public void removeClass(String className) {
		this.toggleIcon.removeClass(className);
	}

	/**
	 * Adds the given class to the button
	 * @param className: class to add
	 */
	public void addClass(String className) {
		this.toggleIcon.addClass(className);
	}
}
