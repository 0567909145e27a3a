/*
 * Checks that SignatureFacade writes valid ASiC containers by opening the output zips and
 * verifying what is inside them. The request helper writes the sample files into the JUnit temp
 * directory and points the output at a "bundle" file under out. The entries helper checks the
 * mimetype entry and returns every entry by name. The CAdES parts are checked with Bouncy Castle
 * through PadesTestData.verify, and the XAdES parts with the JDK XML signature API through
 * xadesValid.
 */
package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;

import it.actalis.ellips.capi.asic.ASiCSignatureType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class AsicSignatureFacadeTest {

    /**
     * XMLDSig namespace, used to find Signature and DigestValue elements regardless of their
     * prefix.
     */
    private static final String DS = XMLSignature.XMLNS;

    /**
     * Fresh per test: the sources sit at its root, and the containers go to its out subfolder.
     */
    @TempDir
    Path dir;

    @Test
    void asicsMakesOneContainerAFileWithADetachedCades() throws Exception {
        // ASICS signs each file on its own, so one request with two files should give two
        // containers.
        OperationResult result = SignatureFacade.sign(request(SignatureFacade.SignatureType.ASICS, ".asics", "one.txt", "two.xml"));
        assertEquals(StatusLevel.SUCCESS, result.getStatus().getLevel());
        for (String name : List.of("one.txt", "two.xml")) {
            // Each container is named after the part of the file name before the first dot:
            // "two.xml" gives out/two.asics.
            Map<String, byte[]> zip = entries(PadesTestData.out(dir, name.substring(0, name.indexOf('.')) + ".asics"), "application/vnd.etsi.asic-s+zip");
            // The LinkedHashMap keeps zip order, so this also fixes the entry order: mimetype
            // first, then the data file, then the signature.
            assertEquals(List.of("mimetype", name, "META-INF/signature.p7s"), new ArrayList<>(zip.keySet()));
            assertArrayEquals(content(name), zip.get(name));
            // The .p7s is detached, so the file bytes from the zip are supplied as the signed
            // content.
            assertTrue(PadesTestData.verify(new CMSSignedData(new CMSProcessableByteArray(zip.get(name)), zip.get("META-INF/signature.p7s"))));
        }
    }

    @Test
    void asiceHoldsEveryFileAndASignatureForEach() throws Exception {
        // Certificate used to check the XAdES signatures directly by its public key.
        X509Certificate cert = (X509Certificate) PadesTestData.keyStore().getCertificate(PadesTestData.ALIAS);
        // Runs one ASICE request per container signature kind, each time with both files bundled
        // into the same bundle.asice.
        for (ASiCSignatureType kind : ASiCSignatureType.values()) {
            SignatureRequest request = request(SignatureFacade.SignatureType.ASICE, ".asice", "one.txt", "two.xml");
            request.setAsicSignatureType(kind);
            assertEquals(StatusLevel.SUCCESS, SignatureFacade.sign(request).getStatus().getLevel());

            Map<String, byte[]> zip = entries(PadesTestData.out(dir, "bundle.asice"), "application/vnd.etsi.asic-e+zip");
            // Removed so that the next kind's run writes and reads its own container at this path,
            // not the one left by the previous run.
            PadesTestData.out(dir, "bundle.asice").delete();
            String[] names = {"one.txt", "two.xml"};
            for (int i = 0; i < names.length; i++) {
                assertArrayEquals(content(names[i]), zip.get(names[i]));
                if (kind == ASiCSignatureType.CADES) {
                    // Entries are numbered from 1 with a "00" prefix: i = 0 reads
                    // ASiCManifest001.xml and signature001.p7s.
                    byte[] manifest = zip.get("META-INF/ASiCManifest00" + (i + 1) + ".xml");
                    // "*" matches any namespace; only the first DataObjectReference is read, since
                    // each manifest is expected to cover one file.
                    Element reference = (Element) parse(manifest).getElementsByTagNameNS("*", "DataObjectReference").item(0);
                    assertEquals(names[i], reference.getAttribute("URI"));
                    // The manifest must carry the Base64 SHA-256 of the exact file bytes stored in
                    // the zip.
                    String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content(names[i])));
                    assertEquals(digest, reference.getElementsByTagNameNS(DS, "DigestValue").item(0).getTextContent());
                    // The CAdES signature covers the manifest rather than the file, so the
                    // manifest bytes are the detached content.
                    assertTrue(PadesTestData.verify(new CMSSignedData(new CMSProcessableByteArray(manifest), zip.get("META-INF/signature00" + (i + 1) + ".p7s"))));
                } else {
                    // Every other kind is checked as an XML signature in
                    // META-INF/signatures00N.xml, resolved against the zip entries.
                    assertTrue(xadesValid(zip.get("META-INF/signatures00" + (i + 1) + ".xml"), zip, cert));
                }
            }
        }
    }

    // XAdES references: the file by its entry name, the signed properties by Id.
    private static boolean xadesValid(byte[] signatures, Map<String, byte[]> zip, X509Certificate cert) throws Exception {
        Document xml = parse(signatures);
        // Without a schema the parser treats no attribute as an ID, so every Id attribute is
        // marked by hand; otherwise "#..." references to the signed properties would not resolve.
        NodeList all = xml.getElementsByTagNameNS("*", "*");
        for (int j = 0; j < all.getLength(); j++) {
            if (((Element) all.item(j)).hasAttribute("Id")) {
                ((Element) all.item(j)).setIdAttribute("Id", true);
            }
        }
        // Validates the first ds:Signature with the test certificate's key, whatever KeyInfo the
        // signature carries.
        DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), xml.getElementsByTagNameNS(DS, "Signature").item(0));
        // Default dereferencer, kept as the fallback for same-document references.
        URIDereferencer same = XMLSignatureFactory.getInstance("DOM").getURIDereferencer();
        // A reference whose URI equals an entry name, for example "one.txt", is served the raw
        // entry bytes; all other URIs go to the default.
        context.setURIDereferencer((reference, ctx) -> zip.containsKey(reference.getURI())
                ? new OctetStreamData(new ByteArrayInputStream(zip.get(reference.getURI())))
                : same.dereference(reference, ctx));
        // Core validation checks the signature value and every reference digest; a mismatch
        // returns false rather than throwing.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    /**
     * The destination name is the source name up to its first dot, with the container extension
     * added.
     */
    private SignatureRequest request(SignatureFacade.SignatureType type, String extension, String... names) throws Exception {
        List<FileToSign> files = new ArrayList<>();
        for (String name : names) {
            File source = dir.resolve(name).toFile();
            Files.write(source.toPath(), content(name));
            FileToSign file = new FileToSign(source);
            file.setDestinationFileName(name.substring(0, name.indexOf('.')));
            file.setDestinationFileExtension(extension);
            files.add(file);
        }
        SignatureRequest request = PadesTestData.request(type, dir, files);
        // Only the ASICE path uses this bundle; its name and extension produce out/bundle.asice,
        // and the ASICS test ignores it.
        FileToSign bundle = new FileToSign(PadesTestData.out(dir, "bundle"));
        bundle.setDestinationFileName("bundle");
        bundle.setDestinationFileExtension(extension);
        request.setAsiceFileToSign(bundle);
        return request;
    }

    private static byte[] content(String name) {
        // Fixed content lets the tests compare the extracted entries byte for byte; .xml names get
        // a small well-formed document.
        return name.endsWith(".xml") ? "<doc>two</doc>".getBytes(StandardCharsets.UTF_8) : ("text of " + name).getBytes(StandardCharsets.UTF_8);
    }

    // The entries in zip order; the first must be the stored mimetype.
    private static Map<String, byte[]> entries(File container, String mimeType) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(container)) {
            // Enumeration order is the order of the entries in the zip, so this is the entry
            // written first.
            ZipEntry first = zip.entries().nextElement();
            assertEquals("mimetype", first.getName());
            // STORED means uncompressed, so the media type can be read at a fixed offset without
            // inflating.
            assertEquals(ZipEntry.STORED, first.getMethod());
            // Every entry, mimetype included, is read fully into memory while the ZipFile is still
            // open.
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
            }
        }
        // The mimetype content must be exactly the expected media type, read as ASCII.
        assertEquals(mimeType, new String(entries.get("mimetype"), StandardCharsets.US_ASCII));
        return entries;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getElementsByTagNameNS and for namespace-aware XML signature unmarshalling.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }
}
