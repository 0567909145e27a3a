/* Stand-in for the crypto library's PDF signature profile: PADES is a PAdES baseline signature (SubFilter ETSI.CAdES.detached). */
package it.actalis.ellips.capi.pades.enums;

public enum PdfProfile {
    PADES
}
