/* Stand-in for the crypto library's output handler: writes to a temporary file beside the target and moves it onto the target on close, so a file can be read and replaced by the same operation. */
package it.actalis.ellips.capi.datahandlers.outputs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class OutputHandler implements AutoCloseable {

    private final File target;
    private final boolean replace;
    private File tmp;
    private OutputStream out;
    private boolean closed;

    public OutputHandler(File target, boolean replace) throws IOException {
        if (target.exists() && !replace) {
            throw new FileAlreadyExistsException(target.getAbsolutePath());
        }
        this.target = target;
        this.replace = replace;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (closed) {
            throw new IOException("Output already closed: " + target);
        }
        if (out == null) {
            open();
        }
        return out;
    }

    public void write(byte[] data) throws IOException {
        getOutputStream().write(data);
    }

    public File getFile() {
        return target;
    }

    /** Flushes and puts the written bytes in place of the target; later calls do nothing. */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (out == null) {
                open();
            }
            out.close();
            if (replace) {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(tmp.toPath(), target.toPath());
            }
        } catch (IOException e) {
            if (tmp != null) {
                tmp.delete();
            }
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void open() throws IOException {
        File dir = target.getAbsoluteFile().getParentFile();
        tmp = File.createTempFile(".out", ".tmp", dir);
        out = Files.newOutputStream(tmp.toPath());
    }
}
