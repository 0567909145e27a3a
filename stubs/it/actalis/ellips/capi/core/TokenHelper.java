/* Stand-in for the crypto library's token helper: creates tokens by implementation name and
   hands each call on to the token. */
package it.actalis.ellips.capi.core;

import it.actalis.ellips.capi.rs.RemoteHsmInitializeParameters;
import it.actalis.ellips.capi.rs.RemoteSignatureTokenV2;

public final class TokenHelper {

    /** Object class of the certificates that go with a signing key. */
    public static final byte SIGNATURE_CERTIFICATES = 18;

    private TokenHelper() {
    }

    public static TokenSpi initToken(String implName, RemoteHsmInitializeParameters parameters) throws CapiException {
        if ("RemoteSignatureTokenV2".equals(implName)) {
            return new RemoteSignatureTokenV2(parameters);
        }
        throw new CapiException("Unknown token implementation: " + implName);
    }

    public static void openPublicSession(TokenSpi token) throws CapiException {
        token.openPublicSession();
    }

    public static String[] listObjects(TokenSpi token, String label, byte objectClass) throws CapiException {
        return token.listObjects(label, objectClass);
    }

    public static String getCertificate(TokenSpi token, String objectId) throws CapiException {
        return token.getCertificate(objectId);
    }

    public static void logout(TokenSpi token) throws CapiException {
        token.logout();
    }

    public static void destroy(TokenSpi token) {
        if (token != null) {
            token.destroy();
        }
    }
}
