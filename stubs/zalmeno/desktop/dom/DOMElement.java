/* Stand-in for the desktop framework's DOMElement: an in-memory page node (id, classes, attributes, styles,
 * innerHTML, value, checked, disabled, children, event listeners) kept by its View. */
package zalmeno.desktop.dom;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;

public class DOMElement {

	protected final View view;
	private final String id;
	private final String tag;
	/* false for a handle made from a script expression: it acts on the element of its id */
	private final boolean attached;
	private DOMElement parent;
	private final List<DOMElement> children = new ArrayList<>();
	private final Set<String> classes = new LinkedHashSet<>();
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final Map<String, String> styles = new LinkedHashMap<>();
	private final Map<DOMEvent, List<Listener<Event>>> listeners = new EnumMap<>(DOMEvent.class);
	private final List<String> scriptListeners = new ArrayList<>();
	private String innerHTML = "";
	private String value = "";
	private boolean checked;
	private boolean disabled;

	/** A handle to the element that the script expression addresses; it acts on the page element of that id. */
	public DOMElement(String jsExpression, View view, String id) {
		this.view = view;
		this.id = id;
		this.tag = null;
		this.attached = false;
	}

	/** Makes a new element with the tag and appends it to the parent (the page root when null). */
	protected DOMElement(String tag, String id, DOMElement parent, View view) {
		this.view = view;
		this.id = id;
		this.tag = tag;
		this.attached = true;
		if (view != null) {
			synchronized (view) {
				DOMElement p = parent != null ? parent.el() : view.getRoot();
				if (p != null) {
					this.parent = p;
					p.children.add(this);
				}
				view.register(this);
			}
		}
	}

	/** The parent to use for a parent given by id: that element, or the page root when the page has no such id. */
	protected static DOMElement parentById(View view, String parentId) {
		if (view == null) {
			return null;
		}
		DOMElement p = view.getElementById(parentId);
		if (p == null) {
			org.slf4j.LoggerFactory.getLogger(DOMElement.class).warn("no element '{}' in the page, using the root", parentId);
		}
		return p;
	}

	private Object lock() {
		return view != null ? view : this;
	}

	/* The element that holds the state: this one, or for a handle the registered element of the same id. */
	private DOMElement el() {
		if (attached || view == null || id == null) {
			return this;
		}
		DOMElement target = view.getElementById(id);
		return target != null ? target : this;
	}

	private void change(java.util.function.Consumer<DOMElement> op) {
		synchronized (lock()) {
			op.accept(el());
		}
	}

	private <R> R read(Function<DOMElement, R> op) {
		synchronized (lock()) {
			return op.apply(el());
		}
	}

	public String getId() {
		return id;
	}

	public View getView() {
		return view;
	}

	public DOMElement getParent() {
		return read(e -> e.parent);
	}

	// ---- classes, attributes, styles

	public void addClass(String cls) {
		change(e -> e.classes.add(cls));
	}

	public void removeClass(String cls) {
		change(e -> e.classes.remove(cls));
	}

	public boolean hasClass(String cls) {
		return read(e -> e.classes.contains(cls));
	}

	public void setAttribute(String name, String val) {
		change(e -> e.attributes.put(name, val));
	}

	public String getAttribute(String name) {
		return read(e -> e.attributes.get(name));
	}

	/** Sets an inline style; a null or empty value removes it. */
	public void setStyle(String name, String val) {
		change(e -> {
			if (val == null || val.isEmpty()) {
				e.styles.remove(name);
			} else {
				e.styles.put(name, val);
			}
		});
	}

	/** The inline style, or null when it is unset. */
	public String getStyle(String name) {
		return read(e -> e.styles.get(name));
	}

	// ---- content

	/** Sets the content; as in a browser, the element's child elements are dropped from the page. */
	public void setInnerHTML(String html) {
		change(e -> {
			e.dropChildren();
			e.innerHTML = html == null ? "" : html;
		});
	}

	private void dropChildren() {
		for (DOMElement child : children) {
			child.parent = null;
			child.unregisterTree();
		}
		children.clear();
	}

	public String getInnerHTML() {
		return read(e -> e.innerHTML);
	}

	/** Sets the content from the supplier, if there is one (for the constructors that take one). */
	protected void initContent(Supplier<String> html) {
		if (html != null) {
			setInnerHTML(html.get());
		}
	}

