/* Stand-in for the crypto library's XAdES generator: XML signatures through the JDK's javax.xml.crypto (enveloped, enveloping, detached) with XAdES signed properties, signature timestamp (T) and certificate values (LT). */
package it.actalis.ellips.capi.xades;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOptions;
import it.actalis.ellips.capi.xades.exception.XadesModeException;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

import javax.xml.XMLConstants;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class XadesSignatureGenerator extends SignatureGenerator {

    public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String DS = XMLSignature.XMLNS;

    private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

    /**
     * A new signature. No mode means ENVELOPED. ENVELOPED needs XML input, DETACHED a file: when
     * the input does not fit, a XadesModeException names ENVELOPING, which fits any input.
     */
    @Override
    public void sign(SignatureOptions options) throws CapiException {
        PrivateKey key = options.getPrivateKey();
        X509Certificate[] chain = options.getCertificateChain();
        byte[] content = options.readInput();
        Document xml = parse(content);
        SignatureMode mode = options.getSignatureMode() == null ? SignatureMode.ENVELOPED : options.getSignatureMode();
        if (mode == SignatureMode.ENVELOPED && xml == null) {
            throw new XadesModeException("An enveloped XAdES signature needs XML input", SignatureMode.ENVELOPING);
        }
        if (mode == SignatureMode.DETACHED && options.getInput().getFile() == null) {
            throw new XadesModeException("A detached XAdES signature needs a file as input", SignatureMode.ENVELOPING);
        }
        try {
            String refId = "Reference-" + UUID.randomUUID();
            Document doc = mode == SignatureMode.ENVELOPED ? xml : newDocument();
            Node parent = mode == SignatureMode.ENVELOPED ? xml.getDocumentElement() : doc;
            List<XMLObject> objects = new ArrayList<>();
            Reference data;
            DigestMethod digest = factory.newDigestMethod(options.getDigestAlgorithm().getXmlUri(), null);
            if (mode == SignatureMode.ENVELOPED) {
                data = envelopedReference(digest, refId);
            } else if (mode == SignatureMode.ENVELOPING) {
                String objectId = "Object-" + UUID.randomUUID();
                List<javax.xml.crypto.XMLStructure> body = new ArrayList<>();
                String encoding = null;
                if (xml != null) {
                    body.add(new DOMStructure(doc.importNode(xml.getDocumentElement(), true)));
                } else {
                    body.add(new DOMStructure(doc.createTextNode(Base64.getEncoder().encodeToString(content))));
                    encoding = "http://www.w3.org/2000/09/xmldsig#base64";
                }
                objects.add(factory.newXMLObject(body, objectId, null, encoding));
                data = factory.newReference("#" + objectId, digest, null, null, refId);
            } else {
                String uri = URLEncoder.encode(options.getInput().getFile().getName(), StandardCharsets.UTF_8).replace("+", "%20");
                data = factory.newReference(uri, digest, null, null, refId, options.getDigestAlgorithm().digest(content));
            }
            signInto(options, key, chain, doc, parent, data, objects, xml != null ? "text/xml" : "application/octet-stream");
            write(options, doc);
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            throw new CapiException("XAdES signature failed: " + e.getMessage(), ERR_SIGNING, e);
        }
    }

    /** A parallel enveloped signature added to a signed XML document. */
    @Override
    public void addSign(SignatureOptions options) throws CapiException {
        if (options.getSignaturePath() != null && !options.getSignaturePath().isEmpty()) {
            throw new CapiException("XAdES counter-signatures are not supported", ERR_NOT_SUPPORTED);
        }
        PrivateKey key = options.getPrivateKey();
        X509Certificate[] chain = options.getCertificateChain();
        Document xml = parse(options.readInput());
        if (xml == null || xml.getElementsByTagNameNS(DS, "Signature").getLength() == 0) {
            throw new CapiException("The input is not a signed XML document", ERR_BAD_INPUT);
        }
        if (options.getSignatureMode() != null && options.getSignatureMode() != SignatureMode.ENVELOPED) {
            throw new XadesModeException("A parallel XAdES signature is enveloped", SignatureMode.ENVELOPED);
        }
        if (DS.equals(xml.getDocumentElement().getNamespaceURI())) {
            throw new CapiException("An enveloping signature takes no parallel signature", ERR_NOT_SUPPORTED);
        }
        try {
            DigestMethod digest = factory.newDigestMethod(options.getDigestAlgorithm().getXmlUri(), null);
            String refId = "Reference-" + UUID.randomUUID();
            signInto(options, key, chain, xml, xml.getDocumentElement(), envelopedReference(digest, refId), new ArrayList<>(), "text/xml");
            write(options, xml);
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            throw new CapiException("XAdES signature failed: " + e.getMessage(), ERR_SIGNING, e);
        }
    }

    // The whole document less every ds:Signature in it, so parallel signatures stay valid.
    private Reference envelopedReference(DigestMethod digest, String refId) throws Exception {
        Transform exclude = factory.newTransform(Transform.XPATH,
            new XPathFilterParameterSpec("not(ancestor-or-self::ds:Signature)", Map.of("ds", DS)));
        return factory.newReference("", digest, List.of(exclude), null, refId);
    }

    // Builds the XAdES qualifying properties, signs data and them under parent, then adds the
    // unsigned properties of levels T and LT.
    private void signInto(SignatureOptions options, PrivateKey key, X509Certificate[] chain, Document doc, Node parent,
                             Reference data, List<XMLObject> objects, String mimeType) throws Exception {
        String sigId = "Signature-" + UUID.randomUUID();
        String propsId = sigId + "-SignedProperties";
        Element qualifying = xades(doc, "QualifyingProperties");
        qualifying.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES_NS);
        qualifying.setAttribute("Target", "#" + sigId);
        Element signedProps = add(qualifying, xades(doc, "SignedProperties"));
        signedProps.setAttribute("Id", propsId);
        signedProps.setIdAttribute("Id", true);
        Element sigProps = add(signedProps, xades(doc, "SignedSignatureProperties"));
        add(sigProps, xades(doc, "SigningTime")).setTextContent(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        Element cert = add(add(sigProps, xades(doc, "SigningCertificateV2")), xades(doc, "Cert"));
        Element certDigest = add(cert, xades(doc, "CertDigest"));
        add(certDigest, doc.createElementNS(DS, "ds:DigestMethod")).setAttribute("Algorithm", options.getDigestAlgorithm().getXmlUri());
        add(certDigest, doc.createElementNS(DS, "ds:DigestValue")).setTextContent(
            Base64.getEncoder().encodeToString(options.getDigestAlgorithm().digest(chain[0].getEncoded())));
        X509CertificateHolder holder = new X509CertificateHolder(chain[0].getEncoded());
        add(cert, xades(doc, "IssuerSerialV2")).setTextContent(Base64.getEncoder().encodeToString(
            new IssuerSerial(new GeneralNames(new GeneralName(X500Name.getInstance(holder.getIssuer()))), holder.getSerialNumber()).getEncoded()));
        Element format = add(add(signedProps, xades(doc, "SignedDataObjectProperties")), xades(doc, "DataObjectFormat"));
        format.setAttribute("ObjectReference", "#" + data.getId());
        add(format, xades(doc, "MimeType")).setTextContent(mimeType);
        objects.add(factory.newXMLObject(List.of(new DOMStructure(qualifying)), null, null, null));

        Reference props = factory.newReference("#" + propsId, factory.newDigestMethod(options.getDigestAlgorithm().getXmlUri(), null),
            List.of(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
            "http://uri.etsi.org/01903#SignedProperties", null);
        String signatureMethod = "EC".equals(key.getAlgorithm())
            ? "http://www.w3.org/2001/04/xmldsig-more#ecdsa-" + options.getDigestAlgorithm().name().toLowerCase()
            : "http://www.w3.org/2001/04/xmldsig-more#rsa-" + options.getDigestAlgorithm().name().toLowerCase();
        SignedInfo signedInfo = factory.newSignedInfo(
            factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            factory.newSignatureMethod(signatureMethod, null), List.of(data, props));
        KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
        XMLSignature signature = factory.newXMLSignature(signedInfo,
            keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of((Object[]) chain)))), objects, sigId, null);
        DOMSignContext context = new DOMSignContext(key, parent);
        context.setDefaultNamespacePrefix("ds");
        context.setIdAttributeNS(signedProps, null, "Id");
        signature.sign(context);

        if (options.getSignatureLevel() != null && options.getSignatureLevel() != SignatureLevel.BES && options.getTimeStampOptions() != null) {
            addUnsignedProperties(options, doc, qualifying, chain, signatureValue(doc, sigId));
        }
    }

    // SignatureTimeStamp over the exclusive canonical SignatureValue; at LT also CertificateValues.
    private void addUnsignedProperties(SignatureOptions options, Document doc, Element qualifying, X509Certificate[] chain,
                                       Element signatureValue) throws Exception {
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(signatureValue), new StreamResult(serialized));
        CanonicalizationMethod c14n = factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null);
        OctetStreamData canonical = (OctetStreamData) c14n.transform(new OctetStreamData(new ByteArrayInputStream(serialized.toByteArray())), null);
        TimeStampToken token = options.getTimeStampOptions().timestampToken(canonical.getOctetStream().readAllBytes());

        Element unsigned = add(add(qualifying, xades(doc, "UnsignedProperties")), xades(doc, "UnsignedSignatureProperties"));
        Element timestamp = add(unsigned, xades(doc, "SignatureTimeStamp"));
        add(timestamp, doc.createElementNS(DS, "ds:CanonicalizationMethod")).setAttribute("Algorithm", CanonicalizationMethod.EXCLUSIVE);
        add(timestamp, xades(doc, "EncapsulatedTimeStamp")).setTextContent(Base64.getEncoder().encodeToString(token.getEncoded()));
        if (options.getSignatureLevel() == SignatureLevel.LT) {
            List<X509Certificate> start = new ArrayList<>(List.of(chain));
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            for (X509CertificateHolder holder : token.getCertificates().getMatches(null)) {
                X509Certificate tsaCert = converter.getCertificate(holder);
                if (!start.contains(tsaCert)) {
                    start.add(tsaCert);
                }
            }
            Element values = add(unsigned, xades(doc, "CertificateValues"));
            for (X509Certificate cert : options.getLongTermCertificates(start)) {
                add(values, xades(doc, "EncapsulatedX509Certificate")).setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
            }
        }
    }

    private static Element signatureValue(Document doc, String sigId) throws CapiException {
        NodeList signatures = doc.getElementsByTagNameNS(DS, "Signature");
        for (int i = 0; i < signatures.getLength(); i++) {
            Element signature = (Element) signatures.item(i);
            if (sigId.equals(signature.getAttribute("Id"))) {
                return (Element) signature.getElementsByTagNameNS(DS, "SignatureValue").item(0);
            }
        }
        throw new CapiException("Signature " + sigId + " not found", ERR_SIGNING);
    }

    private static Element xades(Document doc, String name) {
        return doc.createElementNS(XADES_NS, "xades:" + name);
    }

    private static Element add(Element parent, Element child) {
        parent.appendChild(child);
        return child;
    }

    private static void write(SignatureOptions options, Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        options.writeOutput(out.toByteArray());
    }

    private static Document newDocument() throws Exception {
        return builder().newDocument();
    }

    // The input as a DOM document, or null when it is not well-formed XML (DTDs are refused).
    private static Document parse(byte[] content) {
        try {
            DocumentBuilder builder = builder();
            builder.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) { }
                public void error(SAXParseException e) throws SAXParseException { throw e; }
                public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
            });
            return builder.parse(new ByteArrayInputStream(content));
        } catch (Exception e) {
            return null;
        }
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder();
    }
}
