/* Stand-in for the remote-signing provider's account calls (status, authentication methods, send a
   one-time credential), answered by the remote signing service stand-in. */
package it.arubapec.ca.provider.remotesign;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.rs.RemoteSignatureService;
import it.arubapec.ca.utils.UserData;

import java.util.Arrays;

public final class ASUtils {

    private ASUtils() {
    }

    /** Checks the account's credentials; gives its status. */
    public static String userStatus(UserData user, NetworkConfig networkConfig) throws CapiException {
        return service(user, networkConfig).checkPassword(user.getUserid(), user.getPassword());
    }

    /** The account's authentication methods, only the given one when method is not null. */
    public static String[] auth_methods(UserData user, NetworkConfig networkConfig, String method)
            throws CapiException {
        RemoteSignatureService service = service(user, networkConfig);
        service.checkPassword(user.getUserid(), user.getPassword());
        return Arrays.stream(service.authMethods(user.getUserid()))
                .filter(m -> method == null || method.equals(m)).toArray(String[]::new);
    }

    /** Asks the service to send a one-time credential by the method; gives the service's answer. */
    public static String sendCred(UserData user, NetworkConfig networkConfig, String method) {
        if (user == null) {
            return "KO: no account";
        }
        try {
            if (auth_methods(user, networkConfig, method).length == 0) {
                return "KO: method " + method + " not enabled for " + user.getUserid();
            }
            return "OK: credential sent to " + user.getUserid() + " by " + method;
        } catch (CapiException e) {
            return "KO: " + e.getMessage();
        }
    }

    private static RemoteSignatureService service(UserData user, NetworkConfig networkConfig) throws CapiException {
        return RemoteSignatureService.connect(user.getServerUrl1(), user.getServerUrl2(), networkConfig);
    }
}
