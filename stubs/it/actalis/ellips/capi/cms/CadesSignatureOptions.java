/* Stand-in for the crypto library's CAdES options: the signature options as a CMS signature reads them (ENVELOPING or no mode = attached, DETACHED = detached). */
package it.actalis.ellips.capi.cms;

import it.actalis.ellips.capi.signature.SignatureOptions;

public class CadesSignatureOptions extends SignatureOptions {
}
