/*
 * Value pair of hash and action list; the list is kept as passed, not copied.
 */
package zalmeno.crypto.gui.updater;

import java.util.List;

/**
 * One file line of update.info: the SHA-1 of the published file and the actions that follow its name.
 */
public class UpdateEntry {
	private final String hash;
	private final List<String> actions;

	public UpdateEntry(String hash, List<String> actions) {
		this.hash = hash;
		this.actions = actions;
	}

	public String getHash() {
		return hash;
	}

	public List<String> getActions() {
		return actions;
	}
}
