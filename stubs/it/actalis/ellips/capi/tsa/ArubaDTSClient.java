/* Stand-in for the crypto library's TSA client: RFC 3161 request over HTTP POST with basic authentication from TSAData, response checked against the request. */
package it.actalis.ellips.capi.tsa;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.signature.DigestAlgorithm;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import zalmeno.dts.util.IllegalParamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

public class ArubaDTSClient {

    private final TSAData data;
    private final NetworkConfig networkConfig;

    public ArubaDTSClient(TSAData data, NetworkConfig networkConfig) throws IllegalParamException {
        if (data == null || data.getTSAUrl() == null || data.getTSAUrl().isEmpty()) {
            throw new IllegalParamException("TSA URL is required");
        }
        this.data = data;
        this.networkConfig = networkConfig;
    }

    public TSAData getTSAData() {
        return data;
    }

    /** Asks the TSA for a token over the digest; policy null or empty asks for none. */
    public TimeStampToken getTimeStampToken(byte[] digest, DigestAlgorithm algorithm, String policy, boolean certReq) throws TSAException {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(certReq);
        if (policy != null && !policy.isEmpty()) {
            try {
                generator.setReqPolicy(new ASN1ObjectIdentifier(policy));
            } catch (IllegalArgumentException e) {
                throw new TSAException("TSA policy is not an object identifier: " + policy, TSAException.REQUEST_REJECTED, e);
            }
        }
        TimeStampRequest request = generator.generate(new ASN1ObjectIdentifier(algorithm.getOid()), digest,
            new BigInteger(64, new SecureRandom()));
        byte[] reply;
        try {
            reply = post(request.getEncoded());
        } catch (TSAException e) {
            throw e;
        } catch (IOException e) {
            throw new TSAException("TSA not reachable: " + e.getMessage(), TSAException.CONNECTION_ERROR, e);
        }
        try {
            TimeStampResponse response = new TimeStampResponse(reply);
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new TSAException("TSA refused the request: " + response.getStatusString(), TSAException.REQUEST_REJECTED, null);
            }
            return response.getTimeStampToken();
        } catch (TSPException | IOException e) {
            throw new TSAException("Bad TSA response: " + e.getMessage(), TSAException.BAD_RESPONSE, e);
        }
    }

    private byte[] post(byte[] body) throws IOException, TSAException {
        HttpURLConnection connection = (HttpURLConnection) new URL(data.getTSAUrl()).openConnection(proxy());
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        if (networkConfig != null) {
            connection.setConnectTimeout(Integer.parseInt(networkConfig.getConnectionTimeOut()));
            connection.setReadTimeout(Integer.parseInt(networkConfig.getReadTimeOut()));
        }
        if (data.getTSAUser() != null && !data.getTSAUser().isEmpty()) {
            String pair = data.getTSAUser() + ":" + (data.getTSAPassword() == null ? "" : data.getTSAPassword());
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new TSAException("TSA refused the account " + data.getTSAUser(), TSAException.ACCOUNT_BAD_CREDENTIALS, null);
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new TSAException("TSA answered HTTP " + code, TSAException.HTTP_ERROR, null);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    // A manual HTTP proxy from the network settings; otherwise a direct connection.
    private Proxy proxy() {
        if (networkConfig == null || networkConfig.getProxy() == null || networkConfig.getProxy().isEmpty()
            || "direct".equalsIgnoreCase(networkConfig.getProxyType())) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(networkConfig.getProxy(), Integer.parseInt(networkConfig.getProxyPort())));
    }
}
