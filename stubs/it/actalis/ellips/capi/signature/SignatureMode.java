/* Stand-in for the crypto library's signature modes: ENVELOPING (content inside the signature; attached for CMS), ENVELOPED (signature inside an XML document), DETACHED (content kept apart). */
package it.actalis.ellips.capi.signature;

public enum SignatureMode {
    ENVELOPING, ENVELOPED, DETACHED
}
