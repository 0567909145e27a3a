/*
 * Single shared ListHandler of FileToSign items, which returns its contents as a copied list
 * through getFileList.
 */
package zalmeno.crypto.gui.model.handlers;

import zalmeno.crypto.gui.model.FileToSign;

import java.util.List;

public class FilesToMarkHandler extends ListHandler<FileToSign>
{
	// Singleton instance.
	private static FilesToMarkHandler instance = new FilesToMarkHandler();
	
	// Recuperare istanza!
	public static FilesToMarkHandler getInstance() {
		return instance;
	}
	
	public List<FileToSign> getFileList()
	{
		return getList(FileToSign.class);
	}
}
