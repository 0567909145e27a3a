/* Stand-in for the crypto library's envelope generator: streams the input into a CMS EnvelopedData (BouncyCastle) with one RSA key-transport entry per recipient certificate. */
package it.actalis.ellips.capi.cms.encrypt;

import it.actalis.ellips.capi.core.CapiException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncryptEnvelopeGenerator {

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	public void encrypt(EncryptEnvelopeOptions options) throws CapiException, IOException {
		if (options.getInput() == null || options.getOutput() == null || options.getRecipients().isEmpty()) {
			throw new CapiException("Envelope needs input, output and at least one recipient");
		}
		try {
			CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
			for (X509Certificate recipient : options.getRecipients()) {
				generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient).setProvider(PROVIDER));
			}
			OutputStream target = options.getOutput().getOutputStream();
			try (InputStream in = options.getInput().getInputAsNewStream();
					OutputStream envelope = generator.open(target,
							new JceCMSContentEncryptorBuilder(options.getAlgorithm().getOid()).setProvider(PROVIDER).build())) {
				in.transferTo(envelope);
			}
			target.flush();
		} catch (CMSException | CertificateEncodingException e) {
			throw new CapiException(e.getMessage(), e);
		}
	}
}
