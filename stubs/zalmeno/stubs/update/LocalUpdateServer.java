/*
 * Stand-in for the application's update server: a static file server on 127.0.0.1 (the JDK's
 * HttpServer) publishing one folder (updateVersion.info, update.info, update.sign, the files that
 * update.info lists, update_stable.conf, installer and runtime files) by GET and HEAD, with optional
 * basic auth on GET (HEAD, which UpdaterUtils sends without credentials for sizes, asks for none); plus the publisher's step that writes update.info from the folder's files.
 */
package zalmeno.stubs.update;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LocalUpdateServer implements AutoCloseable {

    /** The folder's URL path: a base URL "http://host:port/" would make "//name" requests (name read as a host). */
    private static final String CONTEXT = "/updates/";

    private final Path root;
    private final String expectedAuth;
    private final HttpServer server;

    /**
     * Starts serving {@code root} on 127.0.0.1.
     *
     * @param port the port, 0 for an ephemeral one
     * @param user basic-auth user, null for no authentication
     */
    public LocalUpdateServer(File root, int port, String user, String password) throws IOException {
        this.root = root.toPath().toAbsolutePath().normalize();
        this.expectedAuth = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONTEXT, this::handle);
        server.start();
    }

    /** @return the folder's URL, ending with "/" as UpdaterUtils expects of its base URL */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            if (expectedAuth != null && !"HEAD".equals(method) && !expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"update\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // UpdaterUtils joins "/name" to a base URL ending in "/": empty path segments are skipped.
            String path = exchange.getRequestURI().getPath().substring(CONTEXT.length()).replaceAll("/+", "/").replaceFirst("^/", "");
            Path file = root.resolve(path).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = Files.size(file);
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }

    /** Writes text files under {@code root}, given as pairs: relative path, text. */
    public static void writeFiles(File root, String... pathsAndTexts) throws IOException {
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path file = root.toPath().resolve(pathsAndTexts[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndTexts[i + 1]);
        }
    }

    /**
     * Writes {@code root/update.info}: one line "SHA-1:name[:ACTION...]" for each entry
     * "name[:ACTION...]", the hash being that of {@code root/name}.
     *
     * @return the update.info file
     */
    public static File writeUpdateInfo(File root, String... entries) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String entry : entries) {
            String name = entry.split(":")[0];
            text.append(sha1(new File(root, name))).append(':').append(entry).append('\n');
        }
        File info = new File(root, "update.info");
        Files.writeString(info.toPath(), text.toString());
        return info;
    }

    /** @return the lower-case hex SHA-1 of a file */
    public static String sha1(File file) throws IOException {
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("SHA-1"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
