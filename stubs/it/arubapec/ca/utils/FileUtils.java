/* Stand-in for the updater's file helpers: MD5 of a file, copy, content comparison and emptying a folder. */
package it.arubapec.ca.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class FileUtils {

    private FileUtils() {
    }

    /** @return the lower-case hex MD5 digest of the file */
    public static String getMD5(File file) throws IOException {
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("MD5"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Copies {@code src} over {@code dst}. */
    public static void copyfile(File src, File dst) throws IOException {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** @return true when both files exist and hold the same bytes */
    public static boolean contentEquals(File a, File b) {
        try {
            return Files.mismatch(a.toPath(), b.toPath()) == -1L;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes everything inside a folder, and the folder itself unless {@code keepDir}.
     *
     * @return true when everything that should go is gone
     */
    public static boolean emptyDir(File dir, boolean keepDir) {
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
                    ok &= emptyDir(child, false);
                }
                else {
                    ok &= child.delete();
                }
            }
        }
        if (!keepDir) {
            ok &= dir.delete() || !dir.exists();
        }
        return ok;
    }
}