	/** For an input its value; for other elements the text of the innerHTML. */
	public String getText() {
		return read(e -> e.isInput() ? e.value : htmlToText(e.innerHTML));
	}

	/** For an input sets its value; for other elements sets the text as the content. */
	public void setText(String text) {
		change(e -> {
			if (e.isInput()) {
				e.value = text == null ? "" : text;
			} else {
				e.dropChildren();
				e.innerHTML = escapeHtml(text);
			}
		});
	}

	public String getValue() {
		return read(e -> e.value);
	}

	public void setValue(String val) {
		change(e -> e.value = val == null ? "" : val);
	}

	public void setSource(String src) {
		setAttribute("src", src);
	}

	public boolean isChecked() {
		return read(e -> e.checked);
	}

	/** Sets the checked state without any event; a checked radio button unchecks the others of its name. */
	public void setChecked(boolean on) {
		change(e -> {
			e.checked = on;
			String name = e.attributes.get("name");
			if (on && name != null && "radio".equals(e.attributes.get("type")) && view != null) {
				for (DOMElement other : view.getElements()) {
					if (other != e && name.equals(other.attributes.get("name")) && "radio".equals(other.attributes.get("type"))) {
						other.checked = false;
					}
				}
			}
		});
	}

	public void setDisable(boolean disable) {
		change(e -> e.disabled = disable);
	}

	public boolean isDisabled() {
		return read(e -> e.disabled);
	}

	// ---- visibility and focus

	/** false sets the inline style display:none; true clears it. */
	public void setVisible(boolean visible) {
		setStyle("display", visible ? null : "none");
	}

	public void hide() {
		setVisible(false);
	}

	public boolean isVisible() {
		return !"none".equals(getStyle("display"));
	}

	public boolean isDisplayed() {
		return isVisible();
	}

	/** True when neither this element nor an ancestor has display:none. */
	public boolean isShown() {
		return read(e -> {
			for (DOMElement n = e; n != null; n = n.parent) {
				if ("none".equals(n.styles.get("display"))) {
					return false;
				}
			}
			return true;
		});
	}

	public void focus() {
		if (view != null) {
			view.setFocused(el());
		}
	}

	// ---- tree

	/** Removes the element and its subtree from the page. */
	public void remove() {
		change(e -> {
			if (e.parent != null) {
				e.parent.children.remove(e);
				e.parent = null;
			}
			e.unregisterTree();
		});
	}

	public void removeChild(String childId) {
		change(e -> {
			for (DOMElement child : new ArrayList<>(e.children)) {
				if (childId != null && childId.equals(child.id)) {
					e.children.remove(child);
					child.parent = null;
					child.unregisterTree();
				}
			}
		});
	}

	private void unregisterTree() {
		if (view != null) {
			view.unregister(this);
		}
		for (DOMElement child : children) {
			child.unregisterTree();
		}
	}

	/** This element or the first descendant (depth first) whose id or text equals the key, or null. */
	public DOMElement findByIdOrText(String key) {
		return read(e -> e.find(key));
	}

