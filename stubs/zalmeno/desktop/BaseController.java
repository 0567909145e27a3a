/* Stand-in for the desktop framework's BaseController: a page controller whose HTML template (from the classpath)
 * declares the page's elements by id; documentOnLoad runs once the page is loaded into its View. */
package zalmeno.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.Checkbox;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Label;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;

public abstract class BaseController {

	private static final Pattern TOKEN = Pattern.compile(
			"<!--.*?-->|<(script|style)\\b[^>]*>.*?</\\1\\s*>|</\\s*([a-zA-Z][a-zA-Z0-9]*)\\s*>|<([a-zA-Z][a-zA-Z0-9]*)((?:\"[^\"]*\"|'[^']*'|[^>'\"])*?)(/?)>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTR = Pattern.compile(
			"([a-zA-Z_:][-a-zA-Z0-9_:.]*)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");
	private static final Set<String> VOID_TAGS = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input",
			"link", "meta", "source", "track", "wbr");

	protected View view;
	protected Logger logger = LoggerFactory.getLogger(getClass());
	private final String htmlResourcePath;

	/** @param owner the owning window or context (may be null; the in-memory page does not use it) */
	public BaseController(String htmlResourcePath, Object owner) {
		this.htmlResourcePath = htmlResourcePath;
	}

	/** Runs once the page is loaded; {@link #view} is set by then. */
	protected abstract void documentOnLoad();

	public View getView() {
		return view;
	}

	/** Loads the template into the view, sets {@link #view}, then calls documentOnLoad (ViewBuilder.build does this). */
	void load(View target) {
		this.view = target;
		if (htmlResourcePath != null) {
			InputStream in = htmlResourcePath.startsWith("/") ? getClass().getResourceAsStream(htmlResourcePath)
					: getClass().getClassLoader().getResourceAsStream(htmlResourcePath);
			if (in == null) {
				logger.warn("page template {} not found", htmlResourcePath);
			} else {
				try (InputStream html = in) {
					declareElements(new String(html.readAllBytes(), StandardCharsets.UTF_8), target);
				} catch (IOException e) {
					logger.error("cannot read page template " + htmlResourcePath, e);
				}
			}
		}
		documentOnLoad();
	}

	/* One open tag on the parse stack; element is set when the tag declared an id. */
	private static final class Open {
		final String tag;
		final DOMElement element;
		final int contentStart;
		boolean hasChildElements;

		Open(String tag, DOMElement element, int contentStart) {
			this.tag = tag;
			this.element = element;
			this.contentStart = contentStart;
		}
	}

	/** Registers every element of the template that has an id, under its nearest such ancestor (else the root). */
	static void declareElements(String html, View target) {
		Deque<Open> stack = new ArrayDeque<>();
		Matcher m = TOKEN.matcher(html);
		while (m.find()) {
			if (m.group(2) != null) {
				String tag = m.group(2).toLowerCase(Locale.ROOT);
				while (!stack.isEmpty()) {
					Open top = stack.pop();
					if (top.tag.equals(tag)) {
						if (top.element != null && !top.hasChildElements) {
							String text = html.substring(top.contentStart, m.start()).trim();
							if (!text.isEmpty()) {
								top.element.setInnerHTML(text);
							}
						}
						break;
					}
				}
			} else if (m.group(3) != null) {
				String tag = m.group(3).toLowerCase(Locale.ROOT);
				DOMElement parent = null;
				for (Open o : stack) {
					if (o.element != null) {
						parent = o.element;
						o.hasChildElements = true;
						break;
					}
				}
				DOMElement element = create(tag, m.group(4), parent != null ? parent : target.getRoot(), target);
				if (!VOID_TAGS.contains(tag) && m.group(5).isEmpty()) {
					stack.push(new Open(tag, element, m.end()));
				}
			}
		}
	}

	private static DOMElement create(String tag, String attrText, DOMElement parent, View target) {
		java.util.Map<String, String> attrs = new java.util.LinkedHashMap<>();
		Matcher a = ATTR.matcher(attrText);
		while (a.find()) {
			String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4) != null ? a.group(4) : "";
			attrs.put(a.group(1).toLowerCase(Locale.ROOT), v);
		}
		String id = attrs.remove("id");
		if (id == null || id.isEmpty()) {
			return null;
		}
		DOMElement e;
		if (id.equals(target.getRoot().getId())) {
			e = target.getRoot();
		} else {
			String type = attrs.getOrDefault("type", "text").toLowerCase(Locale.ROOT);
			switch (tag) {
			case "span": e = new SpanContainer(id, parent, target); break;
			case "p": e = new Paragraph(id, parent, target, null); break;
			case "button": e = new Button(id, parent, target); break;
			case "img": e = new Image(id, parent, target); break;
			case "label": e = new Label(id, parent, target); break;
			case "input":
				e = type.equals("password") ? new PasswordInput(id, parent, target)
						: type.equals("checkbox") || type.equals("radio") ? new Checkbox(id, parent, target)
								: new TextInput(id, parent, target);
				break;
			default: e = new DivContainer(id, parent, target);
			}
		}
		for (java.util.Map.Entry<String, String> attr : attrs.entrySet()) {
			String name = attr.getKey();
			String v = attr.getValue();
			switch (name) {
			case "class":
				for (String cls : v.trim().split("\\s+")) {
					if (!cls.isEmpty()) {
						e.addClass(cls);
					}
				}
				break;
			case "style":
				for (String decl : v.split(";")) {
					int colon = decl.indexOf(':');
					if (colon > 0) {
						e.setStyle(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
					}
				}
				break;
			case "value": e.setValue(v); break;
			case "checked": e.setChecked(true); break;
			case "disabled": e.setDisable(true); break;
			default: e.setAttribute(name, v);
			}
		}
		return e;
	}
}
