/* Stand-in for the crypto library's input filter: decodes an input stream while it is read. */
package it.actalis.ellips.capi.datahandlers.inputs.filter;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputFilter {

    /** Wraps a raw stream so that reading it gives the decoded bytes. */
    public abstract InputStream apply(InputStream in) throws IOException;
}
