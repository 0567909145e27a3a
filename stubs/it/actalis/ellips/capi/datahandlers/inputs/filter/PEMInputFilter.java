/* Stand-in for the crypto library's PEM input filter: drops the -----BEGIN/END----- lines and headers and decodes the Base64 body. */
package it.actalis.ellips.capi.datahandlers.inputs.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PEMInputFilter extends InputFilter {

    @Override
    public InputStream apply(InputStream in) throws IOException {
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            boolean inside = false;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("-----BEGIN")) {
                    inside = true;
                } else if (line.startsWith("-----END")) {
                    break;
                } else if (inside && !line.contains(":")) {
                    body.append(line);
                }
            }
        }
        try {
            return new ByteArrayInputStream(Base64.getMimeDecoder().decode(body.toString()));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid PEM content", e);
        }
    }
}
