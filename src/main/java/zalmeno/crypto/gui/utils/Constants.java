/*
 * Holds fixed values shared by the program. USER_NAME is read from the system property once, when
 * the class loads, so later changes to that property are not seen.
 */
package zalmeno.crypto.gui.utils;

/**
 * Constants of the program.
 */
public final class Constants {

    /** The user the secret store encrypts the secure settings for. */
    public static final String USER_NAME = System.getProperty("user.name");

    /** The salt of the secret store. */
    public static final String CRYPT_SALT = "zalmeno.crypto.gui";

    /** The extensions (lower case, without dot) of the files that are safe to open. */
    public static final String[] SECURE_TO_OPEN_EXT = {"pdf", "txt", "xml", "png", "jpg", "jpeg", "gif", "bmp",
            "tif", "tiff", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "csv"};

    private Constants() {
    }
}
