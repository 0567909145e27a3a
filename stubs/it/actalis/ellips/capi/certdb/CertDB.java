/* Stand-in for the crypto library's (older) certificate database: reads the same SQLite file layout
 * as zalmeno.tsl.CertDb, listing certificates by a mask of their sources (1 = trusted list, 2 = user,
 * 4 = other). The file is not encrypted, so the key is accepted and not used. */
package it.actalis.ellips.capi.certdb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.SQLiteConfig;

import it.actalis.ellips.capi.core.CapiException;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;

public class CertDB {

    public static final String CDB_DEFAULT_KEY = "cdb-default-key";

    private final File file;
    private final boolean readOnly;

    private CertDB(File file, boolean readOnly) {
        this.file = file;
        this.readOnly = readOnly;
    }

    /**
     * @param create   create the database when the file does not exist
     * @param readOnly open the file for reading only
     */
    public static CertDB getInstance(String path, String key, boolean create, boolean readOnly) throws CapiException {
        File file = new File(path);
        if (!file.isFile()) {
            if (!create) {
                throw new CapiException("Certificate database not found: " + path);
            }
            try {
                CertDbBuilder.get().setFile(file).build().close();
            } catch (Exception e) {
                throw new CapiException("Cannot create certificate database " + path, e);
            }
        }
        CertDB db = new CertDB(file, readOnly);
        try (Connection c = db.connect()) {
            new ArubaCdbManifestValidator().validate(c);
        } catch (Exception e) {
            throw new CapiException("Cannot open certificate database " + path + ": " + e.getMessage(), e);
        }
        return db;
    }

    /** The certificates whose source has a bit in common with the mask (7 = all). */
    public List<CertDBItem> list(int sourceMask) throws CapiException {
        List<CertDBItem> items = new ArrayList<>();
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("SELECT der, source FROM certificates WHERE (source & ?) <> 0 ORDER BY sha256")) {
            ps.setInt(1, sourceMask);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(new CertDBItem(rs.getBytes(1), rs.getInt(2)));
                }
            }
        } catch (Exception e) {
            throw new CapiException("Cannot read certificate database " + file + ": " + e.getMessage(), e);
        }
        return items;
    }

    private Connection connect() throws java.sql.SQLException {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(readOnly);
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath(), config.toProperties());
    }
}
