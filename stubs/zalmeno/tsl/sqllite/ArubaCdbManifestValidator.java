/* Stand-in for the trusted-list library's manifest check of an SQLite certificate database: the
 * file's manifest row must name this database layout, so that a foreign file is refused. */
package zalmeno.tsl.sqllite;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ArubaCdbManifestValidator {

    public static final String FORMAT = "zalmeno-cdb-1";

    public void validate(Connection connection) throws IOException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT value FROM info WHERE name = ?")) {
            ps.setString(1, "format");
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || !FORMAT.equals(rs.getString(1))) {
                    throw new IOException("Not a certificate database of format " + FORMAT);
                }
            }
        } catch (SQLException e) {
            throw new IOException("Not a certificate database: " + e.getMessage(), e);
        }
    }
}
