package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.utils.CardRemoteTestData;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** Key store, requests, PDFs and signature checks made at run time for the signing tests. */
final class PadesTestData {

    /**
     * Alias and password shared by the key entry and every request built here, so requests open
     * the key unless a test changes the password.
     */
    static final String ALIAS = "signer";
    static final String PASSWORD = "storepw";
    /**
     * Built once, then shared by every test in the JVM; the synchronized accessor keeps concurrent
     * first calls from building two.
     */
    private static KeyStore keyStore;

    /** The signing key store of the tests, made on first use. */
    static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            KeyPair keys = CardRemoteTestData.keyPair();
            keyStore = KeyStore.getInstance("PKCS12");
            // A KeyStore must be loaded before use; loading with null creates an empty store.
            keyStore.load(null, null);
            // The key entry's password is PASSWORD, the same value request() passes as the key
            // store password.
            keyStore.setKeyEntry(ALIAS, keys.getPrivate(), PASSWORD.toCharArray(),
                    new X509Certificate[] {CardRemoteTestData.certificate("Anna Test", 10, keys)});
        }
        return keyStore;
    }

    /** A request signing the files with the key store into DIR/out. */
    static SignatureRequest request(SignatureFacade.SignatureType type, java.nio.file.Path dir, List<FileToSign> files) throws Exception {
        File out = dir.resolve("out").toFile();
        // The result is ignored, so an out folder left by an earlier call is reused.
        out.mkdirs();
        SignatureRequest request = new SignatureRequest();
        request.setSignatureType(type);
        request.setKeyStore(keyStore());
        request.setAlias(ALIAS);
        request.setKeyStorePassword(PASSWORD);
        // Copied into a new list so the request holds its own mutable list even when the caller
        // passes an immutable List.of.
        request.setFileToSign(new ArrayList<>(files));
        request.setDestinationFolder(out);
        return request;
    }

    /** DIR/out/NAME, where the requests write. */
    static File out(java.nio.file.Path dir, String name) {
        return dir.resolve("out").resolve(name).toFile();
    }

    /** A PDF to sign, written as NAME_signed.pdf. */
    static FileToSign toSign(File source) {
        FileToSign file = new FileToSign(source);
        // "good.pdf" becomes "good_signed" plus ".pdf"; note that replace acts on every ".pdf" in
        // the name.
        file.setDestinationFileName(source.getName().replace(".pdf", "_signed"));
        file.setDestinationFileExtension(".pdf");
        return file;
    }

    /** DIR/NAME.pdf of the given pages; with a user password it opens only with that password. */
    static FileToSign pdf(java.nio.file.Path dir, String name, int pages, String userPassword) throws Exception {
        File file = dir.resolve(name + ".pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            if (userPassword != null) {
                // The owner password is derived from the user password so the two differ; the
                // default AccessPermission is used.
                document.protect(new StandardProtectionPolicy("owner-" + userPassword, userPassword, new AccessPermission()));
            }
            document.save(file);
        }
        return toSign(file);
    }

    /** Checks that every signature verifies over its byte range and returns the signature field names. */
    static List<String> verifiedFields(File pdf, String password) throws Exception {
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        List<String> fields = new ArrayList<>();
        // An unprotected file is opened with the empty password.
        try (PDDocument document = Loader.loadPDF(bytes, password == null ? "" : password)) {
            for (PDSignature signature : document.getSignatureDictionaries()) {
                // getContents reads the DER CMS blob from the signature's /Contents.
                ContentInfo info = ContentInfo.getInstance(new ASN1InputStream(signature.getContents(bytes)).readObject());
                // The signed content is the file bytes covered by the signature's byte range,
                // which makes this a detached CMS check.
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), info);
                assertTrue(verify(cms), "signature of " + pdf.getName() + " verifies");
            }
            // Names come from the whole AcroForm field tree, which in these test PDFs holds only
            // the signature fields.
            document.getDocumentCatalog().getAcroForm().getFieldTree().forEach(f -> fields.add(f.getFullyQualifiedName()));
        }
        return fields;
    }

    static boolean verify(CMSSignedData cms) throws Exception {
        for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
            // The signer certificate must be embedded in the CMS; the first match is used.
            X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
                return false;
            }
        }
        // Returns false for a CMS with no signers, so an empty signature does not pass as valid.
        return !cms.getSignerInfos().getSigners().isEmpty();
    }
}
