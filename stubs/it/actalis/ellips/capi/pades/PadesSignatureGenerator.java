/* Stand-in for the crypto library's PAdES generator: PDFBox 3 incremental signature (SubFilter ETSI.CAdES.detached)
   holding a BouncyCastle CMS, invisible or with a visible appearance; level T adds a signature timestamp to the CMS,
   LT also a DSS dictionary with the certificates. A protected PDF opens only with its password. */
package it.actalis.ellips.capi.pades;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureOptions;
import it.actalis.ellips.capi.signature.TimeStampOptions;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PadesSignatureGenerator extends SignatureGenerator {

    /** The message SignatureFacade recognises: the PDF is protected and the password is wrong or missing. */
    public static final String WRONG_PASSWORD = "Cannot decrypt PDF, the password is incorrect";

    private static final String FONT_RESOURCE = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

    @Override
    public void sign(SignatureOptions options) throws CapiException {
        PadesSignatureOptions pades = padesOptions(options);
        PrivateKey key = options.getPrivateKey();
        X509Certificate[] chain = options.getCertificateChain();
        byte[] pdf = options.readInput();
        String password = pades.getOwnerPassword() == null ? "" : pades.getOwnerPassword();

        byte[] signed;
        try (PDDocument document = open(pdf, password)) {
            signed = addSignature(document, pades, key, chain);
        } catch (IOException e) {
            throw new CapiException("PAdES signature failed: " + e.getMessage(), ERR_SIGNING, e);
        }
        if (options.getSignatureLevel() == SignatureLevel.LT) {
            signed = addDss(signed, password, pades, chain);
        }
        try {
            options.getOutput().write(signed);
        } catch (IOException e) {
            throw new CapiException("Cannot write the output: " + e.getMessage(), ERR_SIGNING, e);
        }
    }

    /** One more signature on a PDF (signed or not) in a new incremental update; counter-signatures do not exist in PDF. */
    @Override
    public void addSign(SignatureOptions options) throws CapiException {
        if (options.getSignaturePath() != null && !options.getSignaturePath().isEmpty()) {
            throw new CapiException("A PDF signature cannot be counter-signed", ERR_NOT_SUPPORTED);
        }
        sign(options);
    }

    private static PadesSignatureOptions padesOptions(SignatureOptions options) throws CapiException {
        if (!(options instanceof PadesSignatureOptions)) {
            throw new CapiException("A PDF signature needs PadesSignatureOptions", ERR_NOT_SUPPORTED);
        }
        return (PadesSignatureOptions) options;
    }

    // A protected PDF needs a password that opens it and allows adding a form field.
    private static PDDocument open(byte[] pdf, String password) throws CapiException {
        PDDocument document;
        try {
            document = Loader.loadPDF(pdf, password);
        } catch (InvalidPasswordException e) {
            throw new CapiException(WRONG_PASSWORD, ERR_BAD_INPUT, e);
        } catch (IOException e) {
            throw new CapiException("The input is not a PDF: " + e.getMessage(), ERR_BAD_INPUT, e);
        }
        if (document.isEncrypted() && !document.getCurrentAccessPermission().canModifyAnnotations()) {
            closeQuietly(document);
            throw new CapiException(WRONG_PASSWORD, ERR_BAD_INPUT);
        }
        return document;
    }

    private byte[] addSignature(PDDocument document, PadesSignatureOptions options, PrivateKey key, X509Certificate[] chain)
        throws IOException, CapiException {
        CapiPDFApparence appearance = options.getApparence();
        String fieldName = options.getFieldName() != null ? options.getFieldName() : appearance != null ? appearance.getFieldName() : null;
        PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm(null);
        if (fieldName != null && acroForm != null && acroForm.getField(fieldName) != null) {
            throw new CapiException("The PDF already has a field named " + fieldName, ERR_NOT_SUPPORTED);
        }

        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
        String signer = new Certificate(chain[0]).getName();
        signature.setName(signer);
        signature.setLocation(options.getLocation());
        signature.setReason(options.getReason());
        Calendar now = Calendar.getInstance();
        signature.setSignDate(now);

        int chainSize = 0;
        for (X509Certificate cert : chain) {
            chainSize += encoded(cert).length;
        }
        boolean timestamped = options.getSignatureLevel() != null && options.getSignatureLevel() != SignatureLevel.BES
            && options.getTimeStampOptions() != null;
        try (org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions pdfOptions =
                 new org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions()) {
            pdfOptions.setPreferredSignatureSize(chainSize + (timestamped ? 0x6000 : 0x2000));
            if (appearance != null) {
                int page = appearance.getPage() - 1;
                if (page < 0 || page >= document.getNumberOfPages()) {
                    throw new CapiException("The PDF has no page " + appearance.getPage(), ERR_NOT_SUPPORTED);
                }
                if (appearance.getWidth() <= 0 || appearance.getHeight() <= 0) {
                    throw new CapiException("The signature rectangle is empty", ERR_NOT_SUPPORTED);
                }
                pdfOptions.setPage(page);
                pdfOptions.setVisualSignature(new ByteArrayInputStream(
                    template(document.getPage(page), appearance, signer, now, options, options.isPreservePdfA())));
            }
            document.addSignature(signature, pdfOptions);
            if (fieldName != null) {
                fieldOf(document, signature).setPartialName(fieldName);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ExternalSigningSupport external = document.saveIncrementalForExternalSigning(out);
            byte[] cms = cms(external.getContent(), options, key, chain);
            try {
                external.setSignature(cms);
            } catch (IOException e) {
                throw new CapiException("The signature does not fit the space kept for it: " + e.getMessage(), ERR_SIGNING, e);
            }
            return out.toByteArray();
        }
    }

    private static PDSignatureField fieldOf(PDDocument document, PDSignature signature) throws CapiException {
        for (PDField field : document.getDocumentCatalog().getAcroForm().getFieldTree()) {
            if (field instanceof PDSignatureField && field.getCOSObject().getDictionaryObject(COSName.V) == signature.getCOSObject()) {
                return (PDSignatureField) field;
            }
        }
        throw new CapiException("The signature field was not created", ERR_SIGNING);
    }

    // CMS over the signed byte ranges: content type, message digest and signing-certificate-v2 as signed
    // attributes (no signing time: PAdES takes the time from the signature dictionary), the chain as certificates,
    // and at T/LT a signature timestamp as unsigned attribute.
    private static byte[] cms(InputStream content, SignatureOptions options, PrivateKey key, X509Certificate[] chain)
        throws IOException, CapiException {
        byte[] data = content.readAllBytes();
        try {
            X509CertificateHolder holder = new JcaX509CertificateHolder(chain[0]);
            ESSCertIDv2 certId = new ESSCertIDv2(
                new AlgorithmIdentifier(new ASN1ObjectIdentifier(options.getDigestAlgorithm().getOid())),
                options.getDigestAlgorithm().digest(holder.getEncoded()),
                new IssuerSerial(new GeneralNames(new GeneralName(holder.getIssuer())), holder.getSerialNumber()));
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(certId))));
            DefaultSignedAttributeTableGenerator standard = new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes));

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(parameters -> standard.getAttributes(parameters).remove(CMSAttributes.signingTime))
                .build(new JcaContentSignerBuilder(options.getDigestAlgorithm().signatureAlgorithm(key.getAlgorithm())).build(key), holder));
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            CMSSignedData signed = generator.generate(new CMSProcessableByteArray(data), false);

            TimeStampOptions timestamp = options.getTimeStampOptions();
            if (options.getSignatureLevel() != null && options.getSignatureLevel() != SignatureLevel.BES && timestamp != null) {
                List<SignerInformation> signers = new ArrayList<>();
                for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                    byte[] token = timestamp.timestamp(signer.getSignature());
                    AttributeTable unsigned = new AttributeTable(new ASN1EncodableVector())
                        .add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ASN1Primitive.fromByteArray(token));
                    signers.add(SignerInformation.replaceUnsignedAttributes(signer, unsigned));
                }
                signed = CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers));
            }
            return signed.getEncoded();
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            throw new CapiException("Cannot make the CMS signature: " + e.getMessage(), ERR_SIGNING, e);
        }
    }

    // Level LT: a further incremental update with a DSS dictionary holding the signer's chain, the TSA's
    // certificates and their issuers from the CertDb (PAdES B-LT validation material; no revocation data).
    private static byte[] addDss(byte[] signed, String password, PadesSignatureOptions options, X509Certificate[] chain)
        throws CapiException {
        try (PDDocument document = open(signed, password)) {
            Set<X509Certificate> certificates = new LinkedHashSet<>(Arrays.asList(chain));
            PDSignature signature = document.getLastSignatureDictionary();
            // The contents are zero-padded to the space kept for them: read the first DER object only.
            CMSSignedData cms = new CMSSignedData(ContentInfo.getInstance(new ASN1InputStream(signature.getContents()).readObject()));
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
                AttributeTable unsigned = signer.getUnsignedAttributes();
                Attribute attribute = unsigned == null ? null : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if (attribute != null) {
                    TimeStampToken token = new TimeStampToken(new CMSSignedData(attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
                    for (X509CertificateHolder holder : token.getCertificates().getMatches(null)) {
                        certificates.add(converter.getCertificate(holder));
                    }
                }
            }
            if (options.getCertdb() != null) {
                List<X509Certificate> known = options.getCertdb().listCertificates();
                for (X509Certificate cert : new ArrayList<>(certificates)) {
                    for (X509Certificate issuer : known) {
                        if (issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                            certificates.add(issuer);
                        }
                    }
                }
            }
            COSDictionary catalog = document.getDocumentCatalog().getCOSObject();
            COSDictionary dss = catalog.getCOSDictionary(COSName.getPDFName("DSS"));
            if (dss == null) {
                dss = new COSDictionary();
                catalog.setItem(COSName.getPDFName("DSS"), dss);
            }
            COSArray certs = new COSArray();
            for (X509Certificate cert : certificates) {
                COSStream stream = document.getDocument().createCOSStream();
                try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
                    out.write(encoded(cert));
                }
                certs.add(stream);
            }
            dss.setItem(COSName.getPDFName("Certs"), certs);
            dss.setNeedToBeUpdated(true);
            catalog.setNeedToBeUpdated(true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.saveIncremental(out);
            return out.toByteArray();
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            throw new CapiException("Cannot add the validation data: " + e.getMessage(), ERR_SIGNING, e);
        }
    }

    // A one-page PDF of the target page's size whose only field is the signature widget with its appearance;
    // PDFBox copies the widget from it into the signed PDF. With preservePdfA the font is embedded (PDF/A forbids
    // fonts that are not embedded), otherwise the standard Helvetica is used.
    private static byte[] template(PDPage target, CapiPDFApparence appearance, String signer, Calendar date,
                                   PadesSignatureOptions options, boolean embedFont) throws IOException {
        try (PDDocument template = new PDDocument()) {
            PDPage page = new PDPage(target.getMediaBox());
            template.addPage(page);
            PDAcroForm acroForm = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(acroForm);
            PDSignatureField field = new PDSignatureField(acroForm);
            acroForm.getFields().add(field);
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            acroForm.getCOSObject().setDirect(true);

            PDRectangle rectangle = new PDRectangle(appearance.getX(), appearance.getY(), appearance.getWidth(), appearance.getHeight());
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(rectangle);
            widget.setPage(page);
            page.getAnnotations().add(widget);

            PDFormXObject form = new PDFormXObject(new PDStream(template));
            form.setResources(new PDResources());
            form.setFormType(1);
            form.setBBox(new PDRectangle(rectangle.getWidth(), rectangle.getHeight()));
            PDAppearanceDictionary appearanceDictionary = new PDAppearanceDictionary();
            appearanceDictionary.getCOSObject().setDirect(true);
            PDAppearanceStream stream = new PDAppearanceStream(form.getCOSObject());
            appearanceDictionary.setNormalAppearance(stream);
            widget.setAppearance(appearanceDictionary);

            PDFont font;
            if (embedFont) {
                try (InputStream in = PadesSignatureGenerator.class.getResourceAsStream(FONT_RESOURCE)) {
                    font = PDType0Font.load(template, in, true);
                }
            } else {
                font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            }
            List<String> lines = new ArrayList<>();
            lines.add("Signed by " + signer);
            lines.add("Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(date.getTime()));
            if (options.getReason() != null && !options.getReason().isEmpty()) {
                lines.add("Reason: " + options.getReason());
            }
            if (options.getLocation() != null && !options.getLocation().isEmpty()) {
                lines.add("Location: " + options.getLocation());
            }
            float width = rectangle.getWidth();
            float height = rectangle.getHeight();
            float size = Math.min(10f, (height - 4f) / (lines.size() * 1.2f));
            try (PDPageContentStream content = new PDPageContentStream(template, stream)) {
                content.setLineWidth(1f);
                content.addRect(0.5f, 0.5f, width - 1f, height - 1f);
                content.stroke();
                content.beginText();
                content.setFont(font, size);
                content.setLeading(size * 1.2f);
                content.newLineAtOffset(3f, height - 2f - size);
                for (String line : lines) {
                    content.showText(printable(font, line));
                    content.newLine();
                }
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            template.save(out);
            return out.toByteArray();
        }
    }

    // Characters the font cannot show become '?'.
    private static String printable(PDFont font, String text) {
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(c -> {
            String s = new String(Character.toChars(c));
            try {
                font.encode(s);
                sb.append(s);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    private static byte[] encoded(X509Certificate cert) throws CapiException {
        try {
            return cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CapiException("Bad certificate: " + e.getMessage(), ERR_SIGNING, e);
        }
    }

    private static void closeQuietly(PDDocument document) {
        try {
            document.close();
        } catch (IOException ignored) {
            // nothing was written
        }
    }
}
