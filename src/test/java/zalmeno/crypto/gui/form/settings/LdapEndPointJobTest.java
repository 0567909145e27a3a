/*
 * Exercises the end point editor LdapAddEndpointGroup and how LdapEndPointLoader stores end
 * points. folders makes sure work and base folders are set, then reads the loader's private file
 * constants by reflection, and the search test reuses it; each test here starts from deleted files
 * and a fresh load. Edits in the panel stay in memory until the confirm button writes them, and
 * the saved JSON holds the password in a form that differs from the plain text yet loads back to
 * it. A user file is merged over the default file by name, and the merged list is sorted by name.
 */
package zalmeno.crypto.gui.form.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmeno.crypto.gui.ldap.LdapEndPoint;
import zalmeno.crypto.gui.ldap.LdapEndPointLoader;
import zalmeno.crypto.gui.ldap.LdapEndPointV2;
import zalmeno.crypto.gui.ldap.LdapType;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.swt.SWTView;

/** LDAP end points listed, added, edited and deleted in LdapAddEndpointGroup, saved by Confirm. */
class LdapEndPointJobTest {

    /**
     * Set by folders from the loader's static fields and shared with LdapCertificateSearchJobTest.
     */
    static File dataFile;
    static File defaultFile;

    /** The loader fixes its files on first use; folders are set here unless set before. */
    static void folders() throws Exception {
        ClientProperties props = ClientProperties.getInstance();
        // Work and base folder get one temporary directory, and only when no work folder is
        // configured yet.
        if (props.get(AppProperties.WORK_FOLDER, "").isEmpty()) {
            String dir = Files.createTempDirectory("ldap-work").toString();
            props.set(AppProperties.WORK_FOLDER, dir, ClientProperties.Priority.USER);
            props.set(AppProperties.BASE_FOLDER, dir, ClientProperties.Priority.USER);
        }
        // Reading the field initialises LdapEndPointLoader if needed, so the folder properties
        // above must already be set.
        dataFile = (File) staticField("LDAP_DATA_FILE");
        defaultFile = (File) staticField("DEFAULT_LDAP_DATA_FILE");
        // Parent folders are created so saveToFile and Files.move have a directory to write to.
        dataFile.getParentFile().mkdirs();
        defaultFile.getParentFile().mkdirs();
    }

