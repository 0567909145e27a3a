/* Stand-in for the crypto library's signature levels: BES (no timestamp), T (signature timestamp), LT (timestamp and embedded certificates). */
package it.actalis.ellips.capi.signature;

public enum SignatureLevel {
    BES, T, LT
}
