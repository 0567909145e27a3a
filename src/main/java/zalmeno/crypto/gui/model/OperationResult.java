/*
 * Result value whose file list is kept as passed, not copied, so changes the caller makes to it
 * show through.
 */
package zalmeno.crypto.gui.model;

import java.io.File;
import java.util.List;

/**
 * What a signing run returns: the overall status, the files with their own results, and the
 * folder asked for the output (null when each file's own folder was used).
 */
public class OperationResult {

    private final Status status;
    private final List<FileToSign> files;
    private final File destinationFolder;

    public OperationResult(Status status, List<FileToSign> files, File destinationFolder) {
        this.status = status;
        this.files = files;
        this.destinationFolder = destinationFolder;
    }

    public Status getStatus() {
        return status;
    }

    public List<FileToSign> getFiles() {
        return files;
    }

    public File getDestinationFolder() {
        return destinationFolder;
    }
}
