/* Stand-in for the crypto library's ASiC packer (ETSI EN 319 162-1): a zip whose first entry is the stored
   "mimetype", then the files, then META-INF with the signatures made by the CAdES or XAdES generator.
   ASiC-S: one file and META-INF/signature.p7s (detached CAdES) or META-INF/signatures.xml (XAdES).
   ASiC-E: every file, and for each its own signature: with CAdES an META-INF/ASiCManifestNNN.xml naming the
   file with its digest and META-INF/signatureNNN.p7s over that manifest; with XAdES META-INF/signaturesNNN.xml
   referencing the file, plus META-INF/manifest.xml listing the files. */
package it.actalis.ellips.capi.asic.generator;

import it.actalis.ellips.capi.asic.ASiCFormat;
import it.actalis.ellips.capi.asic.ASiCSignatureType;
import it.actalis.ellips.capi.asic.MutableASiCOptions;
import it.actalis.ellips.capi.cms.CadesSignatureGenerator;
import it.actalis.ellips.capi.cms.CadesSignatureOptions;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOptions;
import it.actalis.ellips.capi.xades.XadesSignatureGenerator;
import it.actalis.ellips.capi.xades.XadesSignatureOptions;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ASiCGenerator {

    public static final String ASIC_NS = "http://uri.etsi.org/02918/v1.2.1#";

    public void pack(ASiCGeneratorOptions options) throws CapiException {
        MutableASiCOptions asic = options.getAsicOpts() != null ? options.getAsicOpts() : new MutableASiCOptions();
        List<SignatureOptions> entries = options.getSignEntriesOptions();
        if (entries == null || entries.isEmpty()) {
            throw new CapiException("No file to put in the container", SignatureGenerator.ERR_BAD_INPUT);
        }
        if (asic.getFormat() == ASiCFormat.SIMPLE && entries.size() != 1) {
            throw new CapiException("An ASiC-S container holds exactly one file", SignatureGenerator.ERR_NOT_SUPPORTED);
        }
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (SignatureOptions entry : entries) {
            File file = entry.getInput() == null ? null : entry.getInput().getFile();
            String name = file != null ? file.getName() : "document" + (names.size() + 1);
            if (!seen.add(name) || name.equals("mimetype") || name.startsWith("META-INF")) {
                throw new CapiException("Cannot put two files named " + name + " in one container", SignatureGenerator.ERR_NOT_SUPPORTED);
            }
            names.add(name);
            contents.add(entry.readInput());
        }
        boolean cades = asic.getSignatureType() != ASiCSignatureType.XADES;

        try {
            ZipOutputStream zip = new ZipOutputStream(options.getOutDoc().getOutputStream());
            byte[] mimetype = asic.getFormat().getMimeType().getBytes(StandardCharsets.US_ASCII);
            ZipEntry first = new ZipEntry("mimetype");
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            zip.write(mimetype);
            zip.closeEntry();
            for (int i = 0; i < names.size(); i++) {
                put(zip, names.get(i), contents.get(i));
            }

            if (asic.getFormat() == ASiCFormat.SIMPLE) {
                if (cades) {
                    put(zip, "META-INF/signature.p7s", cades(entries.get(0), contents.get(0)));
                } else {
                    put(zip, "META-INF/signatures.xml", xades(entries.get(0), names.get(0), contents.get(0)));
                }
            } else {
                for (int i = 0; i < names.size(); i++) {
                    String number = String.format("%03d", i + 1);
                    if (cades) {
                        byte[] manifest = asicManifest("META-INF/signature" + number + ".p7s", names.get(i), contents.get(i), entries.get(i));
                        put(zip, "META-INF/ASiCManifest" + number + ".xml", manifest);
                        put(zip, "META-INF/signature" + number + ".p7s", cades(entries.get(i), manifest));
                    } else {
                        put(zip, "META-INF/signatures" + number + ".xml", xades(entries.get(i), names.get(i), contents.get(i)));
                    }
                }
                if (!cades) {
                    put(zip, "META-INF/manifest.xml", odfManifest(names));
                }
            }
            zip.finish();
            zip.flush();
        } catch (IOException e) {
            throw new CapiException("Cannot write the container: " + e.getMessage(), SignatureGenerator.ERR_SIGNING, e);
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    // Detached CAdES over data through the CAdES generator, with the entry's key, level and timestamp options.
    private static byte[] cades(SignatureOptions entry, byte[] data) throws CapiException, IOException {
        return signWith(new CadesSignatureGenerator(), copy(entry, new CadesSignatureOptions()), data);
    }

    // Detached XAdES referencing the entry by its name, wrapped in the asic:XAdESSignatures root element.
    private static byte[] xades(SignatureOptions entry, String name, byte[] data) throws CapiException, IOException {
        byte[] signature = signWith(new XadesSignatureGenerator(), copy(entry, new XadesSignatureOptions()), data, name);
        String xml = new String(signature, StandardCharsets.UTF_8);
        if (xml.startsWith("<?xml")) {
            xml = xml.substring(xml.indexOf("?>") + 2).trim();
        }
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><asic:XAdESSignatures xmlns:asic=\"" + ASIC_NS + "\">" + xml
            + "</asic:XAdESSignatures>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] signWith(SignatureGenerator generator, SignatureOptions options, byte[] data) throws CapiException, IOException {
        return signWith(generator, options, data, null);
    }

    // The data is handed over as a file named after the entry, so a generator that references its input by
    // file name (XAdES detached) writes the entry's name.
    private static byte[] signWith(SignatureGenerator generator, SignatureOptions options, byte[] data, String name) throws CapiException, IOException {
        File dir = Files.createTempDirectory("asic").toFile();
        File in = new File(dir, name != null ? name : "data");
        File out = new File(dir, "signature.out");
        try {
            Files.write(in.toPath(), data);
            try (InputHandler input = DataHandlerBuilder.get().setFile(in).buildInput();
                 OutputHandler output = DataHandlerBuilder.get().setFile(out).setReplace(Boolean.TRUE).buildOutput()) {
                options.setInput(input);
                options.setOutput(output);
                generator.sign(options);
            }
            return Files.readAllBytes(out.toPath());
        } finally {
            Files.deleteIfExists(in.toPath());
            Files.deleteIfExists(out.toPath());
            Files.deleteIfExists(dir.toPath());
        }
    }

    private static SignatureOptions copy(SignatureOptions from, SignatureOptions to) {
        to.setKeyStore(from.getKeyStore());
        to.setAlias(from.getAlias());
        to.setKeyStorePassword(from.getKeyStorePassword());
        to.setSignatureMode(SignatureMode.DETACHED);
        to.setSignatureLevel(from.getSignatureLevel());
        to.setDigestAlgorithm(from.getDigestAlgorithm());
        to.setTimeStampOptions(from.getTimeStampOptions());
        to.setCertdb(from.getCertdb());
        to.setNetworkConfig(from.getNetworkConfig());
        return to;
    }

    private static byte[] asicManifest(String signatureName, String name, byte[] data, SignatureOptions entry) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
            + "<asic:ASiCManifest xmlns:asic=\"" + ASIC_NS + "\" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\">"
            + "<asic:SigReference URI=\"" + escape(signatureName) + "\" MimeType=\"application/pkcs7-signature\"/>"
            + "<asic:DataObjectReference URI=\"" + escape(uri(name)) + "\" MimeType=\"" + mimeType(name) + "\">"
            + "<ns2:DigestMethod Algorithm=\"" + entry.getDigestAlgorithm().getXmlUri() + "\"/>"
            + "<ns2:DigestValue>" + Base64.getEncoder().encodeToString(entry.getDigestAlgorithm().digest(data)) + "</ns2:DigestValue>"
            + "</asic:DataObjectReference></asic:ASiCManifest>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] odfManifest(List<String> names) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
            + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"" + ASiCFormat.EXTENDED.getMimeType() + "\"/>");
        for (String name : names) {
            xml.append("<manifest:file-entry manifest:full-path=\"").append(escape(name))
                .append("\" manifest:media-type=\"").append(mimeType(name)).append("\"/>");
        }
        return xml.append("</manifest:manifest>").toString().getBytes(StandardCharsets.UTF_8);
    }

    // Entry names as URI references: spaces and other characters percent-encoded.
    private static String uri(String name) {
        try {
            return new URI(null, null, name, null).toASCIIString();
        } catch (URISyntaxException e) {
            return name;
        }
    }

    private static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
