/*
 * Holds one shared list of files awaiting validation, built on ListHandler's typed storage, and
 * offers it either as a list or keyed by absolute path.
 */
package zalmeno.crypto.gui.model;

import zalmeno.crypto.gui.model.handlers.ListHandler;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DocumentsToValidate extends ListHandler<File>{

    private static DocumentsToValidate instance = new DocumentsToValidate();

    public static DocumentsToValidate getInstance() {

        return instance;
    }

    public List<File> getDocuments() {
        return getList(File.class);
    }

    // returns a map of [absolute file path, file obj]
    public Map<String, File> getDocumentsFileMap() {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two list entries
        // with the same absolute path make this call fail.
        return getDocuments().stream().collect(
                Collectors.toMap(
                        File::getAbsolutePath,
                        File::getAbsoluteFile
                ));
    }
}
