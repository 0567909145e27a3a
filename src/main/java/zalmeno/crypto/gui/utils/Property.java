package zalmeno.crypto.gui.utils;

/**
 * A setting of the program: its key in the settings files and whether its value is stored encrypted.
 */
public interface Property {

    /**
     * Gets the key of the setting.
     *
     * @return the key
     */
    String getValue();

    /**
     * Checks if the value is stored encrypted.
     *
     * @return true, if secure
     */
    boolean isSecure();
}
