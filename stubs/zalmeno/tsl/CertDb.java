/* Stand-in for the trusted-list library's certificate database: one SQLite file (sqlite-jdbc) holding
 * certificates with their source (1 = trusted list, 2 = user) and service type, plus named info values
 * (layout, the trusted list's URL and next update). All values go in as SQL parameters. */
package zalmeno.tsl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;

public class CertDb implements AutoCloseable {

    private Connection connection;

    CertDb(File file, ArubaCdbManifestValidator validator) throws IOException {
        boolean isNew = !file.exists() || file.length() == 0;
        try {
            if (file.getAbsoluteFile().getParentFile() != null) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            if (isNew) {
                try (Statement st = connection.createStatement()) {
                    st.executeUpdate("CREATE TABLE info (name TEXT PRIMARY KEY, value TEXT)");
                    st.executeUpdate("CREATE TABLE certificates (sha256 TEXT NOT NULL, source INTEGER NOT NULL,"
                            + " service_type TEXT NOT NULL, subject TEXT, der BLOB NOT NULL, PRIMARY KEY (sha256, source))");
                }
                setInfo("format", ArubaCdbManifestValidator.FORMAT);
            } else if (validator != null) {
                validator.validate(connection);
            }
        } catch (SQLException | IOException e) {
            close();
            throw new IOException("Cannot open certificate database " + file + ": " + e.getMessage(), e);
        }
    }

    /** Adds (or replaces) one certificate under the source of its service type. */
    public synchronized void importService(X509ServiceDbItem item) throws IOException {
        try {
            insert(item);
        } catch (SQLException | RuntimeException e) {
            throw new IOException("Cannot import certificate: " + e.getMessage(), e);
        }
    }

    /** Every certificate held, each once, whatever its source. */
    public synchronized List<X509Certificate> listCertificates() {
        List<X509Certificate> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT der FROM certificates GROUP BY sha256 ORDER BY sha256");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(parse(rs.getBytes(1)));
            }
        } catch (SQLException | IOException e) {
            throw new UncheckedIOException(new IOException("Cannot read certificate database: " + e.getMessage(), e));
        }
        return result;
    }

    /** Every certificate held with its service type. */
    public synchronized List<X509ServiceDbItem> listServices() throws IOException {
        List<X509ServiceDbItem> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT der, service_type FROM certificates ORDER BY sha256");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new X509ServiceDbItem(parse(rs.getBytes(1)), TSLServiceTypeIdentifiers.valueOf(rs.getString(2))));
            }
        } catch (SQLException | RuntimeException e) {
            throw new IOException("Cannot read certificate database: " + e.getMessage(), e);
        }
        return result;
    }

    /** In one transaction: drops the certificates that came from trusted lists, stores the given ones and the info values. */
    public synchronized void replaceTrustedServices(List<X509ServiceDbItem> items, Map<String, String> info) throws IOException {
        try {
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM certificates WHERE source <> ?")) {
                ps.setInt(1, TSLServiceTypeIdentifiers.User.getSource());
                ps.executeUpdate();
            }
            for (X509ServiceDbItem item : items) {
                insert(item);
            }
            for (Map.Entry<String, String> e : info.entrySet()) {
                setInfo(e.getKey(), e.getValue());
            }
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            try {
                connection.rollback();
            } catch (SQLException ignored) {
                // the original error is reported
            }
            throw new IOException("Cannot write certificate database: " + e.getMessage(), e);
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
                // the connection is unusable; the next call reports it
            }
        }
    }

    /** A named info value, or null. */
    public synchronized String getInfo(String name) throws IOException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT value FROM info WHERE name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IOException("Cannot read certificate database: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // closing is best effort
            }
            connection = null;
        }
    }

    private void setInfo(String name, String value) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT OR REPLACE INTO info (name, value) VALUES (?, ?)")) {
            ps.setString(1, name);
            ps.setString(2, value);
            ps.executeUpdate();
        }
    }

    private void insert(X509ServiceDbItem item) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO certificates (sha256, source, service_type, subject, der) VALUES (?, ?, ?, ?, ?)")) {
            byte[] der = item.getCertificate().getEncoded();
            ps.setString(1, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(der)));
            ps.setInt(2, item.getServiceType().getSource());
            ps.setString(3, item.getServiceType().name());
            ps.setString(4, item.getCertificate().getSubjectX500Principal().getName());
            ps.setBytes(5, der);
            ps.executeUpdate();
        } catch (java.security.GeneralSecurityException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    static X509Certificate parse(byte[] der) throws IOException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (java.security.cert.CertificateException e) {
            throw new IOException("Bad certificate in database: " + e.getMessage(), e);
        }
    }
}
