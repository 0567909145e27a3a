/* Stand-in for the crypto library's CAdES generator: CMS SignedData through BouncyCastle (attached or detached, parallel and counter-signatures), with signature timestamp (T) and certificate values (LT) as unsigned attributes. */
package it.actalis.ellips.capi.cms;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOptions;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CadesSignatureGenerator extends SignatureGenerator {

    /** A new signature of the input: attached unless the mode is DETACHED. */
    @Override
    public void sign(SignatureOptions options) throws CapiException {
        PrivateKey key = options.getPrivateKey();
        X509Certificate[] chain = options.getCertificateChain();
        byte[] content = options.readInput();
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(signerInfoGenerator(options, key, chain[0]));
            CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content), options.getSignatureMode() != SignatureMode.DETACHED);
            List<SignerInformation> signers = new ArrayList<>();
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                signers.add(extend(options, signer));
            }
            signed = CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers));
            options.writeOutput(withCertificates(signed, chain).getEncoded());
        } catch (CMSException | IOException | RuntimeException e) {
            throw new CapiException("CAdES signature failed: " + e.getMessage(), ERR_SIGNING, e);
        }
    }

    /**
     * Input: a CMS signature (attached for a parallel signature). Without a signature path a
     * parallel signer is added; with one, the signer it names (zero-based indices separated by
     * '/', e.g. "0" the first signer, "0/1" that signer's second counter-signer) is counter-signed.
     */
    @Override
    public void addSign(SignatureOptions options) throws CapiException {
        PrivateKey key = options.getPrivateKey();
        X509Certificate[] chain = options.getCertificateChain();
        CMSSignedData signed;
        try {
            signed = new CMSSignedData(options.readInput());
        } catch (CMSException | RuntimeException e) {
            throw new CapiException("The input is not a CMS signature: " + e.getMessage(), ERR_BAD_INPUT, e);
        }
        try {
            SignerInfoGenerator signerInfo = signerInfoGenerator(options, key, chain[0]);
            List<SignerInformation> top = new ArrayList<>(signed.getSignerInfos().getSigners());
            String path = options.getSignaturePath();
            if (path == null || path.isEmpty()) {
                CMSTypedData content = signed.getSignedContent();
                if (content == null) {
                    throw new CapiException("A detached signature holds no content to sign", ERR_NOT_SUPPORTED);
                }
                CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                generator.addSignerInfoGenerator(signerInfo);
                CMSTypedData typed = new CMSProcessableByteArray(content.getContentType(), (byte[]) content.getContent());
                for (SignerInformation signer : generator.generate(typed, false).getSignerInfos().getSigners()) {
                    top.add(extend(options, signer));
                }
            } else {
                int[] indices = parsePath(path);
                SignerInformation target = child(top, indices[0], path);
                top.set(indices[0], counterSign(options, signerInfo, target, indices, 1, path));
            }
            signed = CMSSignedData.replaceSigners(signed, new SignerInformationStore(top));
            options.writeOutput(withCertificates(signed, chain).getEncoded());
        } catch (CMSException | IOException | RuntimeException e) {
            throw new CapiException("CAdES signature failed: " + e.getMessage(), ERR_SIGNING, e);
        }
    }

    // Counter-signs the signer at indices[depth..] below target and returns target rebuilt.
    private SignerInformation counterSign(SignatureOptions options, SignerInfoGenerator signerInfo, SignerInformation target,
                                          int[] indices, int depth, String path) throws CMSException, CapiException {
        if (depth == indices.length) {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(signerInfo);
            List<SignerInformation> counters = new ArrayList<>();
            for (SignerInformation counter : generator.generateCounterSigners(target).getSigners()) {
                counters.add(extend(options, counter));
            }
            return SignerInformation.addCounterSigners(target, new SignerInformationStore(counters));
        }
        List<SignerInformation> counters = new ArrayList<>(target.getCounterSignatures().getSigners());
        SignerInformation child = child(counters, indices[depth], path);
        counters.set(indices[depth], counterSign(options, signerInfo, child, indices, depth + 1, path));
        // The counter-signature attribute is rebuilt with the changed counter-signer in place.
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        for (Attribute attribute : target.getUnsignedAttributes().remove(CMSAttributes.counterSignature).toASN1Structure().getAttributes()) {
            attributes.add(attribute);
        }
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        for (SignerInformation counter : counters) {
            signerInfos.add(counter.toASN1Structure());
        }
        attributes.add(new Attribute(CMSAttributes.counterSignature, new DERSet(signerInfos)));
        return SignerInformation.replaceUnsignedAttributes(target, new AttributeTable(attributes));
    }

    private static SignerInformation child(List<SignerInformation> signers, int index, String path) throws CapiException {
        if (index < 0 || index >= signers.size()) {
            throw new CapiException("No signer at path " + path, ERR_SIGNER_NOT_FOUND);
        }
        return signers.get(index);
    }

    private static int[] parsePath(String path) throws CapiException {
        String[] parts = path.split("/");
        int[] indices = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                indices[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new CapiException("Bad signer path " + path, ERR_SIGNER_NOT_FOUND, e);
        }
        return indices;
    }

    // Signed attributes: content type, signing time, message digest, algorithm protection (BouncyCastle's defaults) and signing-certificate-v2.
    private static SignerInfoGenerator signerInfoGenerator(SignatureOptions options, PrivateKey key, X509Certificate cert) throws CapiException {
        try {
            X509CertificateHolder holder = new JcaX509CertificateHolder(cert);
            ESSCertIDv2 certId = new ESSCertIDv2(new AlgorithmIdentifier(new ASN1ObjectIdentifier(options.getDigestAlgorithm().getOid())),
                options.getDigestAlgorithm().digest(cert.getEncoded()),
                new IssuerSerial(new GeneralNames(new GeneralName(holder.getIssuer())), holder.getSerialNumber()));
            ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
            signedAttributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(certId))));
            return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signedAttributes)))
                .build(new JcaContentSignerBuilder(options.getDigestAlgorithm().signatureAlgorithm(key.getAlgorithm())).build(key), holder);
        } catch (Exception e) {
            throw new CapiException("Cannot prepare the signer: " + e.getMessage(), ERR_SIGNING, e);
        }
    }

    // Level T and LT: signature timestamp over the signature value; LT also the certificate values.
    private static SignerInformation extend(SignatureOptions options, SignerInformation signer) throws CapiException {
        if (options.getSignatureLevel() == null || options.getSignatureLevel() == SignatureLevel.BES || options.getTimeStampOptions() == null) {
            return signer;
        }
        TimeStampToken token = options.getTimeStampOptions().timestampToken(signer.getSignature());
        AttributeTable unsigned = signer.getUnsignedAttributes() != null ? signer.getUnsignedAttributes() : new AttributeTable(new ASN1EncodableVector());
        try {
            unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ASN1Primitive.fromByteArray(token.getEncoded()));
            if (options.getSignatureLevel() == SignatureLevel.LT) {
                ASN1EncodableVector values = new ASN1EncodableVector();
                for (X509Certificate cert : longTermCertificates(options, token)) {
                    values.add(new JcaX509CertificateHolder(cert).toASN1Structure());
                }
                unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSequence(values));
            }
        } catch (IOException | CertificateException e) {
            throw new CapiException("Cannot add the timestamp: " + e.getMessage(), ERR_SIGNING, e);
        }
        return SignerInformation.replaceUnsignedAttributes(signer, unsigned);
    }

    // The signer's chain and the TSA's certificates, completed with their issuers from the CertDb.
    private static List<X509Certificate> longTermCertificates(SignatureOptions options, TimeStampToken token) throws CapiException, CertificateException {
        List<X509Certificate> start = new ArrayList<>(List.of(options.getCertificateChain()));
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        for (X509CertificateHolder holder : token.getCertificates().getMatches(null)) {
            X509Certificate cert = converter.getCertificate(holder);
            if (!start.contains(cert)) {
                start.add(cert);
            }
        }
        return options.getLongTermCertificates(start);
    }

    // Adds the signer's chain to the certificates of the SignedData.
    private static CMSSignedData withCertificates(CMSSignedData signed, X509Certificate[] chain) throws CMSException, CapiException {
        Set<X509CertificateHolder> certificates = new LinkedHashSet<>();
        Store<X509CertificateHolder> existing = signed.getCertificates();
        certificates.addAll(existing.getMatches(null));
        try {
            for (X509Certificate cert : chain) {
                certificates.add(new JcaX509CertificateHolder(cert));
            }
        } catch (CertificateException e) {
            throw new CapiException("Bad signer certificate: " + e.getMessage(), ERR_SIGNING, e);
        }
        Collection<?> crls = signed.getCRLs().getMatches(null);
        return CMSSignedData.replaceCertificatesAndCRLs(signed, new CollectionStore<>(certificates),
            signed.getAttributeCertificates(), new CollectionStore<>(new ArrayList<>(crls)));
    }
}
