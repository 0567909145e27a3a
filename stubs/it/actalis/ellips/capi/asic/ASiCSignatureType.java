/* Stand-in for the crypto library's ASiC signature kind: a detached CAdES or XAdES signature inside the container. */
package it.actalis.ellips.capi.asic;

public enum ASiCSignatureType {
    CADES,
    XADES
}
