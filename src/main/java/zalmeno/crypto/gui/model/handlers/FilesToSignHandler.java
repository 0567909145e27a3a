/*
 * Single shared ListHandler of FileToSign items that also keeps one FileToSign for ASiC-E signing,
 * stored outside the list.
 */
package zalmeno.crypto.gui.model.handlers;

import zalmeno.crypto.gui.model.FileToSign;

import java.util.List;

public class FilesToSignHandler extends ListHandler<FileToSign>
{
	// Singleton instance
	private static FilesToSignHandler instance = new FilesToSignHandler();
	
	// File per la firma ASiC-E
	private FileToSign asicEFileToSign;
	
	// Recuperare istanza!
	public static FilesToSignHandler getInstance() {
		return instance;
	}
	
	// Getters
	public FileToSign getAsicEFileToSign() {
		return asicEFileToSign;
	}
	
	
	// Setters
	public void setAsicEFileToSign(FileToSign asicEFileToSign) {
		this.asicEFileToSign = asicEFileToSign;
	}
	
	
	/**
	 * Replaces the whole list and notifies listeners first, then clears the ASiC-E file, so
	 * listeners still see the old ASiC-E value while they run.
	 */
	public void reset(List<FileToSign> list)
	{
		super.resetInt(list);
		asicEFileToSign = null;
	}

	public List<FileToSign> getList()
	{
		return getList(FileToSign.class);
	}
}
