/*
 * Single shared ListHandler of FileToEncrypt items; getList returns a new copy of the current
 * entries, so editing it does not change the handler.
 */
package zalmeno.crypto.gui.model.handlers;

import zalmeno.crypto.gui.model.FileToEncrypt;

import java.util.List;

public class FilesToDecryptHandler extends ListHandler<FileToEncrypt>
{
	// Singleton instance!
	private static FilesToDecryptHandler instance = new FilesToDecryptHandler();

	// Recuperare istanza!
	public static FilesToDecryptHandler getInstance() {
		return instance;
	}

	public List<FileToEncrypt> getList() {
		return getList(FileToEncrypt.class);
	}
}
