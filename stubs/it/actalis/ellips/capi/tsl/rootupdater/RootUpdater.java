/* Stand-in for the root certificate updater: reads the trusted list (ETSI TS 119 612 XML) at the
 * configured URL, and the trusted lists it points to, takes the X509Certificate of each CA/TSA
 * service, and stores them in the certificate database (zalmeno.tsl.CertDb), reporting to its GUI.
 * Only the configured URL and the lists it names are read; no built-in address exists. */
package it.actalis.ellips.capi.tsl.rootupdater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.validator.ValidatorConfig;

public class RootUpdater {

    private final File home;
    private final ValidatorConfig config;
    private final Logger log;
    private boolean forced;
    private boolean printEndPoints;
    private boolean forceHttps;
    private boolean fileProgress;
    private String reportFileName = "LastUpdateReport.txt";
    private String mergeDiffFileName = "";
    private UpdateMode mode = UpdateMode.ATSL;
    private String tslUrl = "";
    private String tslCert = "";
    private List<String> ignoreList = new ArrayList<>();
    private RootUpdaterGUI gui;
    private CertDb db;

    RootUpdater(String homeFolder, ValidatorConfig config, Logger log) {
        this.home = new File(homeFolder);
        this.config = config;
        this.log = log;
    }

    public void setForcedUpdate(boolean forced) {
        this.forced = forced;
    }

    public void setPrintTSLEndPoints(boolean print) {
        this.printEndPoints = print;
    }

    public void setReportFileName(String name) {
        this.reportFileName = name;
    }

    public void setMergeDiffFileName(String name) {
        this.mergeDiffFileName = name;
    }

    public void setUpdateMode(UpdateMode mode) {
        this.mode = mode;
    }

    /** The trusted list to read and, when not empty, the certificate (file, PEM or Base64) its signature must verify with. */
    public void useCustomTSLDSIta(String url, String cert) {
        this.tslUrl = url == null ? "" : url.trim();
        this.tslCert = cert == null ? "" : cert.trim();
    }

    public void setForceHTTPSConnections(boolean force) {
        this.forceHttps = force;
    }

    /** Reports the download progress of each list, not only list by list. */
    public void enableFileProgress() {
        this.fileProgress = true;
    }

    /** Pointed-to trusted lists to skip, by scheme territory (e.g. "DE") or by URL. */
    public void setIgnoreTSLList(List<String> ignore) {
        this.ignoreList = new ArrayList<>(ignore);
    }

    public void setGUI(RootUpdaterGUI gui) {
        this.gui = gui;
    }

    /** The database file: the configuration's certdb.file, else tsl.cdb in the home folder. */
    public String getCertDBFilePath() {
        String file = config.getElement("certdb.file", "");
        return file.isEmpty() ? new File(home, "tsl.cdb").getAbsolutePath() : file;
    }

    public synchronized CertDb getCertificateDB() throws Exception {
        if (db == null) {
            db = CertDbBuilder.get().setFile(new File(getCertDBFilePath())).setType(CertDbType.SQLLITE)
                    .setManifestValidator(new ArubaCdbManifestValidator()).build();
        }
        return db;
    }

    /** Needed when forced, when the database holds no trusted-list certificate, when it came from another URL, or when its next update date has passed. */
    public boolean isUpdateNeeded() {
        if (forced) {
            return true;
        }
        try {
            CertDb cdb = getCertificateDB();
            if (cdb.listServices().stream().allMatch(s -> s.getServiceType() == TSLServiceTypeIdentifiers.User)
                    || !tslUrl.equals(cdb.getInfo("url"))) {
                return true;
            }
            String next = cdb.getInfo("nextUpdate");
            boolean needed = next != null && !next.isEmpty() && Instant.parse(next).isBefore(Instant.now());
            log.info(needed ? "The trusted list's next update is due" : "The root certificates are up to date");
            return needed;
        } catch (Exception e) {
            log.error("Cannot read the certificate database, an update is needed: " + e.getMessage(), e);
            return true;
        }
    }

