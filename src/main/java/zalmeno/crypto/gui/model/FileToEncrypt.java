/*
 * File subtype that marks list entries by type; the path is taken as given.
 */
package zalmeno.crypto.gui.model;

import java.io.File;

/**
 * A file in the encryption or decryption list.
 */
public class FileToEncrypt extends File {

    public FileToEncrypt(String pathname) {
        super(pathname);
    }
}
