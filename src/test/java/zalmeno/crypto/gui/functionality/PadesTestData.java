package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Key store, PDFs and signature checks made at run time for the PAdES and ASiC tests. */
final class PadesTestData {

    static final String ALIAS = "signer";
    static final String PASSWORD = "storepw";

    private PadesTestData() {
    }

    static KeyStore keyStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Anna Test,O=Test,C=IT");
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.TEN, new Date(now - 86_400_000L), new Date(now + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, keys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] {cert});
        return keyStore;
    }

    /** A PDF of the given pages; with a user password it opens only with that password. */
    static File pdf(File file, int pages, String userPassword) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            if (userPassword != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-" + userPassword, userPassword, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                document.protect(policy);
            }
            document.save(file);
        }
        return file;
    }

    /** Checks that every signature verifies over its byte range and returns the signature field names. */
    static List<String> verifiedFields(File pdf, String password) throws Exception {
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        List<String> fields = new ArrayList<>();
        try (PDDocument document = Loader.loadPDF(bytes, password == null ? "" : password)) {
            for (PDSignature signature : document.getSignatureDictionaries()) {
                ContentInfo info = ContentInfo.getInstance(new ASN1InputStream(signature.getContents(bytes)).readObject());
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), info);
                assertTrue(verify(cms), "signature of " + pdf.getName() + " verifies");
            }
            document.getDocumentCatalog().getAcroForm().getFieldTree().forEach(f -> fields.add(f.getFullyQualifiedName()));
        }
        return fields;
    }

    static boolean verify(CMSSignedData cms) throws Exception {
        for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
            X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
                return false;
            }
        }
        return !cms.getSignerInfos().getSigners().isEmpty();
    }
}