    /** Runs the update; false when it failed (the database then keeps its previous content). */
    public boolean doUpdate() {
        StringBuilder report = new StringBuilder("Root certificate update " + Instant.now() + ", mode " + mode + "\n");
        StringBuilder detail = new StringBuilder();
        try {
            if (gui != null) {
                gui.showGUI();
                gui.updateTitle("Root certificate update");
                gui.updateProgress(0);
            }
            home.mkdirs();
            File dbFile = new File(getCertDBFilePath());
            synchronized (this) {
                if (db != null) {
                    db.close();
                    db = null;
                }
                // The previous database stays beside the new one as <file>.old.
                if (dbFile.isFile()) {
                    Files.copy(dbFile.toPath(), Path.of(dbFile.getPath() + ".old"), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            if (tslUrl.isEmpty()) {
                throw new IOException("No trusted list URL configured (customTSLItaUrl)");
            }
            CertDb cdb = getCertificateDB();
            Set<String> before = encodedTrusted(cdb.listServices());
            Map<String, X509ServiceDbItem> found = new LinkedHashMap<>();
            Deque<String> queue = new ArrayDeque<>(List.of(tslUrl));
            Set<String> seen = new HashSet<>(queue);
            Instant nextUpdate = null;
            int done = 0;
            while (!queue.isEmpty()) {
                String url = queue.poll();
                status("Reading " + url);
                if (printEndPoints) {
                    log.info("TSL end point: " + url);
                }
                Document doc = parse(fetch(url, done, done + 1 + queue.size()));
                if (done == 0 && !tslCert.isEmpty()) {
                    verify(doc);
                }
                Element root = doc.getDocumentElement();
                Element scheme = child(root, "SchemeInformation");
                String territory = scheme == null ? "" : text(child(scheme, "SchemeTerritory"));
                String next = scheme == null ? "" : text(child(scheme, "NextUpdate"));
                if (!next.isEmpty() && (nextUpdate == null || Instant.parse(next).isBefore(nextUpdate))) {
                    nextUpdate = Instant.parse(next);
                }
                int count = 0;
                for (Element service : descendants(root, "TSPService")) {
                    Element info = child(service, "ServiceInformation");
                    TSLServiceTypeIdentifiers type = info == null ? null
                            : TSLServiceTypeIdentifiers.fromUri(text(child(info, "ServiceTypeIdentifier")));
                    if (type == null || text(child(info, "ServiceStatus")).endsWith("/withdrawn")) {
                        continue;
                    }
                    for (Element identity : descendants(info, "ServiceDigitalIdentity")) {
                        for (Element x509 : descendants(identity, "X509Certificate")) {
                            X509Certificate cert = certificate(Base64.getMimeDecoder().decode(text(x509)));
                            found.put(type + "|" + Base64.getEncoder().encodeToString(cert.getEncoded()), new X509ServiceDbItem(cert, type));
                            count++;
                        }
                    }
                }
                for (Element pointer : descendants(root, "OtherTSLPointer")) {
                    String location = text(first(pointer, "TSLLocation"));
                    String mime = text(first(pointer, "MimeType"));
                    String pointedTerritory = text(first(pointer, "SchemeTerritory"));
                    if (location.isEmpty() || !(mime.isEmpty() || mime.contains("xml"))) {
                        continue;
                    }
                    location = new URL(new URL(url), location).toString();
                    if (ignoreList.contains(pointedTerritory) || ignoreList.contains(location)) {
                        report.append("ignored ").append(pointedTerritory).append(' ').append(location).append('\n');
                    } else if (seen.add(location)) {
                        queue.add(location);
                    }
                }
                String line = territory + ": " + count + " certificates from " + url;
                report.append(line).append('\n');
                detail.append(line).append('\n');
                done++;
                if (gui != null) {
                    gui.updateDetailArea(detail.toString());
                    gui.updateProgress(done / (double) (done + queue.size()));
                }
            }
            if (found.isEmpty()) {
                throw new IOException("The trusted list holds no CA or TSA certificate");
            }
            List<X509ServiceDbItem> items = new ArrayList<>(found.values());
            cdb.replaceTrustedServices(items, Map.of("url", tslUrl,
                    "nextUpdate", nextUpdate == null ? "" : nextUpdate.toString(), "lastUpdate", Instant.now().toString()));
            writeDiff(before, items);
            report.append("OK: ").append(items.size()).append(" certificates stored in ").append(dbFile).append('\n');
            status("Update completed: " + items.size() + " certificates");
            return true;
        } catch (Exception e) {
            log.error("Root certificate update failed: " + e.getMessage(), e);
            report.append("FAILED: ").append(e.getMessage()).append('\n');
            status("Update failed: " + e.getMessage());
            return false;
        } finally {
            try {
                Files.writeString(home.toPath().resolve(reportFileName), report);
            } catch (Exception e) {
                log.error("Cannot write the update report: " + e.getMessage(), e);
            }
            if (gui != null) {
                gui.closeGUI();
            }
        }
    }

    private void status(String text) {
        log.info(text);
        if (gui != null) {
            gui.updateStatus(text);
        }
    }

    private byte[] fetch(String url, int done, int total) throws IOException {
        URL address = new URL(url);
        if (forceHttps && !"https".equalsIgnoreCase(address.getProtocol())) {
            throw new IOException("Not an HTTPS address: " + url);
        }
        URLConnection connection = address.openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(25000);
        long length = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (fileProgress && length > 0 && gui != null) {
                    gui.updateProgress((done + out.size() / (double) length) / total);
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IOException("Cannot read the trusted list " + url + ": " + e, e);
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        if (!"TrustServiceStatusList".equals(doc.getDocumentElement().getLocalName())) {
            throw new IOException("Not a trusted list (TrustServiceStatusList)");
        }
        return doc;
    }

    /** The list's enveloped XML signature must verify with the configured certificate's key. */
    private void verify(Document doc) throws Exception {
        byte[] bytes = new File(tslCert).isFile() ? Files.readAllBytes(Path.of(tslCert))
                : tslCert.contains("-----BEGIN") ? tslCert.getBytes(StandardCharsets.US_ASCII) : Base64.getMimeDecoder().decode(tslCert);
        NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0) {
            throw new IOException("The trusted list is not signed");
        }
        for (Element e : descendants(doc.getDocumentElement(), "*")) {
            if (e.hasAttribute("Id")) {
                e.setIdAttribute("Id", true);
            }
        }
        if (doc.getDocumentElement().hasAttribute("Id")) {
            doc.getDocumentElement().setIdAttribute("Id", true);
        }
        DOMValidateContext context = new DOMValidateContext(certificate(bytes).getPublicKey(), signatures.item(0));
        if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
            throw new IOException("The trusted list signature does not verify with the configured certificate");
        }
    }

    private void writeDiff(Set<String> before, List<X509ServiceDbItem> items) throws Exception {
        if (mergeDiffFileName == null || mergeDiffFileName.isEmpty()) {
            return;
        }
        Set<String> after = encodedTrusted(items);
        StringBuilder diff = new StringBuilder();
        for (String e : after) {
            if (!before.contains(e)) {
                diff.append("+ ").append(certificate(Base64.getDecoder().decode(e)).getSubjectX500Principal().getName()).append('\n');
            }
        }
        for (String e : before) {
            if (!after.contains(e)) {
                diff.append("- ").append(certificate(Base64.getDecoder().decode(e)).getSubjectX500Principal().getName()).append('\n');
            }
        }
        Files.writeString(home.toPath().resolve(mergeDiffFileName), diff);
    }

    private static Set<String> encodedTrusted(List<X509ServiceDbItem> items) throws Exception {
        Set<String> result = new HashSet<>();
        for (X509ServiceDbItem item : items) {
            if (item.getServiceType() != TSLServiceTypeIdentifiers.User) {
                result.add(Base64.getEncoder().encodeToString(item.getCertificate().getEncoded()));
            }
        }
        return result;
    }

    private static X509Certificate certificate(byte[] bytes) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
    }

    private static List<Element> descendants(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    private static Element first(Element parent, String localName) {
        List<Element> list = descendants(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }
}
