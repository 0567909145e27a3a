/* Stand-in for the crypto library's input handler: a file or a byte array read from the start on every call, through the filters added. */
package it.actalis.ellips.capi.datahandlers.inputs;

import it.actalis.ellips.capi.datahandlers.inputs.filter.InputFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class InputHandler implements AutoCloseable {

    private final File file;
    private final byte[] bytes;
    private final List<InputFilter> filters = new ArrayList<>();
    private final List<InputStream> opened = new ArrayList<>();

    public InputHandler(File file) {
        this.file = file;
        this.bytes = null;
    }

    public InputHandler(byte[] bytes) {
        this.file = null;
        this.bytes = bytes;
    }

    /** A fresh stream from the first byte, decoded by the filters in the order they were added. */
    public synchronized InputStream getInputAsNewStream() throws IOException {
        InputStream in = file != null ? Files.newInputStream(file.toPath()) : new ByteArrayInputStream(bytes);
        for (InputFilter filter : filters) {
            in = filter.apply(in);
        }
        opened.add(in);
        return in;
    }

    /** The whole (decoded) content. */
    public byte[] readAll() throws IOException {
        try (InputStream in = getInputAsNewStream()) {
            return in.readAllBytes();
        }
    }

    public synchronized void addFilter(InputFilter filter) {
        filters.add(filter);
    }

    /** The file read, or null for byte input. */
    public File getFile() {
        return file;
    }

    @Override
    public synchronized void close() {
        for (InputStream in : opened) {
            try {
                in.close();
            } catch (IOException ignored) {
                // already closed or unreadable: nothing left to release
            }
        }
        opened.clear();
    }
}
