/*
 * Pairs each shell opener constant with the command name it runs.
 */
package zalmeno.crypto.gui.utils;

public enum ShellOpenEnum {
	XDGOPEN("xdg-open"), NAUTILUS("nautilus");

	private final String command;

	ShellOpenEnum(String command) {
		this.command = command;

	}

	public final String getCommand() {
		return command;
	}
}
