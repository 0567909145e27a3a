/* Stand-in for the crypto library's Base64 input filter: decodes Base64 text (line breaks and blanks allowed). */
package it.actalis.ellips.capi.datahandlers.inputs.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class Base64InputFilter extends InputFilter {

    @Override
    public InputStream apply(InputStream in) throws IOException {
        return Base64.getMimeDecoder().wrap(in);
    }
}
