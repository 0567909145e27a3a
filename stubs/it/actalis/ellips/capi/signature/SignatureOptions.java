/* Stand-in for the crypto library's signature options: the key, mode, level, timestamp and data handlers of one signature, with helpers that read the key and the data. */
package it.actalis.ellips.capi.signature;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import zalmeno.tsl.CertDb;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignatureOptions {

    private KeyStore keyStore;
    private String alias;
    private String keyStorePassword;
    private SignatureMode signatureMode;
    private SignatureLevel signatureLevel = SignatureLevel.BES;
    private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
    private TimeStampOptions timeStampOptions;
    private CertDb certdb;
    private NetworkConfig networkConfig;
    private String signaturePath;
    private InputHandler input;
    private OutputHandler output;

    public KeyStore getKeyStore() { return keyStore; }
    public void setKeyStore(KeyStore keyStore) { this.keyStore = keyStore; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getKeyStorePassword() { return keyStorePassword; }
    public void setKeyStorePassword(String keyStorePassword) { this.keyStorePassword = keyStorePassword; }
    public SignatureMode getSignatureMode() { return signatureMode; }
    public void setSignatureMode(SignatureMode signatureMode) { this.signatureMode = signatureMode; }
    public SignatureLevel getSignatureLevel() { return signatureLevel; }
    public void setSignatureLevel(SignatureLevel signatureLevel) { this.signatureLevel = signatureLevel; }
    public DigestAlgorithm getDigestAlgorithm() { return digestAlgorithm; }
    public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) { this.digestAlgorithm = digestAlgorithm; }
    public TimeStampOptions getTimeStampOptions() { return timeStampOptions; }
    public void setTimeStampOptions(TimeStampOptions timeStampOptions) { this.timeStampOptions = timeStampOptions; }
    public CertDb getCertdb() { return certdb; }
    public void setCertdb(CertDb certdb) { this.certdb = certdb; }
    public NetworkConfig getNetworkConfig() { return networkConfig; }
    public void setNetworkConfig(NetworkConfig networkConfig) { this.networkConfig = networkConfig; }
    public String getSignaturePath() { return signaturePath; }
    public void setSignaturePath(String signaturePath) { this.signaturePath = signaturePath; }
    public InputHandler getInput() { return input; }
    public void setInput(InputHandler input) { this.input = input; }
    public OutputHandler getOutput() { return output; }
    public void setOutput(OutputHandler output) { this.output = output; }

    /** The signing key under the alias; 2001 when the password does not open it, 2014 when there is none. */
    public PrivateKey getPrivateKey() throws CapiException {
        try {
            Key key = keyStore.getKey(alias, keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray());
            if (!(key instanceof PrivateKey)) {
                throw new CapiException("No private key for alias " + alias, SignatureGenerator.ERR_KEY_NOT_FOUND);
            }
            return (PrivateKey) key;
        } catch (UnrecoverableKeyException e) {
            throw new CapiException("Wrong password for the key " + alias, SignatureGenerator.ERR_WRONG_PASSWORD, e);
        } catch (GeneralSecurityException e) {
            throw new CapiException("Cannot read the key " + alias + ": " + e.getMessage(), SignatureGenerator.ERR_KEY_NOT_FOUND, e);
        }
    }

    /** The certificate chain of the alias, signer first; 10013 when the signer certificate is not valid now. */
    public X509Certificate[] getCertificateChain() throws CapiException {
        try {
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain == null || chain.length == 0) {
                throw new CapiException("No certificate for alias " + alias, SignatureGenerator.ERR_KEY_NOT_FOUND);
            }
            X509Certificate[] x509 = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
            x509[0].checkValidity();
            return x509;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            throw new CapiException("Signer certificate not valid: " + e.getMessage(), SignatureGenerator.ERR_CERT_NOT_VALID, e);
        } catch (GeneralSecurityException e) {
            throw new CapiException("Cannot read the certificate of " + alias + ": " + e.getMessage(), SignatureGenerator.ERR_KEY_NOT_FOUND, e);
        }
    }

    /**
     * The given certificates followed by the issuers the CertDb holds for them, up to a
     * self-signed one; only the given ones when no CertDb is set.
     */
    public List<X509Certificate> getLongTermCertificates(List<X509Certificate> start) throws CapiException {
        List<X509Certificate> result = new ArrayList<>(start);
        if (certdb == null) {
            return result;
        }
        List<X509Certificate> known;
        try {
            known = certdb.listCertificates();
        } catch (Exception e) {
            throw new CapiException("Cannot read the certificate database: " + e.getMessage(), SignatureGenerator.ERR_SIGNING, e);
        }
        for (int i = 0; i < result.size(); i++) {
            X509Certificate cert = result.get(i);
            if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
                continue;
            }
            for (X509Certificate issuer : known) {
                if (!result.contains(issuer) && issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    try {
                        cert.verify(issuer.getPublicKey());
                        result.add(issuer);
                    } catch (GeneralSecurityException e) {
                        // same name, other key: not this certificate's issuer
                    }
                }
            }
        }
        return result;
    }

    /** The whole input, decoded by its filters. */
    public byte[] readInput() throws CapiException {
        try {
            return input.readAll();
        } catch (IOException | RuntimeException e) {
            throw new CapiException("Cannot read the input: " + e.getMessage(), SignatureGenerator.ERR_BAD_INPUT, e);
        }
    }

    public void writeOutput(byte[] data) throws CapiException {
        try {
            output.write(data);
        } catch (IOException e) {
            throw new CapiException("Cannot write the output: " + e.getMessage(), SignatureGenerator.ERR_SIGNING, e);
        }
    }
}
