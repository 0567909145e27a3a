/*
 * Single shared ListHandler of FileToEncrypt items; getList hands out a fresh copy, while changes
 * go through the inherited add, remove and clear calls that notify listeners.
 */
package zalmeno.crypto.gui.model.handlers;

import zalmeno.crypto.gui.model.FileToEncrypt;

import java.util.List;

public class FilesToEncryptHandler extends ListHandler<FileToEncrypt>
{
	// Singleton instance!
	private static FilesToEncryptHandler instance = new FilesToEncryptHandler();
	
	// Recuperare istanza!
	public static FilesToEncryptHandler getInstance() {
		return instance;
	}
	
	public List<FileToEncrypt> getList()
	{
		return getList(FileToEncrypt.class);
	}
}
