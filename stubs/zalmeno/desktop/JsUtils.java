/* Stand-in for the desktop framework's JsUtils: escapes text for a JavaScript double-quoted string literal. */
package zalmeno.desktop;

public final class JsUtils {

	private JsUtils() {
	}

	public static String escapeJs(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '/':
				// "</script>" inside a literal would end an enclosing script block
				sb.append(i > 0 && text.charAt(i - 1) == '<' ? "\\/" : "/");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == 0x7f) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
