/* Stand-in for the crypto library's XAdES options: the signature options as an XML signature reads them (no mode = ENVELOPED). */
package it.actalis.ellips.capi.xades;

import it.actalis.ellips.capi.signature.SignatureOptions;

public class XadesSignatureOptions extends SignatureOptions {
}
