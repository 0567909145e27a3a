/*
 * Single shared ListHandler of ValidatedDocument items.
 */
package zalmeno.crypto.gui.model.handlers;

import zalmeno.validator.bean.ValidatedDocument;

import java.util.List;

public class ValidatedDocumentsHandler extends ListHandler<ValidatedDocument>
{
	private static ValidatedDocumentsHandler instance = new ValidatedDocumentsHandler();

	// Recuperare istanza!
	public static ValidatedDocumentsHandler getInstance() {
		return instance;
	}

	/**
	 * Closes each document's handler, working from a snapshot of the list, but keeps the documents
	 * stored and sends no notification.
	 */
	public void closeAllDocumentsHandler() {
		for (ValidatedDocument document : instance.getList()) {
			document.getHandler().close();
		}
	}
	
	public List<ValidatedDocument> getList() {
		return instance.getList(ValidatedDocument.class);
	}
}
