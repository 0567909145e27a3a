package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.pdfpanel.CommonMapDocumentsWithPassword;
import zalmeno.desktop.View;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PadesSignatureFacadeTest {

    private static final String NEXT = "cg_panel_next_pdfPassword";
    private static KeyStore keyStore;

    @TempDir
    Path dir;

    @BeforeAll
    static void keys() throws Exception {
        keyStore = PadesTestData.keyStore();
    }

    @BeforeEach
    void noStoredPasswords() {
        CommonMapDocumentsWithPassword.clear();
    }

    @Test
    void invisibleSignatureAndOnePassPerAppearance() throws Exception {
        FileToSign plain = file(PadesTestData.pdf(dir.resolve("plain.pdf").toFile(), 1, null));
        FileToSign visible = file(PadesTestData.pdf(dir.resolve("visible.pdf").toFile(), 2, null));
        List<CapiPDFApparence> appearances = new ArrayList<>();
        appearances.add(appearance("Firma1", 1));
        appearances.add(appearance("Firma2", 2));
        visible.setPdfAppearances(appearances);

        OperationResult result = SignatureFacade.sign(request(plain, visible));

        assertEquals(StatusLevel.SUCCESS, result.getStatus().getLevel());
        assertEquals(1, PadesTestData.verifiedFields(output("plain"), null).size());
        assertEquals(List.of("Firma1", "Firma2"), PadesTestData.verifiedFields(output("visible"), null));
    }

    @Test
    void protectedPdfAsksForItsPasswordUntilItOpens() throws Exception {
        FileToSign stored = file(PadesTestData.pdf(dir.resolve("stored.pdf").toFile(), 1, "pw-stored"));
        FileToSign asked = file(PadesTestData.pdf(dir.resolve("asked.pdf").toFile(), 1, "pw-asked"));
        CommonMapDocumentsWithPassword.put(stored.getAbsolutePath(), "pw-stored");
        View view = new View();

        CompletableFuture<OperationResult> run = CompletableFuture.supplyAsync(() -> SignatureFacade.sign(request(stored, asked), "body", view));
        // Only the file without a known password is offered; a wrong one brings the dialog back.
        awaitPanel(view);
        assertEquals("asked.pdf", view.getElementById("pdfPasswordPanel_filesName_0").getText());
        assertNull(view.getElementById("pdfPasswordPanel_filesName_1"));
        view.command("type pdfPasswordPanel_passwordTextInput_0 wrong");
        view.command("click " + NEXT);
        awaitPanel(view);
        view.command("type pdfPasswordPanel_passwordTextInput_0 pw-asked");
        view.command("click " + NEXT);
        OperationResult result = run.get(60, TimeUnit.SECONDS);

        assertEquals(StatusLevel.SUCCESS, result.getStatus().getLevel());
        assertEquals(2, result.getFiles().size());
        assertEquals(1, PadesTestData.verifiedFields(output("stored"), "pw-stored").size());
        assertEquals(1, PadesTestData.verifiedFields(output("asked"), "pw-asked").size());
        assertEquals("pw-asked", CommonMapDocumentsWithPassword.get(asked.getAbsolutePath()));
    }

    @Test
    void protectedPdfLeftWithoutPasswordIsDroppedFromTheResult() throws Exception {
        FileToSign locked = file(PadesTestData.pdf(dir.resolve("locked.pdf").toFile(), 1, "secret"));
        FileToSign open = file(PadesTestData.pdf(dir.resolve("open.pdf").toFile(), 1, null));
        View view = new View();

        CompletableFuture<OperationResult> run = CompletableFuture.supplyAsync(() -> SignatureFacade.sign(request(locked, open), "body", view));
        awaitPanel(view);
        view.command("click pdfPasswordPanel_document_sign_ignore_button");
        OperationResult result = run.get(60, TimeUnit.SECONDS);

        assertEquals(List.of(open), result.getFiles());
        assertFalse(output("locked").exists());
        assertEquals(1, PadesTestData.verifiedFields(output("open"), null).size());
        assertNull(view.getElementById(NEXT));
    }

    @Test
    void fileErrorsGiveWarningAndRequestErrorsStopTheLoop() throws Exception {
        File notPdf = dir.resolve("broken.pdf").toFile();
        Files.writeString(notPdf.toPath(), "not a pdf");
        FileToSign broken = file(notPdf);
        FileToSign good = file(PadesTestData.pdf(dir.resolve("good.pdf").toFile(), 1, null));

        OperationResult result = SignatureFacade.sign(request(broken, good));
        assertEquals(StatusLevel.WARNING, result.getStatus().getLevel());
        assertEquals(StatusLevel.ERROR, broken.getSignResult().getLevel());
        assertEquals(StatusLevel.SUCCESS, good.getSignResult().getLevel());

        // A wrong key store password (2001) stops the request before the second file.
        FileToSign first = file(PadesTestData.pdf(dir.resolve("first.pdf").toFile(), 1, null));
        FileToSign second = file(PadesTestData.pdf(dir.resolve("second.pdf").toFile(), 1, null));
        SignatureRequest wrongKey = request(first, second);
        wrongKey.setKeyStorePassword("wrong");
        result = SignatureFacade.sign(wrongKey);
        assertEquals(StatusLevel.ERROR, result.getStatus().getLevel());
        assertNull(second.getSignResult());
        assertFalse(output("first").exists());
    }

    private SignatureRequest request(FileToSign... files) {
        SignatureRequest request = new SignatureRequest();
        request.setSignatureType(SignatureFacade.SignatureType.PADES);
        request.setKeyStore(keyStore);
        request.setAlias(PadesTestData.ALIAS);
        request.setKeyStorePassword(PadesTestData.PASSWORD);
        request.setFileToSign(new ArrayList<>(List.of(files)));
        request.setDestinationFolder(dir.resolve("out").toFile());
        return request;
    }

    private FileToSign file(File source) {
        FileToSign file = new FileToSign(source);
        file.setDestinationFileName(source.getName().replace(".pdf", "_signed"));
        file.setDestinationFileExtension(".pdf");
        dir.resolve("out").toFile().mkdirs();
        return file;
    }

    private File output(String name) {
        return dir.resolve("out").resolve(name + "_signed.pdf").toFile();
    }

    private static CapiPDFApparence appearance(String field, int page) {
        CapiPDFApparence appearance = new CapiPDFApparence(field, page, 40, 40, 180, 50);
        appearance.setReason("Approved");
        appearance.setLocation("Rome");
        return appearance;
    }

    private static void awaitPanel(View view) throws InterruptedException {
        await(() -> view.getElementById(NEXT) != null && view.getElementById("pdfPasswordPanel_passwordTextInput_0") != null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
