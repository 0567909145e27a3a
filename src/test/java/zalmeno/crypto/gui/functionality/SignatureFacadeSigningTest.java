/*
 * Runs SignatureFacade.sign end to end for CAdES, XAdES, timestamped CAdES and TSD, and checks the
 * outputs with Bouncy Castle and the JDK XML signature API. A LocalTsaServer started once for the
 * class answers the timestamp requests, and the signing key comes from PadesTestData. Requests set
 * no destination folder, so each output is read from the temp directory next to its source. The
 * file() helper reuses an existing file of the same name, which lets a later request take an
 * earlier output as its input.
 */
package zalmeno.crypto.gui.functionality;

import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOperation;
import it.actalis.ellips.capi.tsa.TSAData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.functionality.SignatureFacade.SignatureType;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.stubs.tsa.LocalTsaServer;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** CAdES, XAdES, timestamps and TSD through SignatureFacade.sign, against a TSA started on 127.0.0.1. */
class SignatureFacadeSigningTest {

    /**
     * Shared PadesTestData store, used both to sign and to compare the embedded XAdES certificate.
     */
    private static KeyStore keyStore;
    private static LocalTsaServer tsa;

    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        keyStore = PadesTestData.keyStore();
        // Port 0 lets the system pick a free port, which getUrl then reports; the server accepts
        // only the account configured here.
        tsa = new LocalTsaServer(0, "tsauser", "tsapass").start();
    }

    @AfterAll
    static void tearDown() {
        // Stops the server once all tests in the class have run.
        tsa.close();
    }

    private FileToSign file(String name, String content, String extension) throws Exception {
        Path path = dir.resolve(name);
        // An existing file keeps its content, so file("a.txt.p7m", "", ...) takes the signed
        // output of an earlier request as input.
        if (!Files.exists(path)) {
            Files.writeString(path, content);
        }
        FileToSign file = new FileToSign(path.toFile());
        String fileName = path.getFileName().toString();
        // Only a name ending in the extension loses its last extension: "a.txt" with ".p7m" keeps
        // "a.txt" and yields a.txt.p7m, while "a.txt.p7m" becomes "a.txt" and writes back to the
        // same name.
        file.setDestinationFileName(fileName.endsWith(extension) ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName);
        file.setDestinationFileExtension(extension);
        return file;
    }

    /**
     * A null mode leaves the facade's default mode; no destination folder is set.
     */
    private static SignatureRequest request(SignatureType type, SignatureMode mode, FileToSign... files) {
        SignatureRequest request = new SignatureRequest();
        request.setSignatureType(type);
        request.setSignatureMode(mode);
        request.setKeyStore(keyStore);
        request.setAlias(PadesTestData.ALIAS);
        request.setKeyStorePassword(PadesTestData.PASSWORD);
        request.setFileToSign(new ArrayList<>(List.of(files)));
        return request;
    }

    private static TSAData tsaData(String password) {
        TSAData data = new TSAData();
        data.setTSAUrl(tsa.getUrl());
        data.setTSAUser("tsauser");
        data.setTSAPassword(password);
        return data;
    }

    /**
     * Recurses into counter-signatures, so every signer at every depth must verify against its own
     * embedded certificate.
     */
    private static void assertSignersVerify(CMSSignedData signed, SignerInformationStore signers) throws Exception {
        for (SignerInformation signer : signers.getSigners()) {
            X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            assertSignersVerify(signed, signer.getCounterSignatures());
        }
    }

    @Test
    void cadesSignsAttachedAndDetachedThenAddsAndCounterSigns() throws Exception {
        FileToSign a = file("a.txt", "first document", ".p7m");
        FileToSign b = file("b.txt", "second document", ".p7m");
        // Both files are signed with the default attached mode.
        OperationResult result = SignatureFacade.sign(request(SignatureType.CADES, null, a, b));
        assertEquals(StatusLevel.SUCCESS, result.getStatus().getLevel());
        CMSSignedData signed = new CMSSignedData(Files.readAllBytes(dir.resolve("a.txt.p7m")));
        assertSignersVerify(signed, signed.getSignerInfos());
        // Attached mode embeds the original bytes.
        assertEquals("first document", new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8));

        // b.txt already exists, so the empty content is ignored and b.txt is signed again,
        // detached, into b.txt.sig.
        assertEquals(StatusLevel.SUCCESS, SignatureFacade.sign(request(SignatureType.CADES, SignatureMode.DETACHED, file("b.txt", "", ".sig"))).getStatus().getLevel());
        // A detached signature carries no content, so the original bytes are supplied to verify
        // it.
        CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(Files.readAllBytes(b.toPath())), Files.readAllBytes(dir.resolve("b.txt.sig")));
        assertTrue(detached.isDetachedSignature());
        assertSignersVerify(detached, detached.getSignerInfos());

        // The signed file as PEM goes through the input filter; the result replaces it in place.
        Path p7m = dir.resolve("a.txt.p7m");
        // Rewrites the DER file as PEM, using MIME Base64 between PKCS7 armor lines.
        Files.writeString(p7m, "-----BEGIN PKCS7-----\n" + Base64.getMimeEncoder().encodeToString(Files.readAllBytes(p7m)) + "\n-----END PKCS7-----\n");
        // With ".p7m" the destination is a.txt.p7m again, the same file as the input.
        SignatureRequest add = request(SignatureType.CADES, null, file("a.txt.p7m", "", ".p7m"));
        add.setSigantureOpertation(SignatureOperation.ADD_SIGN);
        assertEquals(StatusLevel.SUCCESS, SignatureFacade.sign(add).getStatus().getLevel());
        SignatureRequest counter = request(SignatureType.CADES, null, file("a.txt.p7m", "", ".p7m"));
        counter.setSigantureOpertation(SignatureOperation.COUNTER_SIGN);
        // Path "1" selects the signer at index 1, the one just added, which the count check below
        // confirms.
        counter.setSignerPath("1");
        assertEquals(StatusLevel.SUCCESS, SignatureFacade.sign(counter).getStatus().getLevel());
        // Apply-TSD wraps only new signatures; an added signature still lands in the file.
        SignatureRequest addTsd = request(SignatureType.CADES, null, file("a.txt.p7m", "", ".p7m"));
        addTsd.setSigantureOpertation(SignatureOperation.ADD_SIGN);
        addTsd.setApplyTsd(true);
        // At this point the file should hold the original, the added and this third signer.
        assertEquals(StatusLevel.SUCCESS, SignatureFacade.sign(addTsd).getStatus().getLevel());

        signed = new CMSSignedData(Files.readAllBytes(p7m));
        List<SignerInformation> signers = new ArrayList<>(signed.getSignerInfos().getSigners());
        // Expected order: the original signature, the first added one, then the one added with
        // TSD.
        assertEquals(3, signers.size());
        assertEquals(0, signers.get(0).getCounterSignatures().size());
        // The counter-signature sits under the signer that was added first.
        assertEquals(1, signers.get(1).getCounterSignatures().size());
        assertSignersVerify(signed, signed.getSignerInfos());
    }

    @Test
    void xadesRetriesInThePermittedModeAndKeepsIt() throws Exception {
        FileToSign text = file("c.txt", "plain text", ".xml");
        FileToSign xml = file("d.xml", "<doc><item>x</item></doc>", ".xml");
        // The request asks for enveloped mode for both files.
        SignatureRequest request = request(SignatureType.XADES, SignatureMode.ENVELOPED, text, xml);
        assertEquals(StatusLevel.SUCCESS, SignatureFacade.sign(request).getStatus().getLevel());
        // Plain text cannot hold an enveloped signature: it is retried enveloping, and so is the next file.
        for (String name : new String[]{"c.txt.xml", "d(1).xml"}) {
            Document doc = parse(dir.resolve(name));
            assertEquals(XMLSignature.XMLNS, doc.getDocumentElement().getNamespaceURI(), name);
            assertXmlSignaturesValid(doc);
        }
        // A fresh request whose only file is XML: the enveloped mode is kept for it.
        SignatureRequest enveloped = request(SignatureType.XADES, SignatureMode.ENVELOPED, file("e.xml", "<doc>y</doc>", ".xml"));
        SignatureFacade.sign(enveloped);
        // e.xml already exists, so the output takes the (1) suffix.
        Document doc = parse(dir.resolve("e(1).xml"));
        // An enveloped signature keeps the document's own root element.
        assertEquals("doc", doc.getDocumentElement().getLocalName());
        assertXmlSignaturesValid(doc);
    }

    private static Document parse(Path path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(path.toFile());
        // Id attributes are marked as IDs so references to the signed properties resolve during
        // validation.
        NodeList all = doc.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.hasAttribute("Id")) {
                element.setIdAttribute("Id", true);
            }
        }
        return doc;
    }

    private static void assertXmlSignaturesValid(Document doc) throws Exception {
        NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // Exactly one signature per output file.
        assertEquals(1, signatures.getLength());
        Element certElement = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0);
        X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
            .generateCertificate(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(certElement.getTextContent())));
        // The certificate embedded in the signature must be the test signer's own certificate.
        assertEquals(keyStore.getCertificate(PadesTestData.ALIAS), cert);
        // The signer's key is supplied directly, so validation does not depend on how KeyInfo is
        // resolved.
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), signatures.item(0));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }

    @Test
    void timestampLevelTAndTsdUseTheTsaAccount() throws Exception {
        SignatureRequest request = request(SignatureType.CADES, null, file("f.txt", "timestamped", ".p7m"));
        // Level T adds a signature timestamp obtained from the TSA given in the TSAData.
        request.setSignatureLevel(SignatureLevel.T);
        request.setTsaData(tsaData("tsapass"));
        assertEquals(StatusLevel.SUCCESS, SignatureFacade.sign(request).getStatus().getLevel());
        SignerInformation signer = new CMSSignedData(Files.readAllBytes(dir.resolve("f.txt.p7m"))).getSignerInfos().iterator().next();
        // The token is the first value of the unsigned signature-timestamp attribute, re-read as a
        // CMS structure.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
            .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        // validate throws if the token does not verify against the local TSA's certificate.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));
        // The token must timestamp the SHA-256 of this signer's signature value.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());

        // This TSD request sets no TSAData, so the TSA address, account and password are set here
        // in ClientProperties at USER priority.
        ClientProperties properties = ClientProperties.getInstance();
        properties.set(ServerProperties.TSA_SERVER_ADDRESS, tsa.getUrl(), ClientProperties.Priority.USER);
        properties.set(ServerProperties.TSA_ACCOUNT, "tsauser", ClientProperties.Priority.USER);
        properties.set(ServerProperties.TSA_PASSWORD, "tsapass", ClientProperties.Priority.USER);
        properties.set(ServerProperties.TSA_POLICY, "", ClientProperties.Priority.USER);
        SignatureRequest tsd = request(SignatureType.TSD, null, file("g.txt", "wrapped", ".tsd"));
        // Together with the TSD type, this makes the facade wrap the file in a TSD.
        tsd.setApplyTsd(true);
        assertEquals(StatusLevel.SUCCESS, SignatureFacade.sign(tsd).getStatus().getLevel());
        CMSTimeStampedData timeStamped = new CMSTimeStampedData(Files.readAllBytes(dir.resolve("g.txt.tsd")));
        // The TSD records the source file's name.
        assertEquals("g.txt", timeStamped.getFileName());
        // The wrapped content is an attached CMS signature of the source.
        CMSSignedData inner = new CMSSignedData(timeStamped.getContent());
        assertEquals("wrapped", new String((byte[]) inner.getSignedContent().getContent(), StandardCharsets.UTF_8));
        TimeStampToken tsdToken = timeStamped.getTimeStampTokens()[0];
        tsdToken.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));
        // Checks that the token's imprint matches the digest of the wrapped content.
        timeStamped.validate(new JcaDigestCalculatorProviderBuilder().build(), tsdToken.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void tsaFailuresMarkOnlyTheFileWith93003Or93004() throws Exception {
        SignatureRequest request = request(SignatureType.CADES, null, file("h.txt", "h", ".p7m"));
        request.setSignatureLevel(SignatureLevel.T);
        // The TSA rejects the wrong password, giving file code 93003, and no output is written.
        request.setTsaData(tsaData("wrong"));
        OperationResult result = SignatureFacade.sign(request);
        assertEquals(StatusLevel.ERROR, result.getStatus().getLevel());
        assertEquals(93003, result.getFiles().get(0).getSignResult().getCode());
        assertFalse(Files.exists(dir.resolve("h.txt.p7m")));

        TSAData unreachable = tsaData("tsapass");
        // Binds a free loopback port and closes it again, so the URL points at a port with nothing
        // listening.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            unreachable.setTSAUrl("http://127.0.0.1:" + closed.getLocalPort() + "/tsa");
        }
        request = request(SignatureType.CADES, null, file("h.txt", "h", ".p7m"));
        request.setSignatureLevel(SignatureLevel.T);
        request.setTsaData(unreachable);
        // An unreachable TSA gives code 93004 for the file.
        assertEquals(93004, SignatureFacade.sign(request).getFiles().get(0).getSignResult().getCode());
    }

    @Test
    void missingRequestFieldsGiveAnErrorResult() throws Exception {
        FileToSign a = file("i.txt", "i", ".p7m");
        List<SignatureRequest> requests = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            requests.add(request(SignatureType.CADES, null, a));
        }
        // Each of the five requests lacks exactly one field; all of them must fail with the same
        // code, 1001.
        requests.get(0).setSignatureType(null);
        requests.get(1).setKeyStore(null);
        requests.get(2).setAlias(null);
        requests.get(3).setKeyStorePassword(null);
        requests.get(4).setFileToSign(new ArrayList<>());
        for (SignatureRequest request : requests) {
            OperationResult result = SignatureFacade.sign(request);
            assertEquals(StatusLevel.ERROR, result.getStatus().getLevel());
            assertEquals(1001, result.getStatus().getCode());
        }
        SignatureRequest lt = request(SignatureType.CADES, null, a);
        // Level LT with nothing else set must fail the whole request and leave no output.
        lt.setSignatureLevel(SignatureLevel.LT);
        assertEquals(StatusLevel.ERROR, SignatureFacade.sign(lt).getStatus().getLevel());
        assertFalse(Files.exists(dir.resolve("i.txt.p7m")));
    }

    @Test
    void keyErrorsStopTheRequestWhileFileErrorsGiveWarning() throws Exception {
        // A key error (2001 wrong password; so too 2014 unknown alias, 10013 expired certificate) is request-wide.
        FileToSign first = file("j.txt", "j", ".p7m");
        FileToSign second = file("k.txt", "k", ".p7m");
        SignatureRequest request = request(SignatureType.CADES, null, first, second);
        request.setKeyStorePassword("wrong");
        OperationResult result = SignatureFacade.sign(request);
        assertEquals(StatusLevel.ERROR, result.getStatus().getLevel());
        // The code of the key error becomes the request status.
        assertEquals(2001, result.getStatus().getCode());
        assertNull(second.getSignResult(), "the second file is not tried");
        assertFalse(Files.exists(dir.resolve("j.txt.p7m")));

        // Adding a signature to a file that is not signed fails that file only.
        SignatureFacade.sign(request(SignatureType.CADES, null, file("l.txt", "l", ".p7m")));
        // "m.txt" with ".txt" gives the destination m.txt, the same name as the source.
        FileToSign unsigned = file("m.txt", "not a signature", ".txt");
        FileToSign signed = file("l.txt.p7m", "", ".p7m");
        SignatureRequest add = request(SignatureType.CADES, null, unsigned, signed);
        add.setSigantureOpertation(SignatureOperation.ADD_SIGN);
        result = SignatureFacade.sign(add);
        // One file fails and one succeeds, so the overall level is WARNING.
        assertEquals(StatusLevel.WARNING, result.getStatus().getLevel());
        assertEquals(StatusLevel.ERROR, unsigned.getSignResult().getLevel());
        assertEquals(StatusLevel.SUCCESS, signed.getSignResult().getLevel());
        // The failed file is left unchanged on disk.
        assertEquals("not a signature", Files.readString(unsigned.toPath()));

        SignatureRequest allFail = request(SignatureType.CADES, null, file("m.txt", "", ".txt"));
        allFail.setSigantureOpertation(SignatureOperation.ADD_SIGN);
        // The only file fails, so the overall level is ERROR.
        assertEquals(StatusLevel.ERROR, SignatureFacade.sign(allFail).getStatus().getLevel());
    }

    @Test
    void newSignaturesNeverOverwriteAnOutput() throws Exception {
        // "n.pdf.txt" does not end in ".p7m", so the whole name is kept and the first output is
        // n.pdf.txt.p7m.
        SignatureFacade.sign(request(SignatureType.CADES, null, file("n.pdf.txt", "n", ".p7m")));
        SignatureFacade.sign(request(SignatureType.CADES, null, file("n.pdf.txt", "n", ".p7m")));
        FileToSign third = file("n.pdf.txt", "n", ".p7m");
        SignatureFacade.sign(request(SignatureType.CADES, null, third));
        // The later runs insert the counter before the first dot rather than overwrite, giving
        // n(1) and n(2).
        for (String name : new String[]{"n.pdf.txt.p7m", "n(1).pdf.txt.p7m", "n(2).pdf.txt.p7m"}) {
            assertNotNull(new CMSSignedData(Files.readAllBytes(dir.resolve(name))).getSignedContent(), name);
        }
        // The facade writes the chosen name back into the FileToSign.
        assertEquals("n(2).pdf.txt", third.getDestinationFileName());
        // Signing leaves the source file in place.
        assertTrue(new File(dir.toFile(), "n.pdf.txt").exists());
    }
}
