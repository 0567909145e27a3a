/*
 * Static map from a document key string to its password, shared by the whole process; the class
 * keeps no instance state.
 */
package zalmeno.crypto.gui.pdfpanel;

import java.util.HashMap;
import java.util.Map;

//Questa classe contiene le password associate ai documenti.

public class CommonMapDocumentsWithPassword {

    private static final Map<String, String> documentPasswords = new HashMap<>();


    public static void put(String key, String value) {
        documentPasswords.put(key, value);
    }

    public static boolean containsKey(String key) {
        return documentPasswords.containsKey(key);
    }

    /**
     * Returns null both for an unknown key and for a key stored with a null value, so containsKey
     * is needed to tell them apart; getValue returns the same result.
     */
    public static String get(String key) {
        return documentPasswords.get(key);
    }

    public static String getValue(String key) {
        return documentPasswords.get(key);
    }

    public static boolean isEmpty() {
        return documentPasswords.isEmpty();
    }

    public static void clear() {
        documentPasswords.clear();
    }

    public static void remove(String key) {
        documentPasswords.remove(key);
    }

    public static Map<String, String> getMapDocumentsWithPassword() {
        return new HashMap<>(documentPasswords); // Restituiamo una copia della mappa per evitare modifiche esterne dirette
    }
}
