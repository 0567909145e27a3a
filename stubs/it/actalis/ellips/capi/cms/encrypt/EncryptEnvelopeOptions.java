/* Stand-in for the crypto library's envelope options: cipher, recipient certificates, input and output. */
package it.actalis.ellips.capi.cms.encrypt;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class EncryptEnvelopeOptions {

	private EncryptionAlgorithm algorithm = EncryptionAlgorithm.AES256_CBC;
	private final List<X509Certificate> recipients = new ArrayList<>();
	private InputHandler input;
	private OutputHandler output;

	public void setAlgorithm(EncryptionAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public EncryptionAlgorithm getAlgorithm() {
		return algorithm;
	}

	public void setRecipients(List<X509Certificate> recipients) {
		this.recipients.clear();
		this.recipients.addAll(recipients);
	}

	public List<X509Certificate> getRecipients() {
		return recipients;
	}

	public void setInput(InputHandler input) {
		this.input = input;
	}

	public InputHandler getInput() {
		return input;
	}

	public void setOutput(OutputHandler output) {
		this.output = output;
	}

	public OutputHandler getOutput() {
		return output;
	}
}
