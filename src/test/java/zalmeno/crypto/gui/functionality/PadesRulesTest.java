/*
 * Drives SignatureFacade.sign with PADES requests built by PadesTestData and reads the per-file
 * and overall status levels. It also checks OfficeDocumentConverter, using a shell script named in
 * the tools.otpath system property in place of the real conversion tool. The @AfterEach hook
 * resets that property and the converter's cache so that neither leaks into other tests.
 */
package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.utils.OfficeDocumentConverter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the PAdES loop rests on: per-file and request-wide errors, Office conversion. */
class PadesRulesTest {

    @TempDir
    Path dir;

    @AfterEach
    void restore() {
        // The cache is static, so converted files from one test would otherwise be served to the
        // next.
        OfficeDocumentConverter.clearCache();
        System.clearProperty("tools.otpath");
    }

    @Test
    void fileErrorsGiveWarningAndRequestErrorsStopTheLoop() throws Exception {
        File notPdf = dir.resolve("broken.pdf").toFile();
        // The name ends in .pdf but the bytes are not a PDF, so loading fails for this file alone.
        Files.writeString(notPdf.toPath(), "not a pdf");
        FileToSign broken = PadesTestData.toSign(notPdf);
        FileToSign good = PadesTestData.pdf(dir, "good", 1, null);

        OperationResult result = SignatureFacade.sign(request(broken, good));
        // One failed file next to a successful one gives WARNING overall, not ERROR.
        assertEquals(StatusLevel.WARNING, result.getStatus().getLevel());
        assertEquals(StatusLevel.ERROR, broken.getSignResult().getLevel());
        assertEquals(StatusLevel.SUCCESS, good.getSignResult().getLevel());

        // A wrong key store password (2001) stops the request before the second file.
        FileToSign first = PadesTestData.pdf(dir, "first", 1, null);
        FileToSign second = PadesTestData.pdf(dir, "second", 1, null);
        SignatureRequest wrongKey = request(first, second);
        // Only the password differs from a request that would succeed.
        wrongKey.setKeyStorePassword("wrong");
        result = SignatureFacade.sign(wrongKey);
        assertEquals(StatusLevel.ERROR, result.getStatus().getLevel());
        // A null sign result shows that the second file was never attempted.
        assertNull(second.getSignResult());
    }

    @Test
    void convertsOnceARunAndClearCacheDeletesTheResults() throws Exception {
        // A conversion tool that copies the source, logs each call and fails on names containing "bad".
        File log = dir.resolve("calls.log").toFile();
        File tool = dir.resolve("tool.sh").toFile();
        // The script gets the command as $1, the source as $2 and the target as $3. It writes one
        // log line per call, exits 2 for sources matching *bad*, and exits 1 for any command other
        // than convert.
        Files.writeString(tool.toPath(), "#!/bin/sh\necho \"$@\" >> '" + log + "'\n"
                + "case \"$2\" in *bad*) exit 2;; esac\n[ \"$1\" = convert ] && cp \"$2\" \"$3\" && exit 0\nexit 1\n");
        // Asserted so that a filesystem without execute permission fails here rather than later in
        // convert.
        assertTrue(tool.setExecutable(true));
        System.setProperty("tools.otpath", tool.getAbsolutePath());
        FileToSign doc = new FileToSign(Files.writeString(dir.resolve("letter.docx"), "office bytes").toFile());

        File pdf = OfficeDocumentConverter.convert(doc);
        // The second call must return the same cached File object, without running the tool again.
        assertSame(pdf, OfficeDocumentConverter.convert(doc));
        assertArrayEquals("office bytes".getBytes(), Files.readAllBytes(pdf.toPath()));
        // One log line means the script ran once across both convert calls.
        assertEquals(1, Files.readAllLines(log.toPath()).size());

        FileToSign bad = new FileToSign(Files.writeString(dir.resolve("bad.docx"), "x").toFile());
        // A nonzero exit from the tool surfaces as an IOException.
        assertThrows(IOException.class, () -> OfficeDocumentConverter.convert(bad));

        OfficeDocumentConverter.clearCache();
        // Clearing the cache also deletes the converted PDF from disk.
        assertFalse(pdf.exists());
    }

    private SignatureRequest request(FileToSign... files) throws Exception {
        return PadesTestData.request(SignatureFacade.SignatureType.PADES, dir, List.of(files));
    }
}
