/*
 * Keys of the user configuration, each a dotted name under userConfiguration plus a secure flag,
 * used with ClientProperties through the Property interface. Every key here has secure false, so
 * none is stored encrypted.
 */
package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

public enum UserProperties implements Property {

    /**
     * I18N reads this on every text lookup: an empty value falls back to the locale, "it" in any
     * case selects Italian, and anything else selects English.
     */
    LANGUAGE("userConfiguration.language", false),
    OPEN_FOLDER_BEHAVIOR("userConfiguration.openFolderBehavior", false),
    OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER("userConfiguration.outputFolderSameAsDocumentFolder", false),
    AUTOMATIC_HOUR("userConfiguration.automaticHour", false),
    TIME_ZONE("userConfiguration.timeZone", false),
    DEFAULT_SIGNATURE_MODE("userConfiguration.defaultSignatureMode", false),
    DEFAULT_PDF_FORMAT("userConfiguration.defaultPdfFormat", false),
    DEFAULT_XML_FORMAT("userConfiguration.defaultXmlFormat", false),
    SHOW_COMPRESSED("userConfiguration.showCompressed", false),
    SHOW_COMPRESSED_INTERMEDIATE("userConfiguration.showCompressedIntermediate", false),
    SHOW_FEA("userConfiguration.showFea", false),
    SHOW_CIFRA("userConfiguration.showCifra", false),
    SHOW_DECIFRA("userConfiguration.showDecifra", false),
    SHOW_MARCA("userConfiguration.showMarca", false),
    MARK_ALWAYS("userConfiguration.markAlways", false),
    CERT_EXPIRATION_ALERT("userConfiguration.certExpirationAlert", false),
    WORD_STATUS("userConfiguration.wordStatus", false),
    EXCEL_STATUS("userConfiguration.excelStatus", false),
    POWERPOINT_STATUS("userConfiguration.powerPointStatus", false);

    private final String key;

    private final boolean secure;

    UserProperties(final String key, final boolean secure) {
        this.key = key;
        this.secure = secure;
    }

    /**
     * Returns the key string, not the stored setting's value.
     */
    @Override
    public final String getValue() {
        return this.key;
    }

    @Override
    public final boolean isSecure() {
        return this.secure;
    }
}
