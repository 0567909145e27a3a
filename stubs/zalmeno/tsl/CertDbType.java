/* Stand-in for the trusted-list library's certificate database kinds: an SQLite file. */
package zalmeno.tsl;

public enum CertDbType {
    SQLLITE
}
