/*
 * Caches one I18N per base name and, inside each, one Properties per language, loaded from the
 * classpath the first time that language is asked for. get picks the language from the settings,
 * fetches or loads the bundle, and formats only when arguments are passed. Both maps are
 * concurrent, so several threads can request texts at once; a loaded bundle is never reloaded.
 */
package zalmeno.crypto.gui.service.i18n;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;

import it.actalis.ellips.capi.core.msg.LanguagesCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts of one bundle (base name plus "_it.properties" or "_en.properties", UTF-8). The language
 * is read from UserProperties.LANGUAGE on every call, so a change in the settings applies to the
 * next text asked for. A missing key gives "->key<-".
 */
public class I18N {

	private static final Map<String, I18N> instances = new ConcurrentHashMap<>();

	private final String baseName;
	private final Map<LanguagesCode, Properties> texts = new ConcurrentHashMap<>();

	private I18N(String baseName) {
		this.baseName = baseName;
	}

	public static I18N getInstance(String baseName) {
		// computeIfAbsent creates at most one instance per base name.
		return instances.computeIfAbsent(baseName, I18N::new);
	}

	/**
	 * Arguments, when given, fill {0}, {1}, ... as in MessageFormat.
	 */
	public String get(String key, Object... args) {
		String text = bundle(language()).getProperty(key);
		if (text == null) {
			return "->" + key + "<-";
		}
		// Without arguments the text is returned raw, so quotes and braces stay as written; with
		// arguments, MessageFormat's quoting rules apply to the text.
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	/**
	 * With no stored language, English only for an English locale, as the general settings panel
	 * preselects it.
	 */
	private static LanguagesCode language() {
		String stored = ClientProperties.getInstance().get(UserProperties.LANGUAGE, "");
		if (stored == null || stored.isEmpty()) {
			return "en".equals(Locale.getDefault().getLanguage()) ? LanguagesCode.EN : LanguagesCode.IT;
		}
		// e.g. a stored "de" gives English, since only "it" selects Italian.
		return LanguagesCode.IT.name().equals(stored.toUpperCase()) ? LanguagesCode.IT : LanguagesCode.EN;
	}

	private Properties bundle(LanguagesCode language) {
		return texts.computeIfAbsent(language, l -> {
			Properties properties = new Properties();
			// e.g. base zalmeno/crypto/gui/theme/i18n/i18n with EN gives
			// zalmeno/crypto/gui/theme/i18n/i18n_en.properties.
			String path = baseName + "_" + l.name().toLowerCase(Locale.ROOT) + ".properties";
			try (InputStream in = I18N.class.getClassLoader().getResourceAsStream(path)) {
				// A missing resource yields empty Properties, which are cached like a real bundle,
				// so every key gives the ->key<- form from then on.
				if (in != null) {
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// an unreadable bundle leaves every key missing
			}
			return properties;
		});
	}
}
