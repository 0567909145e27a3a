/*
 * Hands DOMElement a script expression that finds the element by its id, then creates a div with
 * that same id under parent. Both objects therefore refer to the same box. The content is filled
 * once from the supplier.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.JsUtils;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

import java.util.function.Supplier;

/**
 * A tooltip box under parent, shown and hidden by the page functions showCGTooltip/hideCGTooltip.
 * The object addresses the box by its id.
 */
public class CGTooltip extends DOMElement {

	public CGTooltip(String id, DOMElement parent, View view, Supplier<String> text) {
		// The id is escaped so that quotes or backslashes in it cannot break the lookup
		// expression.
		super("document.getElementById(\"" + JsUtils.escapeJs(id) + "\")", view, id);
		DivContainer box = new DivContainer(id, parent, view);
		box.addClass("cg-tooltip");
		// The supplier is called only here, so later changes to its text never reach the box.
		box.setInnerHTML(text.get());
	}
}
