/*
 * Factory that, for the theme protocol, returns a handler mapping the URL path to a classpath
 * resource under THEME_ROOT and opening that resource's own connection.
 */
package zalmeno.crypto.gui.service.theme;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Serves "theme:" URLs (e.g. theme:images/icon.png) from the theme folder on the classpath. Every
 * other protocol gets null, so the JDK's own handlers keep working.
 */
public class ThemeURLStreamHandlerFactory implements URLStreamHandlerFactory {

	public static final String PROTOCOL = "theme";
	private static final String THEME_ROOT = "zalmeno/crypto/gui/theme/";

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (!PROTOCOL.equals(protocol)) {
			return null;
		}
		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				String path = url.getPath();
				// Leading slashes are dropped so theme:/images/a.png and theme:images/a.png name
				// the same resource; THEME_ROOT already ends with a slash.
				while (path.startsWith("/")) {
					path = path.substring(1);
				}
				URL resource = ThemeURLStreamHandlerFactory.class.getClassLoader().getResource(THEME_ROOT + path);
				if (resource == null) {
					// A missing resource fails when the connection is opened, with the full URL as
					// the message.
					throw new FileNotFoundException(url.toString());
				}
				// The connection belongs to the located resource, so reading it works as for that
				// resource, whether it sits in a jar or a folder.
				return resource.openConnection();
			}
		};
	}
}
