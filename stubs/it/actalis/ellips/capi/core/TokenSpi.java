/* Stand-in for the crypto library's token interface: one device or service holding keys and
   certificates (a software smart card, a remote signing account), with its PIN and PUK operations. */
package it.actalis.ellips.capi.core;

public interface TokenSpi {

    int getMinPINLen() throws CapiException;

    int getMaxPINLen() throws CapiException;

    void changePIN(String oldPin, String newPin) throws CapiException;

    void unblockPIN(String puk, String newPin) throws CapiException;

    void changePUK(String oldPuk, String newPuk) throws CapiException;

    /** Opens a session that can read the token's public objects. */
    void openPublicSession() throws CapiException;

    /** Ids of the objects of the given class, all of them when label is null, else those with that id. */
    String[] listObjects(String label, byte objectClass) throws CapiException;

    /** The certificate object with this id, as PEM text. */
    String getCertificate(String objectId) throws CapiException;

    void logout() throws CapiException;

    /** Releases the token; later calls fail. */
    void destroy();
}
