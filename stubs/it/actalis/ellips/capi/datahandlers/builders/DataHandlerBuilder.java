/* Stand-in for the crypto library's data handler builder: makes input handlers over a file or bytes and output handlers over a file. */
package it.actalis.ellips.capi.datahandlers.builders;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DataHandlerBuilder {

    private File file;
    private byte[] bytes;
    private boolean replace;

    public static DataHandlerBuilder get() {
        return new DataHandlerBuilder();
    }

    public DataHandlerBuilder setBytes(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    public DataHandlerBuilder setFile(File file) {
        this.file = file;
        return this;
    }

    /** True lets the output overwrite an existing file. */
    public DataHandlerBuilder setReplace(Boolean replace) {
        this.replace = Boolean.TRUE.equals(replace);
        return this;
    }

    public InputHandler buildInput() throws IOException {
        if (bytes != null) {
            return new InputHandler(bytes);
        }
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file == null ? "No input set" : file.getAbsolutePath());
        }
        return new InputHandler(file);
    }

    public OutputHandler buildOutput() throws IOException {
        if (file == null) {
            throw new IOException("No output file set");
        }
        return new OutputHandler(file, replace);
    }
}
