/*
 * Keeps one shared list of SourcedCertificate entries, reached through getInstance; getCerts
 * returns the entries of that type through the inherited getList.
 */
package zalmeno.crypto.gui.beans;

import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.crypto.gui.model.handlers.ListHandler;

import java.util.List;

public class DatabaseCertificateListHandler extends ListHandler<SourcedCertificate> {

    private static DatabaseCertificateListHandler instance = new DatabaseCertificateListHandler();

    public static DatabaseCertificateListHandler getInstance() {
        return instance;
    }

    public List<SourcedCertificate> getCerts() {
        return getList(SourcedCertificate.class);
    }
}
