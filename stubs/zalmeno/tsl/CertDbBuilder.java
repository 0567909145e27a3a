/* Stand-in for the trusted-list library's certificate database builder: opens (creating when new)
 * the SQLite file and has the manifest validator check it. */
package zalmeno.tsl;

import java.io.File;
import java.io.IOException;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;

public class CertDbBuilder {

    private File file;
    private CertDbType type = CertDbType.SQLLITE;
    private ArubaCdbManifestValidator validator;

    public static CertDbBuilder get() {
        return new CertDbBuilder();
    }

    public CertDbBuilder setFile(File file) {
        this.file = file;
        return this;
    }

    /** The SQLite store fetches nothing, so the network settings are not used. */
    public CertDbBuilder setNetworkConfig(NetworkConfig networkConfig) {
        return this;
    }

    public CertDbBuilder setType(CertDbType type) {
        this.type = type;
        return this;
    }

    public CertDbBuilder setManifestValidator(ArubaCdbManifestValidator validator) {
        this.validator = validator;
        return this;
    }

    public CertDb build() throws CapiException, IOException {
        if (file == null || file.getPath().isEmpty()) {
            throw new CapiException("No certificate database file given");
        }
        if (type != CertDbType.SQLLITE) {
            throw new CapiException("Unsupported certificate database type " + type);
        }
        return new CertDb(file, validator);
    }
}
