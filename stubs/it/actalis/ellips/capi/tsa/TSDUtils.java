/* Stand-in for the crypto library's TSD helper: wraps a file and an RFC 3161 timestamp of it into an RFC 5544 TimeStampedData through BouncyCastle. */
package it.actalis.ellips.capi.tsa;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.signature.DigestAlgorithm;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import zalmeno.dts.util.IllegalParamException;
import zalmeno.validator.ValidatorConfig;

import java.io.IOException;
import java.io.OutputStream;

public class TSDUtils {

    private TSDUtils() {
    }

    /**
     * Reads the content from in, timestamps it at the TSA of data and writes the TimeStampedData
     * (meta data: hashProtected, documentName, mimeType) to out. The proxy of config is used.
     */
    public static void createTsd(InputHandler in, OutputHandler out, TSAData data, String documentName, String mimeType,
                                 ValidatorConfig config, boolean hashProtected) throws CapiException {
        byte[] content;
        try {
            content = in.readAll();
        } catch (IOException e) {
            throw new CapiException("Cannot read the input: " + e.getMessage(), SignatureGenerator.ERR_BAD_INPUT, e);
        }
        ArubaDTSClient client;
        try {
            client = new ArubaDTSClient(data, networkConfig(config));
        } catch (IllegalParamException e) {
            throw new CapiException(e.getMessage(), SignatureGenerator.ERR_SIGNING, e);
        }
        try {
            CMSTimeStampedDataGenerator generator = new CMSTimeStampedDataGenerator();
            generator.setMetaData(hashProtected, documentName, mimeType);
            DigestCalculator imprint = new JcaDigestCalculatorProviderBuilder().build()
                .get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(DigestAlgorithm.SHA256.getOid())));
            generator.initialiseMessageImprintDigestCalculator(imprint);
            try (OutputStream digestIn = imprint.getOutputStream()) {
                digestIn.write(content);
            }
            TimeStampToken token = client.getTimeStampToken(imprint.getDigest(), DigestAlgorithm.SHA256, data.getTSAPolicy(), true);
            out.write(generator.generate(token, content).getEncoded());
        } catch (OperatorCreationException | CMSException | IOException e) {
            throw new CapiException("Cannot create the TSD: " + e.getMessage(), SignatureGenerator.ERR_SIGNING, e);
        }
    }

    // The manual HTTP proxy that the validator configuration names, if any.
    private static NetworkConfig networkConfig(ValidatorConfig config) {
        NetworkConfig networkConfig = new NetworkConfig();
        if (config != null && config.getBinElement("http.proxy", false)) {
            networkConfig.setProxy(config.getElement("http.proxy.host", null));
            networkConfig.setProxyPort(config.getElement("http.proxy.port", null));
            networkConfig.setProxyType(config.getElement("http.proxy.type", null));
        }
        return networkConfig;
    }
}
