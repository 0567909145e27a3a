/*
 * Lists remote user names as strings, read through the inherited getList.
 */
package zalmeno.crypto.gui.beans;

import zalmeno.crypto.gui.model.handlers.ListHandler;

import java.util.List;

public class RemoteUsersListHandler extends ListHandler<String> {

	public List<String> getUsers() {
		return getList(String.class);
	}

}
