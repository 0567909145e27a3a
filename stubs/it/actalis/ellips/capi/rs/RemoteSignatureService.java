/* Stand-in for the remote signing service itself: reads its accounts from "users.properties" in a
   folder or at a local URL (<user>@<domain>.password, .status, .authMethods, .certificates,
   .automaticTimeStamp) and each certificate from "<id>.pem" beside it. */
package it.actalis.ellips.capi.rs;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class RemoteSignatureService {

    private final URL base;
    private final Properties users;
    private final NetworkConfig networkConfig;

    private RemoteSignatureService(URL base, Properties users, NetworkConfig networkConfig) {
        this.base = base;
        this.users = users;
        this.networkConfig = networkConfig;
    }

    /** Reaches the service at the first address, else at the second. */
    public static RemoteSignatureService connect(String url1, String url2, NetworkConfig networkConfig)
            throws CapiException {
        IOException failure = null;
        for (String address : new String[] {url1, url2}) {
            if (address == null || address.trim().isEmpty()) {
                continue;
            }
            try {
                URL base = baseOf(address.trim());
                Properties users = new Properties();
                try (InputStream in = open(new URL(base, "users.properties"), networkConfig)) {
                    users.load(in);
                }
                return new RemoteSignatureService(base, users, networkConfig);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw new CapiException("Remote signature service not reachable", failure);
    }

    /** Checks the account's password and gives its status; refuses wrong ones and inactive accounts. */
    public String checkPassword(String userid, String password) throws CapiException {
        String stored = users.getProperty(userid + ".password");
        if (stored == null || !stored.equals(password)) {
            throw new CapiException("Wrong user name or password for " + userid);
        }
        String status = users.getProperty(userid + ".status", "ACTIVE");
        if (!"ACTIVE".equals(status)) {
            throw new CapiException("Account " + userid + " is " + status);
        }
        return status;
    }

    public String[] authMethods(String userid) {
        return listOf(userid + ".authMethods").toArray(new String[0]);
    }

    public List<String> certificateIds(String userid) {
        return listOf(userid + ".certificates");
    }

    public String certificatePem(String userid, String id) throws CapiException {
        if (!certificateIds(userid).contains(id)) {
            throw new CapiException("No certificate " + id + " for " + userid);
        }
        try (InputStream in = open(new URL(base, id + ".pem"), networkConfig)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new CapiException("Cannot read certificate " + id, e);
        }
    }

    public boolean isAutomaticTimeStamp(String userid) {
        return Boolean.parseBoolean(users.getProperty(userid + ".automaticTimeStamp"));
    }

    private List<String> listOf(String key) {
        List<String> values = new ArrayList<>();
        for (String value : users.getProperty(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private static URL baseOf(String address) throws MalformedURLException {
        URL url;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            url = new File(address).toURI().toURL();
        }
        return url.toString().endsWith("/") ? url : new URL(url + "/");
    }

    private static InputStream open(URL url, NetworkConfig networkConfig) throws IOException {
        URLConnection connection = url.openConnection();
        if (networkConfig != null) {
            connection.setConnectTimeout(millis(networkConfig.getConnectionTimeOut(), 20000));
            connection.setReadTimeout(millis(networkConfig.getReadTimeOut(), 25000));
        }
        return connection.getInputStream();
    }

    private static int millis(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
