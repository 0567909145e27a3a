/* Stand-in for the crypto library's signature generator: the common type of the CAdES, XAdES and PAdES generators, with the error codes they share. */
package it.actalis.ellips.capi.signature;

import it.actalis.ellips.capi.core.CapiException;

public abstract class SignatureGenerator {

    /** Wrong key store password: the key cannot be read (stops the whole request). */
    public static final int ERR_WRONG_PASSWORD = 2001;
    /** No private key under the alias (stops the whole request). */
    public static final int ERR_KEY_NOT_FOUND = 2014;
    /** The signer certificate is not valid now (stops the whole request). */
    public static final int ERR_CERT_NOT_VALID = 10013;
    /** The input cannot be read as what the operation needs (one file). */
    public static final int ERR_BAD_INPUT = 3001;
    /** The signer path names no signer (one file). */
    public static final int ERR_SIGNER_NOT_FOUND = 3002;
    /** The operation or mode does not apply to this input (one file). */
    public static final int ERR_NOT_SUPPORTED = 3003;
    /** Any other failure while signing (one file). */
    public static final int ERR_SIGNING = 3000;

    /** Makes a new signature of the input and writes it to the output. */
    public abstract void sign(SignatureOptions options) throws CapiException;

    /** Adds a signature to the signed input: parallel, or a counter-signature when a signature path is set. */
    public abstract void addSign(SignatureOptions options) throws CapiException;
}
