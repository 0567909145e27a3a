/* Stand-in for the crypto library's ASiC packing request: the options, one SignatureOptions an entry (its input is the file) and the container output. */
package it.actalis.ellips.capi.asic.generator;

import it.actalis.ellips.capi.asic.MutableASiCOptions;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.signature.SignatureOptions;

import java.util.List;

public class ASiCGeneratorOptions {

    private MutableASiCOptions asicOpts;
    private List<SignatureOptions> signEntriesOptions;
    private OutputHandler outDoc;

    public MutableASiCOptions getAsicOpts() {
        return asicOpts;
    }

    public void setAsicOpts(MutableASiCOptions asicOpts) {
        this.asicOpts = asicOpts;
    }

    public List<SignatureOptions> getSignEntriesOptions() {
        return signEntriesOptions;
    }

    public void setSignEntriesOptions(List<SignatureOptions> signEntriesOptions) {
        this.signEntriesOptions = signEntriesOptions;
    }

    public OutputHandler getOutDoc() {
        return outDoc;
    }

    public void setOutDoc(OutputHandler outDoc) {
        this.outDoc = outDoc;
    }
}
