/* Stand-in for the crypto library's signature operations: a new signature, a parallel one on a signed file, a counter-signature on a signer. */
package it.actalis.ellips.capi.signature;

public enum SignatureOperation {
    NEW_SIGN, ADD_SIGN, COUNTER_SIGN
}
