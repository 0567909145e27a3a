/* Stand-in for the validation library's configuration: named text elements, read from a properties file when one is given. */
package it.actalis.vol.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigFile {

    private final Map<String, String> elements = new LinkedHashMap<>();

    public ConfigFile(File file) {
        if (file != null && file.isFile()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read " + file, e);
            }
            properties.stringPropertyNames().forEach(k -> elements.put(k, properties.getProperty(k)));
        }
    }

    public void setElement(String key, String value) {
        elements.put(key, value);
    }

    public void setBinElement(String key, boolean value) {
        elements.put(key, String.valueOf(value));
    }

    public String getElement(String key) {
        return elements.get(key);
    }

    public Map<String, String> getElements() {
        return elements;
    }
}
