/*
 * The options map, keyed by option id, keeps insertion order, and selected points at one of its
 * entries or null. select moves the highlight class and rewrites the selected box. change wraps
 * select and runs onChange only when the selection really moves. A click on the selected box
 * toggles the hidden list, and a click on an option hides the list and then goes through change.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A drop-down list: a box showing the selected label, opened by a click, and one option element a
 * value (id = option id, content = label) inside its list. A click on an option selects it;
 * onChange runs when a click or selectFirst changes the selection, never on setSelected.
 */
public class CGComboBox<T> {

	/**
	 * This is the starting class of the selected box; replaceSelectedComboboxClass can swap it for
	 * another.
	 */
	private static final String SELECTED_CLASS = "cg-combobox-selected";

	private final View view;
	private final String itemsCssClass;
	private final DivContainer container;
	private final DivContainer selectedBox;
	private final DivContainer list;
	/**
	 * Insertion order decides which option selectFirst picks and the order in which setSelected
	 * searches.
	 */
	private final Map<String, Option<T>> options = new LinkedHashMap<>();
	/**
	 * This records the class currently on the selected box, so the next replacement removes the
	 * right one.
	 */
	private String selectedClass = SELECTED_CLASS;
	private Option<T> selected;
	private Runnable onChange;

	private static final class Option<T> {
		final T value;
		final String label;
		final DivContainer element;

		Option(T value, String label, DivContainer element) {
			this.value = value;
			this.label = label;
			this.element = element;
		}
	}

	public CGComboBox(String id, DOMElement parent, View view, String listContainerId) {
		this(id, parent, view, listContainerId, "cg-combobox-items");
	}

	public CGComboBox(String id, DOMElement parent, View view, String listContainerId, String itemsCssClass) {
		this.view = view;
		this.itemsCssClass = itemsCssClass;
		this.container = new DivContainer(id, parent, view);
		this.container.addClass("cg-combobox");
		this.selectedBox = new DivContainer(id + "_selected", this.container, view);
		this.selectedBox.addClass(SELECTED_CLASS);
		this.list = new DivContainer(id + "_list", this.container, view);
		this.list.addClass(itemsCssClass);
		// the page floats the open list over listContainerId; the list element stays inside the box
		this.list.setAttribute("data-float-over", listContainerId);
		// The list starts hidden; every click on the selected box flips its visibility.
		this.list.setVisible(false);
		this.selectedBox.onClick(event -> this.list.setVisible(!this.list.isVisible()));
	}

	public void addComboBoxClass(String cls) {
		this.container.addClass(cls);
	}

	public void replaceSelectedComboboxClass(String cls) {
		// Example: replacing with "a" and then "b" first removes cg-combobox-selected and adds
		// "a", then removes "a" and adds "b".
		this.selectedBox.removeClass(this.selectedClass);
		this.selectedBox.addClass(cls);
		this.selectedClass = cls;
	}

	/** Replaces the handler set before. */
	public void onChange(Runnable onChange) {
		this.onChange = onChange;
	}

	public void addOption(T value, String label, String optionId, String cssClass) {
		// The list entry shows the escaped label. The raw label is kept and escaped again only
		// when select writes it into the selected box.
		addOption(value, label, StringEscapeUtils.escapeHtml4(label), optionId, cssClass);
	}

	/** One line of the option a text, the first one shown as the selected label. */
	public void addOption(T value, List<String> labelLines, String optionId, String cssClass) {
		List<String> escaped = new ArrayList<>();
		for (String line : labelLines) {
			escaped.add("<div>" + StringEscapeUtils.escapeHtml4(line) + "</div>");
		}
		// Example: ["Alice", "CN=x"] becomes "<div>Alice</div><div>CN=x</div>" in the list, and
		// "Alice" is shown once selected. With no lines, both the list entry and the selected box
		// are empty.
		addOption(value, labelLines.isEmpty() ? "" : labelLines.get(0), String.join("", escaped), optionId, cssClass);
	}

	private void addOption(T value, String label, String html, String optionId, String cssClass) {
		DivContainer element = new DivContainer(optionId, this.list, this.view);
		element.addClass(this.itemsCssClass);
		// A null or empty cssClass leaves the option with only the shared items class.
		if (cssClass != null && !cssClass.isEmpty()) {
			element.addClass(cssClass);
		}
		element.setInnerHTML(html);
		Option<T> option = new Option<>(value, label, element);
		this.options.put(optionId, option);
		// The handler captures this option. The list is hidden before change runs, so onChange
		// already sees it closed.
		element.onClick(event -> {
			this.list.setVisible(false);
			change(option);
		});
	}

	/** Selects the first option whose value equals the given one; with no such option nothing changes. */
	public void setSelected(T value) {
		// Objects.equals lets a null value match an option whose value is null. The first match in
		// insertion order wins.
		for (Option<T> option : this.options.values()) {
			if (Objects.equals(option.value, value)) {
				select(option);
				return;
			}
		}
	}

	public void selectFirst() {
		if (!this.options.isEmpty()) {
			// Unlike setSelected, this goes through change, so onChange runs unless the first
			// option is already selected.
			change(this.options.values().iterator().next());
		}
	}

	private void change(Option<T> option) {
		// This is an identity check: clicking the option that is already selected neither
		// reselects it nor runs the handler.
		if (this.selected != option) {
			select(option);
			if (this.onChange != null) {
				this.onChange.run();
			}
		}
	}

	public T getSelectedValue() {
		return this.selected == null ? null : this.selected.value;
	}

	public Collection<String> getOptionIDs() {
		// The copy is a snapshot; later additions or removals do not show up in it.
		return new ArrayList<>(this.options.keySet());
	}

	public void removeAllOptions() {
		for (Option<T> option : this.options.values()) {
			option.element.remove();
		}
		this.options.clear();
		// Clearing the selection empties the selected box but runs no onChange, and
		// getSelectedValue then returns null.
		select(null);
	}

	public void setVisible(boolean visible) {
		this.container.setVisible(visible);
	}

	private void select(Option<T> option) {
		// The highlight is removed from the previous option first, so at most one option carries
		// cg-combobox-item-selected.
		if (this.selected != null) {
			this.selected.element.removeClass("cg-combobox-item-selected");
		}
		this.selected = option;
		if (option == null) {
			this.selectedBox.setInnerHTML("");
		} else {
			option.element.addClass("cg-combobox-item-selected");
			// The label is escaped here, so it appears exactly as typed.
			this.selectedBox.setInnerHTML(StringEscapeUtils.escapeHtml4(option.label));
		}
	}
}
