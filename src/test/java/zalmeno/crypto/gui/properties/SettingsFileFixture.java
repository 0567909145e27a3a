/*
 * Swaps, by reflection, the file that the shared ClientProperties singleton saves to, so a test
 * can write to its own settings file and put the old one back afterwards. use records the current
 * file in a static field before replacing it; release sets that recorded file back. Calls must
 * come in pairs, and a release without a prior use sets the field to null. read loads whatever
 * file the singleton currently points at.
 */
package zalmeno.crypto.gui.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Points the JVM's ClientProperties singleton (made by whichever test came first) at a settings
 * file of the test, and back.
 */
public final class SettingsFileFixture {

	private static File previous;

	private SettingsFileFixture() {
	}

	public static void use(File file) throws ReflectiveOperationException {
		// Read before the set, or the test's own file would be recorded as the one to restore.
		previous = ClientProperties.getInstance().getPropertiesFile();
		field().set(ClientProperties.getInstance(), file);
	}

	public static void release() throws ReflectiveOperationException {
		field().set(ClientProperties.getInstance(), previous);
	}

	/** The settings file as saved. */
	public static Properties read() throws IOException {
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(ClientProperties.getInstance().getPropertiesFile())) {
			saved.load(in);
		}
		return saved;
	}

	private static Field field() throws NoSuchFieldException {
		// Relies on the private field name; if it is renamed, use and release throw
		// NoSuchFieldException.
		Field field = ClientProperties.class.getDeclaredField("propertiesFile");
		field.setAccessible(true);
		return field;
	}
}