	private DOMElement find(String key) {
		for (DOMElement child : children) {
			if (key.equals(child.id) || key.equals(htmlToText(child.innerHTML).trim())) {
				return child;
			}
			DOMElement found = child.find(key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// ---- events

	public void addJavaEventListener(DOMEvent event, Listener<Event> listener, boolean flag) {
		change(e -> e.listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener));
	}

	/** Removes that very listener (matched by identity). */
	public void removeJavaEventListener(DOMEvent event, Listener<Event> listener) {
		change(e -> {
			List<Listener<Event>> list = e.listeners.get(event);
			if (list != null) {
				list.removeIf(l -> l == listener);
			}
		});
	}

	public void onClick(Listener<Event> listener) {
		addJavaEventListener(DOMEvent.CLICK, listener, false);
	}

	public void onKeyPress(Listener<Event> listener) {
		addJavaEventListener(DOMEvent.KEYPRESS, listener, false);
	}

	public void onKeyUp(Listener<Event> listener) {
		addJavaEventListener(DOMEvent.KEYUP, listener, false);
	}

	/** Keeps page-side script attached to the event (the in-memory page runs no script). */
	public void addJavascriptEventListener(String event, String jsFunctionSource) {
		change(e -> e.scriptListeners.add(event + ": " + jsFunctionSource));
	}

	/** Dispatches the event to this element's listeners, then (for bubbling events) to its ancestors'. */
	public void fireEvent(DOMEvent type, String keyCode) {
		DOMElement target = el();
		Event event = new Event(type, target, keyCode);
		for (DOMElement n = target; n != null; ) {
			List<Listener<Event>> current;
			synchronized (lock()) {
				current = new ArrayList<>(n.listeners.getOrDefault(type, List.of()));
			}
			for (Listener<Event> l : current) {
				l.notify(event);
			}
			if (!type.bubbles()) {
				break;
			}
			synchronized (lock()) {
				n = n.parent;
			}
		}
	}

	public void fireEvent(DOMEvent type) {
		fireEvent(type, null);
	}

	/**
	 * A user click: nothing on a disabled element; else a checkbox toggles (a radio button turns on),
	 * CLICK is dispatched, CHANGE follows for a checkbox, and a click inside a label clicks its "for" target.
	 * Returns false when the element is disabled.
	 */
	public boolean click() {
		DOMElement e = el();
		if (e.isDisabled()) {
			return false;
		}
		boolean toggles = e.isInput() && ("checkbox".equals(e.getAttribute("type")) || "radio".equals(e.getAttribute("type")));
		boolean before = e.isChecked();
		if (toggles) {
			e.setChecked("radio".equals(e.getAttribute("type")) || !before);
		}
		e.fireEvent(DOMEvent.CLICK);
		if (toggles && e.isChecked() != before) {
			e.fireEvent(DOMEvent.CHANGE);
		}
		DOMElement forTarget = read(x -> {
			for (DOMElement n = x; n != null; n = n.parent) {
				if (n instanceof Label && n.attributes.get("for") != null && view != null) {
					return view.getElementById(n.attributes.get("for"));
				}
			}
			return null;
		});
		if (forTarget != null && forTarget != e) {
			forTarget.click();
		}
		return true;
	}

	// ---- rendering

	protected boolean isInput() {
		return "input".equals(tag);
	}

	/** One line: type, #id, .classes, "content" or value, and [checked] [hidden] [disabled]. */
	public String describe() {
		return read(e -> {
			StringBuilder sb = new StringBuilder();
			Class<?> c = e.getClass();
			while (c.getSimpleName().isEmpty()) {
				c = c.getSuperclass();
			}
			sb.append(c.getSimpleName());
			if (e.id != null) {
				sb.append('#').append(e.id);
			}
			for (String cls : e.classes) {
				sb.append(" .").append(cls);
			}
			if (e.isInput()) {
				String v = "password".equals(e.attributes.get("type")) ? "*".repeat(e.value.length()) : e.value;
				if (!"checkbox".equals(e.attributes.get("type")) && !"radio".equals(e.attributes.get("type"))) {
					sb.append(" value=\"").append(oneLine(v)).append('"');
				}
			} else if (!e.innerHTML.isEmpty()) {
				sb.append(" \"").append(oneLine(e.innerHTML)).append('"');
			}
			if (e.attributes.containsKey("src")) {
				sb.append(" src=").append(oneLine(e.attributes.get("src")));
			}
			if (e.checked) {
				sb.append(" [checked]");
			}
			if ("none".equals(e.styles.get("display")) || "hidden".equals(e.styles.get("visibility"))) {
				sb.append(" [hidden]");
			}
			if (e.disabled) {
				sb.append(" [disabled]");
			}
			return sb.toString();
		});
	}

	/** Appends this element's line and its subtree, indented two spaces a level. */
	public void render(StringBuilder out, int depth) {
		synchronized (lock()) {
			DOMElement e = el();
			out.append("  ".repeat(depth)).append(e.describe()).append('\n');
			for (DOMElement child : e.children) {
				child.render(out, depth + 1);
			}
		}
	}

	private static String oneLine(String s) {
		String t = s.replaceAll("data:[^\\s\"'>)]+", "data:...").replaceAll("\\s+", " ").trim();
		return t.length() > 200 ? t.substring(0, 200) + "..." : t;
	}

	static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String htmlToText(String html) {
		return html.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
	}

	@Override
	public String toString() {
		return describe();
	}
}
