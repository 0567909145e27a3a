/* Stand-in for the crypto library's timestamp options: the TSA client and what to ask it, and the token for given bytes. */
package it.actalis.ellips.capi.signature;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.tsa.ArubaDTSClient;
import org.bouncycastle.tsp.TimeStampToken;

import java.io.IOException;

public class TimeStampOptions {

    private boolean tsaCertReq = true;
    private ArubaDTSClient tsaClient;
    private DigestAlgorithm tsaDigestAlgorithm = DigestAlgorithm.SHA256;
    private String tsaPolicy = "";

    public void setTSACertReq(boolean tsaCertReq) { this.tsaCertReq = tsaCertReq; }
    public void setTSAClient(ArubaDTSClient tsaClient) { this.tsaClient = tsaClient; }
    public void setTSADigestAlgorithm(DigestAlgorithm tsaDigestAlgorithm) { this.tsaDigestAlgorithm = tsaDigestAlgorithm; }
    public String getTSAPolicy() { return tsaPolicy; }
    public void setTSAPolicy(String tsaPolicy) { this.tsaPolicy = tsaPolicy; }

    /** The DER RFC 3161 TimeStampToken over the digest of data; a TSAException when the TSA fails. */
    public byte[] timestamp(byte[] data) throws CapiException {
        TimeStampToken token = timestampToken(data);
        try {
            return token.getEncoded();
        } catch (IOException e) {
            throw new CapiException("Cannot encode the timestamp: " + e.getMessage(), SignatureGenerator.ERR_SIGNING, e);
        }
    }

    public TimeStampToken timestampToken(byte[] data) throws CapiException {
        if (tsaClient == null) {
            throw new CapiException("No TSA client set", SignatureGenerator.ERR_SIGNING);
        }
        String policy = tsaPolicy;
        if (policy == null || policy.isEmpty()) {
            policy = tsaClient.getTSAData().getTSAPolicy();
        }
        return tsaClient.getTimeStampToken(tsaDigestAlgorithm.digest(data), tsaDigestAlgorithm, policy, tsaCertReq);
    }
}
