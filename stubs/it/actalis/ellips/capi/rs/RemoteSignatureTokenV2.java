/* Stand-in for the crypto library's remote signing token: a session on the remote signing service
   stand-in for one identity, listing that account's certificates. */
package it.actalis.ellips.capi.rs;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.core.TokenSpi;

import java.util.List;

public class RemoteSignatureTokenV2 implements TokenSpi {

    private final RemoteHsmInitializeParameters parameters;
    private RemoteSignatureService service;
    private boolean automaticTimeStamp;
    private boolean destroyed;

    public RemoteSignatureTokenV2(RemoteHsmInitializeParameters parameters) {
        this.parameters = parameters;
    }

    public boolean isAutomaticTimeStamp() {
        return automaticTimeStamp;
    }

    @Override
    public void openPublicSession() throws CapiException {
        if (destroyed) {
            throw new CapiException("The remote signature token was released");
        }
        RemoteSignatureService connected = RemoteSignatureService.connect(parameters.getUrl1(),
                parameters.getUrl2(), parameters.getNetworkConfig());
        connected.checkPassword(userid(), parameters.getIdentity().getPassword());
        automaticTimeStamp = connected.isAutomaticTimeStamp(userid());
        service = connected;
    }

    @Override
    public String[] listObjects(String label, byte objectClass) throws CapiException {
        List<String> ids = session().certificateIds(userid());
        if (objectClass != TokenHelper.SIGNATURE_CERTIFICATES) {
            return new String[0];
        }
        if (label != null) {
            ids.retainAll(List.of(label));
        }
        return ids.toArray(new String[0]);
    }

    @Override
    public String getCertificate(String objectId) throws CapiException {
        return session().certificatePem(userid(), objectId);
    }

    @Override
    public void logout() {
        service = null;
    }

    @Override
    public void destroy() {
        service = null;
        destroyed = true;
    }

    @Override
    public int getMinPINLen() throws CapiException {
        throw notSupported();
    }

    @Override
    public int getMaxPINLen() throws CapiException {
        throw notSupported();
    }

    @Override
    public void changePIN(String oldPin, String newPin) throws CapiException {
        throw notSupported();
    }

    @Override
    public void unblockPIN(String puk, String newPin) throws CapiException {
        throw notSupported();
    }

    @Override
    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        throw notSupported();
    }

    private RemoteSignatureService session() throws CapiException {
        if (service == null) {
            throw new CapiException("No open session on the remote signature service");
        }
        return service;
    }

    private String userid() {
        return parameters.getIdentity().getUserid();
    }

    private static CapiException notSupported() {
        return new CapiException("A remote signature account has no PIN or PUK to manage here");
    }
}
