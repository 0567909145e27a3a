/*
 * Stand-in for the HTTP library's URL client: GET/HEAD over http(s) and reads of file: URLs on
 * java.net, with basic auth from the URLCredentials, the NetworkConfig's proxy (manual, automatic
 * discovery, no-proxy hosts, proxy credentials) and timeouts.
 */
package it.actalis.ellips.capi.http.arubautils;

import it.actalis.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class UrlClient {

    private final NetworkConfig config;
    private final Logger logger;

    public UrlClient(NetworkConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * Reads a whole URL (http, https or file). Failures are not thrown but reported as status "KO"
     * with the HTTP code (404 for a missing local file, -1 when no answer came) and no data.
     */
    public UrlReturn downloadUrl(String url, RequestData requestData, URLCredentials credentials) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            UrlReturn ur = downloadHttpUrl(url, requestData, credentials, out, null);
            if (!UrlReturn.OK.equals(ur.getStatus())) {
                return ur;
            }
            return new UrlReturn(UrlReturn.OK, ur.getStatus_code(), ur.getStatusMessage(), out.toByteArray());
        }
        catch (IOException e) {
            logger.warn("Download of " + url + " failed: " + e);
            return new UrlReturn(UrlReturn.KO, -1, e.toString(), null);
        }
    }

    /**
     * Writes the body of a URL to {@code out}, telling {@code notifier} (if any) of the progress.
     * A non-2xx answer gives status "KO" and writes nothing; {@code out} is flushed, not closed.
     */
    public UrlReturn downloadHttpUrl(String url, RequestData requestData, URLCredentials credentials, OutputStream out,
            DownloadProgressNotifier notifier) throws IOException {
        URLConnection conn;
        int code = 200;
        String message = "OK";
        try {
            conn = open(new URL(url), requestData, credentials);
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) conn;
                code = http.getResponseCode();
                message = http.getResponseMessage();
                if (code / 100 != 2) {
                    logger.warn("GET " + url + ": " + code + " " + message);
                    http.disconnect();
                    return new UrlReturn(UrlReturn.KO, code, message, null);
                }
            }
            else {
                conn.connect();
            }
        }
        catch (FileNotFoundException e) {
            return new UrlReturn(UrlReturn.KO, 404, "Not Found: " + e.getMessage(), null);
        }
        catch (URISyntaxException e) {
            throw new IOException(e);
        }
        long total = conn.getContentLengthLong();
        long done = 0;
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (notifier != null) {
                    notifier.onProgress(done, total);
                }
            }
        }
        out.flush();
        return new UrlReturn(UrlReturn.OK, code, message, null);
    }

    /** Opens the body of a URL; a non-2xx answer is an IOException. */
    public InputStream getInputStream(URL url, URLCredentials credentials) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
        URLConnection conn = open(url, null, credentials);
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) conn;
            int code = http.getResponseCode();
            if (code / 100 != 2) {
                String message = http.getResponseMessage();
                http.disconnect();
                throw code == 404 ? new FileNotFoundException(url.toString()) : new IOException("HTTP " + code + " " + message + ": " + url);
            }
        }
        return conn.getInputStream();
    }

    /** The length of a URL's body by a HEAD request (or of a local file); -1 when unknown or not found. */
    public Long getContentLengthLong(String url, URLCredentials credentials) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
        URLConnection conn = open(new URL(url), null, credentials);
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) conn;
            http.setRequestMethod("HEAD");
            int code = http.getResponseCode();
            long length = code / 100 == 2 ? http.getContentLengthLong() : -1L;
            http.disconnect();
            return length;
        }
        try (InputStream in = conn.getInputStream()) {
            return conn.getContentLengthLong();
        }
        catch (FileNotFoundException e) {
            return -1L;
        }
    }

    private URLConnection open(URL url, RequestData requestData, URLCredentials credentials) throws IOException, URISyntaxException {
        Proxy proxy = proxyFor(url);
        URLConnection conn = url.openConnection(proxy);
        if (config != null) {
            conn.setConnectTimeout(toInt(config.getConnectionTimeOut(), 20000));
            conn.setReadTimeout(toInt(config.getReadTimeOut(), 25000));
        }
        if (!(conn instanceof HttpURLConnection)) {
            return conn;
        }
        HttpURLConnection http = (HttpURLConnection) conn;
        if (proxy.type() != Proxy.Type.DIRECT && notBlank(config.getUserProxy())) {
            String user = config.getUserProxy();
            char[] password = config.getPasswordProxy() == null ? new char[0] : config.getPasswordProxy().toCharArray();
            http.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password) : null;
                }
            });
        }
        if (credentials != null && notBlank(credentials.getUser())) {
            String pair = credentials.getUser() + ":" + (credentials.getPassword() == null ? "" : credentials.getPassword());
            http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        if (requestData != null) {
            for (Map.Entry<String, String> header : requestData.getHeaders().entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return http;
    }

    private Proxy proxyFor(URL url) throws URISyntaxException {
        if (config == null || !url.getProtocol().startsWith("http")) {
            return Proxy.NO_PROXY;
        }
        String[] noProxyHosts = config.getProxynohosts();
        if (noProxyHosts != null) {
            for (String host : noProxyHosts) {
                String h = host.trim();
                if (!h.isEmpty() && (url.getHost().equalsIgnoreCase(h) || (h.startsWith("*") && url.getHost().endsWith(h.substring(1))))) {
                    return Proxy.NO_PROXY;
                }
            }
        }
        if (config.isAutomaticProxyDiscovery()) {
            List<Proxy> proxies = ProxySelector.getDefault().select(url.toURI());
            return proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);
        }
        if (!notBlank(config.getProxy()) || config.getProxyType() == null || "direct".equalsIgnoreCase(config.getProxyType())) {
            return Proxy.NO_PROXY;
        }
        Proxy.Type type = config.getProxyType().toLowerCase().startsWith("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
        return new Proxy(type, new InetSocketAddress(config.getProxy(), toInt(config.getProxyPort(), 8080)));
    }

    private static int toInt(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        }
        catch (RuntimeException e) {
            return def;
        }
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
