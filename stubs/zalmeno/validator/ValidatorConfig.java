/* Stand-in for the validator's configuration: the elements of a ConfigFile, with defaults on read. */
package zalmeno.validator;

import java.util.LinkedHashMap;
import java.util.Map;

import it.actalis.vol.utils.ConfigFile;

public class ValidatorConfig {

    private final Map<String, String> elements = new LinkedHashMap<>();

    public ValidatorConfig() {
    }

    public ValidatorConfig(ConfigFile config) {
        elements.putAll(config.getElements());
    }

    public void setElement(String key, String value) {
        elements.put(key, value);
    }

    public String getElement(String key, String def) {
        String value = elements.get(key);
        return value != null ? value : def;
    }

    public boolean getBinElement(String key, boolean def) {
        String value = elements.get(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : def;
    }
}
