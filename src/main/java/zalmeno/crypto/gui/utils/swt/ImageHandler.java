package zalmeno.crypto.gui.utils.swt;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Images of the theme folder (zalmeno/crypto/gui/theme/images) as data URIs or bytes, and file
 * type detection from content.
 */
public class ImageHandler {

	private static final String IMAGES = "/zalmeno/crypto/gui/theme/images/";
	private static final Map<String, String> base64Cache = new ConcurrentHashMap<>();

	private ImageHandler() {
	}

	/**
	 * A data URI (no spaces or quotes) usable as an image source, or "" when the image is missing.
	 */
	public static String retrieveBase64Image(String name) {
		return base64Cache.computeIfAbsent(name, n -> {
			byte[] bytes = retrieveByteArrayImage(n);
			return bytes == null ? "" : "data:" + mimeType(n) + ";base64," + Base64.getEncoder().encodeToString(bytes);
		});
	}

	/**
	 * The image's bytes, or null when it is missing.
	 */
	public static byte[] retrieveByteArrayImage(String name) {
		try (InputStream in = ImageHandler.class.getResourceAsStream(IMAGES + name)) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The icon shown for a file of the given type. With no desktop shell to ask, every type gets
	 * the theme's file icon; the file itself must exist.
	 */
	public static String retrieveSystemIcon(File file, String extension) throws IOException {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(file == null ? "null" : file.getAbsolutePath());
		}
		return retrieveBase64Image("file.svg");
	}

	/**
	 * The type of the content as a lower-case extension without dot ("pdf", "png", "xml", ...), or ""
	 * when it is not recognised (plain text and scripts included) or cannot be read.
	 */
	public static String retrieveFileType(InputHandler input) {
		byte[] head;
		try (InputStream in = input.getInputAsNewStream()) {
			head = in.readNBytes(512);
		} catch (IOException e) {
			return "";
		}
		if (startsWith(head, "%PDF")) {
			return "pdf";
		}
		if (startsWith(head, "\u0089PNG")) {
			return "png";
		}
		if (startsWith(head, "GIF8")) {
			return "gif";
		}
		if (head.length > 2 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8 && (head[2] & 0xff) == 0xFF) {
			return "jpg";
		}
		if (startsWith(head, "II*\u0000") || startsWith(head, "MM\u0000*")) {
			return "tif";
		}
		if (startsWith(head, "BM")) {
			return "bmp";
		}
		if (startsWith(head, "PK\u0003\u0004")) {
			return "zip";
		}
		if (head.length > 1 && head[0] == 0x30 && (head[1] & 0xff) >= 0x80) {
			return "p7m";
		}
		String text = new String(head, StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
		if (text.startsWith("<?xml")) {
			return "xml";
		}
		return "";
	}

	private static boolean startsWith(byte[] data, String prefix) {
		if (data.length < prefix.length()) {
			return false;
		}
		for (int i = 0; i < prefix.length(); i++) {
			if ((data[i] & 0xff) != prefix.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static String mimeType(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".svg")) {
			return "image/svg+xml";
		}
		if (lower.endsWith(".gif")) {
			return "image/gif";
		}
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return "image/png";
	}
}