    private static Object staticField(String name) throws Exception {
        // A renamed field makes getDeclaredField throw NoSuchFieldException, failing setup instead
        // of testing the wrong file.
        Field f = LdapEndPointLoader.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @BeforeEach
    void clean() throws Exception {
        folders();
        Files.deleteIfExists(dataFile.toPath());
        Files.deleteIfExists(defaultFile.toPath());
        // Loading after both files are gone means each test starts with nothing from disk.
        LdapEndPointLoader.load();
    }

    private static View openPanel() {
        View view = new View();
        // The panel attaches to the view's root container and is built on the UI thread.
        SWTView.runOnUIThread(() -> new LdapAddEndpointGroup((DivContainer) view.getRoot(), view));
        return view;
    }

    private static LdapEndPointV2 loaded(String name) {
        // Reloads from disk first, so the result is what was saved and not in-memory edits.
        LdapEndPointLoader.load();
        for (LdapEndPoint ep : LdapEndPointLoader.getEndPoints()) {
            if (ep.getName().equals(name)) {
                // The cast expects every entry loaded from the file to be an LdapEndPointV2.
                return (LdapEndPointV2) ep;
            }
        }
        return null;
    }

    @Test
    void addedEndPointIsSavedEncryptedAndLoadsBack() throws Exception {
        View view = openPanel();
        view.command("click ldap_addendpoint_table_button");
        view.command("type ldap_addendpoint_name Local");
        view.command("type ldap_addendpoint_url ldap://127.0.0.1:10389");
        view.command("type ldap_addendpoint_base o=Local,c=IT");
        view.command("type ldap_addendpoint_username cn=reader");
        view.command("type ldap_addendpoint_pwd s3cret");
        view.command("select ldap_addenpoint_combobox BDI_option");
        view.command("check ldap_addendpoint_groupsearch_checkbox");
        view.command("click ldap_modify_button");
        // Modify updates the panel's list only; no file exists until confirm.
        assertFalse(dataFile.exists(), "only Confirm writes");
        view.command("click ldap_addendpoint_confirmbutton");

        String json = Files.readString(dataFile.toPath());
        // The plain password appears nowhere in the file, yet it loads back below.
        assertFalse(json.contains("s3cret"));
        JsonNode node = new ObjectMapper().readTree(json).get(0);
        assertEquals("Local", node.get("name").asText());
        assertNotEquals("s3cret", node.get("password").asText());

        LdapEndPointV2 ep = loaded("Local");
        assertEquals("s3cret", ep.getPassword());
        assertEquals(LdapType.BDI, ep.getLdapType());
        assertTrue(ep.isGroupSearch());
    }

    @Test
    void editDeleteAndDuplicateNames() throws Exception {
        // The five-argument constructor sets no type or group search.
        LdapEndPointLoader.addEndPoint(new LdapEndPointV2("Alpha", "ldap://127.0.0.1:1", "o=A", "", "pa"));
        LdapEndPointLoader.addEndPoint(new LdapEndPointV2("Beta", "ldap://127.0.0.1:2", "o=B", "", "pb"));
        LdapEndPointLoader.saveToFile();
        View view = openPanel();
        // A plain LdapEndPoint, without type and group search, is edited too.
        LdapEndPointLoader.addEndPoint(new LdapEndPoint("Plain", "ldap://127.0.0.1:4", "o=P", "", "pp"));

        // A new name equal to a saved one but for case and spaces is refused and the form stays open.
        view.command("click ldap_addendpoint_table_button");
        // The typed name is " alpha ", equal to "Alpha" once spaces and case are ignored.
        view.command("type ldap_addendpoint_name  alpha ");
        view.command("type ldap_addendpoint_url ldap://127.0.0.1:3");
        view.command("type ldap_addendpoint_base o=C");
        view.command("click ldap_modify_button");
        assertTrue(view.getElementById("ldap_addendpoint_name_errorlabel").isVisible());
        // Still Alpha, Beta and Plain in memory: the refused name was not added.
        assertEquals(3, LdapEndPointLoader.getEndPoints().size());

        // Edit Beta's URL, delete Alpha; Back would drop both, Confirm keeps them.
        view.command("click endpoint_row_beta");
        view.command("type ldap_addendpoint_url ldap://127.0.0.1:22");
        view.command("click ldap_modify_button");
        view.command("click deleteIcon_alpha");
        view.command("click endpoint_row_plain");
        view.command("type ldap_addendpoint_url ldap://127.0.0.1:44");
        view.command("click ldap_modify_button");
        view.command("click ldap_addendpoint_confirmbutton");

        assertEquals(null, loaded("Alpha"));
        assertEquals("ldap://127.0.0.1:22", loaded("Beta").getUrl());
        // Changing the URL kept Beta's stored password.
        assertEquals("pb", loaded("Beta").getPassword());
        assertEquals("ldap://127.0.0.1:44", loaded("Plain").getUrl());
    }

    @Test
    void userFileOverridesDefaultsByName() throws Exception {
        LdapEndPointLoader.addEndPoint(new LdapEndPointV2("Shared", "ldap://127.0.0.1:1", "o=Def", null, null));
        LdapEndPointLoader.addEndPoint(new LdapEndPointV2("Zeta", "ldap://127.0.0.1:9", "o=Z", null, null));
        LdapEndPointLoader.saveToFile();
        // Moving the saved list turns it into the defaults file and leaves no user file.
        Files.move(dataFile.toPath(), defaultFile.toPath());
        LdapEndPointLoader.load();
        // Removing Zeta from the user list does not remove it from the defaults, as the reload
        // shows.
        LdapEndPointLoader.removeEndPoint("Zeta");
        // After Zeta's removal Shared is the only entry, so get(0) is Shared.
        LdapEndPointLoader.getEndPoints().get(0).setUrl("ldap://127.0.0.1:2");
        LdapEndPointLoader.addEndPoint(new LdapEndPointV2("Alpha", "ldap://127.0.0.1:3", "o=A", null, null));
        LdapEndPointLoader.saveToFile();

        LdapEndPointLoader.load();
        List<LdapEndPoint> eps = LdapEndPointLoader.getEndPoints();
        // Defaults come back (Zeta), the user's entry wins (Shared), the list is sorted by name.
        assertEquals(List.of("Alpha", "Shared", "Zeta"), eps.stream().map(LdapEndPoint::getName).toList());
        // Index 1 is Shared in the sorted list, carrying the user's URL rather than the default
        // one.
        assertEquals("ldap://127.0.0.1:2", eps.get(1).getUrl());
        // saveToFile left the defaults file as it was.
        assertTrue(Files.readString(defaultFile.toPath()).contains("o=Z"));
    }
}
