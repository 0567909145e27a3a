/*
 * Signs PDFs through SignatureFacade.sign and checks the signed copies with
 * PadesTestData.verifiedFields. Password-protected files are signed either with a password stored
 * in CommonMapDocumentsWithPassword or through the password dialog of a View. Because sign with a
 * view waits for the dialog, those tests run it on another thread while the test thread polls the
 * view with awaitPanel and sends typed text and clicks through View.command. Every output is
 * expected at out/NAME_signed.pdf.
 */
package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.pdfpanel.CommonMapDocumentsWithPassword;
import zalmeno.desktop.View;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PadesSignatureFacadeTest {

    /**
     * Element id of the dialog's Next button; awaitPanel treats its presence as the sign that the
     * dialog is shown.
     */
    private static final String NEXT = "cg_panel_next_pdfPassword";

    @TempDir
    Path dir;

    @BeforeEach
    void noStoredPasswords() {
        // The password map is shared across tests; clearing it keeps a password stored by one
        // test, such as the one at the end of the second test, from skipping the dialog in
        // another.
        CommonMapDocumentsWithPassword.clear();
    }

    @Test
    void invisibleSignatureAndOnePassPerAppearance() throws Exception {
        FileToSign plain = PadesTestData.pdf(dir, "plain", 1, null);
        FileToSign visible = PadesTestData.pdf(dir, "visible", 2, null);
        List<CapiPDFApparence> appearances = new ArrayList<>();
        appearances.add(appearance("Firma1", 1));
        appearances.add(appearance("Firma2", 2));
        // Two appearances on a two-page PDF: Firma1 on page 1 and Firma2 on page 2, each expected
        // as a separate signature pass.
        visible.setPdfAppearances(appearances);

        OperationResult result = SignatureFacade.sign(request(plain, visible));

        assertEquals(StatusLevel.SUCCESS, result.getStatus().getLevel());
        // With no appearances the file still gets exactly one signature field.
        assertEquals(1, PadesTestData.verifiedFields(output("plain"), null).size());
        // verifiedFields also asserts that every signature verifies, so this checks both the field
        // names and their order.
        assertEquals(List.of("Firma1", "Firma2"), PadesTestData.verifiedFields(output("visible"), null));
    }

    @Test
    void protectedPdfAsksForItsPasswordUntilItOpens() throws Exception {
        FileToSign stored = PadesTestData.pdf(dir, "stored", 1, "pw-stored");
        FileToSign asked = PadesTestData.pdf(dir, "asked", 2, "pw-asked");
        asked.setPdfAppearances(new ArrayList<>(List.of(appearance("Firma1", 1), appearance("Firma2", 2))));
        // Keyed by absolute path, so only "asked" needs the dialog.
        CommonMapDocumentsWithPassword.put(stored.getAbsolutePath(), "pw-stored");
        View view = new View();

        SignatureRequest request = request(stored, asked);
        // Runs off the test thread because sign waits for input from the view.
        CompletableFuture<OperationResult> run = CompletableFuture.supplyAsync(() -> SignatureFacade.sign(request, "body", view));
        // Only the file without a known password is offered; a wrong one brings the dialog back.
        awaitPanel(view);
        // Row 0 of the dialog lists asked.pdf, which shows that the stored file was not offered.
        assertEquals("asked.pdf", view.getElementById("pdfPasswordPanel_filesName_0").getText());
        view.command("type pdfPasswordPanel_passwordTextInput_0 wrong");
        view.command("click " + NEXT);
        awaitPanel(view);
        view.command("type pdfPasswordPanel_passwordTextInput_0 pw-asked");
        view.command("click " + NEXT);
        // The 60-second bound turns a stuck signing run into a test failure instead of a hang.
        OperationResult result = run.get(60, TimeUnit.SECONDS);

        assertEquals(StatusLevel.SUCCESS, result.getStatus().getLevel());
        assertEquals(2, result.getFiles().size());
        assertEquals(1, PadesTestData.verifiedFields(output("stored"), "pw-stored").size());
        assertEquals(List.of("Firma1", "Firma2"), PadesTestData.verifiedFields(output("asked"), "pw-asked"));
        // The password that opened the file is stored under its absolute path.
        assertEquals("pw-asked", CommonMapDocumentsWithPassword.get(asked.getAbsolutePath()));
    }

    @Test
    void protectedPdfLeftWithoutPasswordIsDroppedFromTheResult() throws Exception {
        FileToSign locked = PadesTestData.pdf(dir, "locked", 1, "secret");
        FileToSign open = PadesTestData.pdf(dir, "open", 1, null);
        View view = new View();

        SignatureRequest request = request(locked, open);
        CompletableFuture<OperationResult> run = CompletableFuture.supplyAsync(() -> SignatureFacade.sign(request, "body", view));
        awaitPanel(view);
        // Ignore skips the locked file instead of giving a password.
        view.command("click pdfPasswordPanel_document_sign_ignore_button");
        OperationResult result = run.get(60, TimeUnit.SECONDS);

        // The skipped file is removed from the result list, not reported as a failure.
        assertEquals(List.of(open), result.getFiles());
        assertFalse(output("locked").exists());
        assertEquals(1, PadesTestData.verifiedFields(output("open"), null).size());
    }

    @Test
    void protectedPdfWithoutDialogIsAnErrorNotASuccess() throws Exception {
        FileToSign locked = PadesTestData.pdf(dir, "nodialog", 1, "secret");

        // Without a view there is no way to ask for the password.
        OperationResult result = SignatureFacade.sign(request(locked));

        // The only file failed, so the overall level is ERROR rather than WARNING.
        assertEquals(StatusLevel.ERROR, result.getStatus().getLevel());
        assertEquals(StatusLevel.ERROR, locked.getSignResult().getLevel());
        assertFalse(output("nodialog").exists());
    }

    private SignatureRequest request(FileToSign... files) throws Exception {
        return PadesTestData.request(SignatureFacade.SignatureType.PADES, dir, List.of(files));
    }

    private File output(String name) {
        // For example, "plain" maps to out/plain_signed.pdf, the name toSign derives from
        // plain.pdf.
        return PadesTestData.out(dir, name + "_signed.pdf");
    }

    private static CapiPDFApparence appearance(String field, int page) {
        CapiPDFApparence appearance = new CapiPDFApparence(field, page, 40, 40, 180, 50);
        appearance.setReason("Approved");
        appearance.setLocation("Rome");
        return appearance;
    }

    private static void awaitPanel(View view) throws InterruptedException {
        // Polls every 50 ms for up to 30 seconds, and fails with "no password dialog" once the
        // deadline passes.
        long end = System.currentTimeMillis() + 30_000;
        // Both the Next button and the first password field must exist before the test may type.
        while (view.getElementById(NEXT) == null || view.getElementById("pdfPasswordPanel_passwordTextInput_0") == null) {
            assertTrue(System.currentTimeMillis() < end, "no password dialog");
            Thread.sleep(50);
        }
    }
}
